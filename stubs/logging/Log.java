/*
 * Stand-in for a library-internal DI factory that AppComponentFactory builds from a value and a
 * code; no members are used.
 */
package logging;

public final class Log {
    public Log(Object source, int code) {
    }
}
