/*
 * Stand-in for a library-internal handler that DeferredProvider and ListenerRegistry hold; no
 * members are used.
 */
package time;

public final class Factory {
    public Factory(int code) {
    }
}
