/*
 * Stand-in for a library-internal component graph: the fields AppComponentFactory fills.
 */
package component;

import base.Closure;
import inject.Provider;
import logging.Log;

public final class Components {
    public Provider applicationProvider;
    public Closure contextValue;
    public Provider wrapperProvider;
    public Log log;
    public Provider sharedProvider;
    public Provider factoryProvider;
}
