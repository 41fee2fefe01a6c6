/*
 * Stand-in for a library-internal bindings holder: the fields AppComponentFactory fills.
 */
package binding;

import base.Closure;
import common.Factory;
import inject.Provider;

public final class Bindings {
    public Closure contextValue;
    public Provider wrapperProvider;
    public Provider sharedProvider;
    public Factory factory;
    public Provider applicationProvider;
    public Provider guardedProvider;
    public Provider lockedProvider;
}
