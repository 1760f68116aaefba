/*
 * Sets a window-insets listener on a view that turns each insets pass into the view's padding,
 * reading the combined bars, cutout and keyboard insets on API 30 and up and the older
 * system-window insets below it.
 */
package delivery.shell;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads a full-screen view so its content stays clear of the system bars, the display cutout and the keyboard.
 */
final class ScreenInsets {

    private ScreenInsets() {
    }

    static void padForBarsAndKeyboard(View target) {
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The three types are OR-ed into one mask, so each side's padding is the largest
                // of their insets on that side.
                Insets inset = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            } else {
                view.setPadding(systemLeft(insets), systemTop(insets), systemRight(insets), systemBottom(insets));
            }
            // The insets are returned as given, not consumed, so child views still receive them.
            return insets;
        });
        // Asks for a fresh insets pass so the padding is set now, not only at the next change.
        target.requestApplyInsets();
    }

    // Deprecated getters, used only below API 30.
    @SuppressWarnings("deprecation")
    private static int systemLeft(WindowInsets insets) {
        return insets.getSystemWindowInsetLeft();
    }

    @SuppressWarnings("deprecation")
    private static int systemTop(WindowInsets insets) {
        return insets.getSystemWindowInsetTop();
    }

    @SuppressWarnings("deprecation")
    private static int systemRight(WindowInsets insets) {
        return insets.getSystemWindowInsetRight();
    }

    @SuppressWarnings("deprecation")
    private static int systemBottom(WindowInsets insets) {
        return insets.getSystemWindowInsetBottom();
    }
}
