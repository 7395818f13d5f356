/*
 * Rejects a null parameter with a NullPointerException whose message starts with the given name.
 */
package checks;

/** Checks on method parameters. */
public final class ParameterChecks {
  private ParameterChecks() {}

  /** Refuses a null value with a NullPointerException that names the parameter. */
  public static void checkNotNull(Object value, String name) {
    if (value == null) throw new NullPointerException(name + " must not be null");
  }
}
