package app.dradatro.released;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.WindowInsetsController;

import androidx.core.view.p2_2;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class StatusBarModule extends ReactContextBaseJavaModule {
    private static final String TAG = "StatusBarModule";

    public StatusBarModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Touches the window, so it must run on the UI thread. The cast relies on the caller's
     * instanceof check. A bad colour string makes Color.parseColor throw, and that is rejected
     * below.
     */
    private static final void applyStatusBarStyle(Activity activity, String colorHex, boolean lightStatusBar, com.facebook.react.bridge.Promise promise) {
        try {
            ((MainActivity) activity).getWindow().setStatusBarColor(Color.parseColor(colorHex));
            // From Android 11 the insets controller is used. Older versions toggle the
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR bit instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                WindowInsetsController controller = ((MainActivity) activity).getWindow().getInsetsController();
                if (controller != null) {
                    if (lightStatusBar) {
                        p2_2.u(controller);
                    } else {
                        p2_2.w(controller);
                    }
                }
            } else {
                // Read-modify-write keeps the other flags. For example, 0x0100 with light on
                // becomes 0x2100.
                int visibilityFlags = ((MainActivity) activity).getWindow().getDecorView().getSystemUiVisibility();
                if (lightStatusBar) {
                    visibilityFlags |= 0x00002000; // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    visibilityFlags &= ~0x00002000; // 移除浅色状态栏标志
                }
                ((MainActivity) activity).getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
            }
            ((MainActivity) activity).getWindow().getDecorView().requestLayout();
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
    public final void setStatusBarStyle(String colorHex, boolean lightStatusBar, com.facebook.react.bridge.Promise promise) {
        try {
            Activity activity = this.getCurrentActivity();
            if (activity instanceof MainActivity) {
                // 在UI线程中执行状态栏设置
                ((MainActivity) activity).runOnUiThread(() -> applyStatusBarStyle(activity, colorHex, lightStatusBar, promise));
            } else {
                promise.reject("ERROR", "Activity is not MainActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ StatusBarModule 异常", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public final void resetStatusBar(com.facebook.react.bridge.Promise promise) {
        try {
            // 在UI线程中执行状态栏重置
            setStatusBarStyle("#FFFFFF", true, promise);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }
}
