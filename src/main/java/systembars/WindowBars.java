/*
 * Static helpers for a window's system bars: choosing edge-to-edge layout and fetching a
 * controller for the bars' appearance.
 */
package systembars;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** Edge-to-edge layout and the bar-appearance controller of a window. */
public final class WindowBars {
    private WindowBars() {}

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }

    /** The window's bar-appearance controller, or null where the window has none. */
    public static BarsAppearanceController getAppearanceController(Window window, View view) {
        // Prefers the window's own controller and falls back to the view's; null comes back only
        // when neither exists.
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) controller = view.getWindowInsetsController();
        return controller == null ? null : new BarsAppearanceController(controller);
    }
}
