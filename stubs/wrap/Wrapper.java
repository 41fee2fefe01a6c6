/*
 * Stand-in for a library-internal DI factory that AppComponentFactory builds from two parts;
 * no members are used.
 */
package wrap;

public final class Wrapper {
    public Wrapper(Object first, Object second, int code, boolean flag) {
    }
}
