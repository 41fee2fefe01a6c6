/*
 * Names the interface a Dependency is on. Two contracts for the same class are equal, so
 * Dependency's equals and hashCode work on them.
 */
package app.tasks;

public final class Contract {
  public final Class type;

  private Contract(Class type) {
    this.type = type;
  }

  public static Contract of(Class type) {
    return new Contract(type);
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof Contract && this.type.equals(((Contract) other).type);
  }

  @Override
  public final int hashCode() {
    return this.type.hashCode();
  }

  @Override
  public final String toString() {
    return this.type.getName();
  }
}
