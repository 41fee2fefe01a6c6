/*
 * Passes get() to a delegate that is set once later; volatile makes the delegate visible across
 * threads.
 */
package app.tasks;

import app.di.Provider;
import events.EventHandler;

public final class DeferredProvider implements Provider {
  public static final EventHandler placeholder = new EventHandler(5);
  public static final Sentinel unset = new Sentinel(1);
  public volatile Provider delegate;
  public EventHandler factory;

  @Override
  public final Object get() {
    return this.delegate.get();
  }
}
