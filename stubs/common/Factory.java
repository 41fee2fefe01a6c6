/*
 * Stand-in for a library-internal DI factory that AppComponentFactory builds from three parts;
 * no members are used.
 */
package common;

public final class Factory {
    public Factory(Object first, Object second, Object third, int code) {
    }
}
