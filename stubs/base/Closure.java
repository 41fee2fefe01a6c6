/*
 * Stand-in for a library-internal instance factory that AppComponentFactory builds around the
 * context; no members are used.
 */
package base;

public final class Closure {
    public Closure(int code, Object value) {
    }
}
