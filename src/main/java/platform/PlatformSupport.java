/*
 * Base for platform-dependent operations; its default suppress leaves the cause untouched and just
 * prints the exception's stack trace, for subclasses to replace.
 */
package platform;

/** Platform-dependent operations; subclasses override them where the platform offers more. */
public abstract class PlatformSupport {
  /**
   * Handles exception as suppressed by cause where Throwable.addSuppressed does not exist: the
   * exception is printed so that it is not lost.
   */
  public void suppress(Throwable cause, Throwable exception) {
    exception.printStackTrace();
  }
}
