/*
 * Provider that stands for "nothing yet": get() returns null. DeferredProvider.unset is one.
 */
package app.tasks;

import app.di.Provider;

public final class Sentinel implements Provider {
  public Sentinel(int code) {
  }

  @Override
  public final Object get() {
    return null;
  }
}
