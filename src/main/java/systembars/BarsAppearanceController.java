/*
 * Sets a window's light-status-bar appearance; WindowBars creates it through the package-private
 * constructor.
 */
package systembars;

import android.view.WindowInsetsController;

/** Sets the appearance of a window's system bars. */
public final class BarsAppearanceController {
    private final WindowInsetsController controller;

    BarsAppearanceController(WindowInsetsController controller) {
        this.controller = controller;
    }

    /** True gives the status bar dark icons, false light ones. */
    public void setLightStatusBars(boolean light) {
        int appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // The mask limits the change to that one bit, so other appearance flags stay; a value of 0
        // clears it.
        controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
    }
}
