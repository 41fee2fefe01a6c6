/*
 * Stand-in for a library-internal event type; ListenerRegistry uses its class as a map key.
 */
package events;

public final class Event {
}
