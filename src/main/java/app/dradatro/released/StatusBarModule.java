/*
 * Lets JavaScript set the status bar colour and whether its icons are dark. setStatusBarStyle
 * checks for a MainActivity and then posts applyStatusBarStyle to the UI thread, which settles the
 * promise once the window has been changed. resetStatusBar reuses the same path with fixed values,
 * so both report through a single promise.
 */
package app.dradatro.released;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class StatusBarModule extends ReactContextBaseJavaModule {
    private static final String TAG = "StatusBarModule";

    public StatusBarModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Touches the window, so it must run on the UI thread. A bad colour string makes
     * Color.parseColor throw, and that is rejected below.
     */
    private static final void applyStatusBarStyle(Activity activity, String colorHex, boolean lightStatusBar, Promise promise) {
        try {
            // parseColor takes "#RRGGBB" or "#AARRGGBB"; for example "#FFFFFF" gives opaque white.
            activity.getWindow().setStatusBarColor(Color.parseColor(colorHex));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                // From Android 11 the insets controller is used, and the mask argument limits the
                // change to the light-status-bar bit only.
                WindowInsetsController controller = activity.getWindow().getInsetsController();
                if (controller != null) {
                    if (lightStatusBar) {
                        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    } else {
                        // A value of 0 under the same mask clears the bit, which gives light icons
                        // on a dark bar.
                        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                }
            } else {
                // Before Android 11 the legacy flags are read and written back, so the other
                // system UI flags keep their values.
                int visibilityFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
                if (lightStatusBar) {
                    visibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    visibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 移除浅色状态栏标志
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
            }
            activity.getWindow().getDecorView().requestLayout();
            // Resolved only after every window change above has succeeded on the UI thread.
            promise.resolve("Success");
        } catch (Exception e) {
            Log.e(TAG, "❌ 设置状态栏样式失败", e);
            promise.reject("ERROR", "设置状态栏样式失败: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "StatusBarModule";
    }

    @ReactMethod
    public final void setStatusBarStyle(String colorHex, boolean lightStatusBar, Promise promise) {
        try {
            Activity activity = this.getCurrentActivity();
            if (activity instanceof MainActivity) {
                // 在UI线程中执行状态栏设置
                activity.runOnUiThread(() -> applyStatusBarStyle(activity, colorHex, lightStatusBar, promise));
            } else {
                promise.reject("ERROR", "Activity is not MainActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ StatusBarModule 异常", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public final void resetStatusBar(Promise promise) {
        try {
            // 在UI线程中执行状态栏重置
            setStatusBarStyle("#FFFFFF", true, promise);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }
}
