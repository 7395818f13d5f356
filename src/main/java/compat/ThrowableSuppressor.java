/*
 * Records one exception as suppressed by another. It uses Throwable.addSuppressed when the
 * reflected Android SDK level is 19 or higher, or is unknown, and otherwise defers to the
 * superclass. The SDK level is read once, when the nested holder class first initializes.
 */
package compat;

import checks.ParameterChecks;

import java.lang.reflect.Field;

import platform.PlatformSupport;

public abstract class ThrowableSuppressor extends PlatformSupport {
  @Override
  public void suppress(Throwable cause, Throwable exception) {
    ParameterChecks.checkNotNull(cause, "cause");
    ParameterChecks.checkNotNull(exception, "exception");
    if (isAtLeastSdk(19)) {
      cause.addSuppressed(exception);
    } else {
      super.suppress(cause, exception);
    }
  }

  // An unknown SDK level (not running on Android) counts as supported
  private final boolean isAtLeastSdk(int minSdk) {
    Integer sdkInt = SdkVersion.sdkInt;
    // SDK 18 gives false, so the superclass handles suppression; a JVM without Android gives null,
    // which counts as supported.
    return sdkInt == null || sdkInt >= minSdk;
  }

  // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
  private static final class SdkVersion {
    /**
     * Computed on first access to the holder, so the reflection runs at most once.
     */
    public static final Integer sdkInt = parseSdkInt();

    private static Integer parseSdkInt() {
      Integer parsedValue;
      try {
        Class<?> buildVersionClass = Class.forName("android.os.Build$VERSION");
        Field sdkIntField = buildVersionClass.getField("SDK_INT");
        Object sdkIntValue = sdkIntField.get(null);
        if (sdkIntValue instanceof Integer) {
          parsedValue = (Integer) sdkIntValue;
        } else {
          parsedValue = null;
        }
      } catch (Throwable ignored) {
        // Any reflective failure leaves the level unknown.
        parsedValue = null;
      }
      // Zero or negative values also become null.
      return parsedValue != null && parsedValue > 0 ? parsedValue : null;
    }
  }
}
