/*
 * Stand-in for a library-internal registry that AppComponentFactory creates; no members are used.
 */
package registry;

public final class Registry {
}
