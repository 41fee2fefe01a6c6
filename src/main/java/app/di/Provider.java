/*
 * Supplies a value on get(); DeferredProvider and TaskRunner pass these around.
 */
package app.di;

public interface Provider {
    Object get();
}
