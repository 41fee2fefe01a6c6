/*
 * Stand-in for a library-internal provider interface.
 */
package inject;

public interface Provider {
    Object get();
}
