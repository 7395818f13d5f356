/*
 * Wraps a platform WindowInsets so insets are read as EdgeInsets by Type mask, and Builder derives
 * a copy with chosen types replaced. The wrapped value is package-visible so that ViewInsets can
 * wrap a listener's input and unwrap the listener's result.
 */
package systembars;

import android.graphics.Insets;
import android.view.WindowInsets;

import geometry.EdgeInsets;

/** The insets a view receives, on the platform's WindowInsets. */
public final class BarInsets {
    final WindowInsets windowInsets;

    BarInsets(WindowInsets windowInsets) {
        this.windowInsets = windowInsets;
    }

    /** Type masks; they can be OR-ed. */
    public static final class Type {
        private Type() {}

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }
    }

    /**
     * For an OR-ed mask the platform takes each side's largest value among the types, and then the
     * sides are copied into EdgeInsets.
     */
    public EdgeInsets getInsets(int typeMask) {
        Insets insets = windowInsets.getInsets(typeMask);
        return EdgeInsets.of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public boolean isVisible(int typeMask) {
        return windowInsets.isVisible(typeMask);
    }

    /** Makes a copy of some insets with the insets of some types replaced. */
    public static final class Builder {
        private final WindowInsets.Builder builder;

        /**
         * Starts as a copy of the given insets, so any type not set later keeps its values.
         */
        public Builder(BarInsets insets) {
            builder = new WindowInsets.Builder(insets.windowInsets);
        }

        public Builder setInsets(int typeMask, EdgeInsets insets) {
            builder.setInsets(typeMask, Insets.of(insets.left, insets.top, insets.right, insets.bottom));
            return this;
        }

        public BarInsets build() {
            return new BarInsets(builder.build());
        }
    }
}
