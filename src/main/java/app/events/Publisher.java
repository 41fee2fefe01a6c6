/*
 * Marks a place where events are published; ListenerRegistry implements it.
 */
package app.events;

public interface Publisher {
}
