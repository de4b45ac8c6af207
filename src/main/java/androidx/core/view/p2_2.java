package androidx.core.view;

import android.view.WindowInsetsController;

/**
 * Status bar icon appearance on Android 11+: u turns light status bars on (dark icons), w turns
 * them off (light icons).
 */
public final class p2_2 {
    private p2_2() {
    }

    public static void u(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void w(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
