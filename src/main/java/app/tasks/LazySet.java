/*
 * Set filled from providers: while values is null, providers wait in pending (TaskRunner 1).
 */
package app.tasks;

import java.util.HashSet;
import java.util.Set;

public final class LazySet {
  public volatile Set values;
  public final Set pending = new HashSet();
}
