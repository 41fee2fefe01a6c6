/*
 * Stand-in for a library-internal DI module; AppComponentFactory uses its shared instance.
 */
package component;

public final class ApplicationModule {
    public static final ApplicationModule instance = new ApplicationModule();
}
