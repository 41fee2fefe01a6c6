/*
 * Value object naming a dependency on a Contract, with a type code (1 required, 0 optional,
 * anything else set) and an injection code (0 direct, 1 provider, 2 deferred). equals and hashCode
 * cover all three fields, so equal dependencies work as the same map or set key.
 */
package app.tasks;

public final class Dependency {
  public final Contract contract;
  public final int type;
  public final int injection;

  public Dependency(Contract contract, int type, int injection) {
    this.contract = contract;
    this.type = type;
    this.injection = injection;
  }

  public Dependency(Class anInterface, int type, int injection) {
    this(Contract.of(anInterface), type, injection);
  }

  /**
   * Required and injected directly, so toString shows "required" and "direct".
   */
  public static Dependency required(Class anInterface) {
    return new Dependency(anInterface, 1, 0);
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof Dependency) {
      Dependency dependency = (Dependency) other;
      return this.contract.equals(dependency.contract) && this.type == dependency.type && this.injection == dependency.injection;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Each field is mixed in by XOR with the running value multiplied by 1000003, so two
    // dependencies that differ only in type or injection usually hash apart.
    return ((this.contract.hashCode() ^ 1000003) * 1000003 ^ this.type) * 1000003 ^ this.injection;
  }

  @Override
  public final String toString() {
    // Any injection code other than 0, 1 or 2 throws AssertionError, while an unknown type code is
    // printed as "set".
    String label;
    StringBuilder builder;
    resolved: {
      builder = new StringBuilder();
      builder.append("Dependency{anInterface=");
      builder.append(this.contract);
      builder.append(", type=");
      int value = this.type;
      if (value == 1) {
        label = "required";
      } else if (value == 0) {
        label = "optional";
      } else {
        label = "set";
      }

      builder.append(label);
      builder.append(", injection=");
      value = this.injection;
      if (value != 0) {
        if (value != 1) {
          if (value == 2) {
            label = "deferred";
            break resolved;
          }

          throw new AssertionError("Unsupported injection: " + value);
        }

        label = "provider";
        break resolved;
      }

      label = "direct";
    }

    builder.append(label);
    builder.append("}");
    return builder.toString();
  }
}
