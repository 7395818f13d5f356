/*
 * Bridges platform insets listeners to BarInsets: each incoming WindowInsets is wrapped for the
 * listener, and its returned BarInsets is unwrapped for dispatch onward.
 */
package systembars;

import android.view.View;

/** Insets listeners on views; what a listener returns is what the views below receive. */
public final class ViewInsets {
    private ViewInsets() {}

    public interface OnApplyInsetsListener {
        BarInsets onApplyInsets(View view, BarInsets insets);
    }

    public static void setOnApplyInsetsListener(View view, OnApplyInsetsListener listener) {
        // The listener must return a BarInsets; a null result fails on unwrapping.
        view.setOnApplyWindowInsetsListener(
            (v, insets) -> listener.onApplyInsets(v, new BarInsets(insets)).windowInsets);
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
