/*
 * Stand-in for a library-internal provider helper: provider(value) gives a Provider of that value.
 */
package di;

import inject.Provider;

public final class Providers {
    public static Provider provider(Object value) {
        return () -> value;
    }
}
