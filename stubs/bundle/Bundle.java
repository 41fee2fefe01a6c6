/*
 * Stand-in for a library-internal holder: the fields AppComponentFactory fills.
 */
package bundle;

import common.Factory;
import inject.Provider;

public final class Bundle {
    public Provider applicationProvider;
    public Provider sharedProvider;
    public Factory factory;
    public Provider guardedProvider;
}
