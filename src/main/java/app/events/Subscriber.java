/*
 * Marks a place where event handlers subscribe; ListenerRegistry implements it.
 */
package app.events;

public interface Subscriber {
}
