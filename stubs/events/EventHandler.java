/*
 * Stand-in for a library-internal handler that DeferredProvider and ListenerRegistry hold; no
 * members are used.
 */
package events;

public final class EventHandler {
    public EventHandler(int code) {
    }
}
