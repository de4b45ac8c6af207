/*
 * Watches the host Activity's lifecycle, focus and multi-window events and warns the user when the
 * Activity stays paused in a way that suggests another window is covering it. The host has to
 * forward its own callbacks to the matching methods here. onPause schedules a check on the main
 * looper, and onResume, onStop, entering multi-window mode or regaining focus cancel it. If none
 * of these happens within the delay, checkActivityHijacking decides from the shared flags whether
 * to show a blocking alert. cleanup should be called last so that no check fires after the
 * Activity is gone.
 */
package app.dradatro.released;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 防劫持检测器
 * 检测Activity是否被悬浮窗等外部因素劫持
 */
public final class ActivityHijackDetector {
    private final Activity activity;
    
    private static final String TAG = "ActivityHijackDetector";
    /**
     * A pause has to outlast this window, 3 seconds, before the check runs; a normal resume or
     * stop inside it cancels the check.
     */
    private static final long HIJACK_CHECK_DELAY_MS = 3000; // 检查延迟

    // 跟踪Activity状态
    private boolean isPaused = false;
    private boolean isStopped = false;
    private boolean isInMultiWindowMode = false;
    private long pauseTime = 0;
    /**
     * Set on every focus loss and never cleared, so any earlier loss, even one already followed by
     * a regain, keeps it above 0.
     */
    private long windowFocusLostTime = 0;
    
    // 防劫持检测相关
    private final Handler hijackCheckHandler;
    /**
     * Holds at most one pending check; it is null when nothing is scheduled or after a cancel.
     */
    private Runnable hijackCheckRunnable;

    public ActivityHijackDetector(Activity activity) {
        this.activity = activity;
        // Bound to the main looper, so the delayed check runs on the UI thread whichever thread
        // built this object.
        this.hijackCheckHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * On API levels below 24 the multi-window flag stays false, because isInMultiWindowMode does
     * not exist there.
     */
    public final void initialize() {
        // 检查初始的多窗口模式状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInMultiWindowMode = activity.isInMultiWindowMode();
        }
    }

    /**
     * Drops any check already pending before posting a new one, so repeated pauses restart the
     * 3-second window instead of stacking checks.
     */
    public final void onPause() {
        isPaused = true;
        pauseTime = System.currentTimeMillis();
        
        // 启动防劫持检测 - 延迟检查
        if (hijackCheckRunnable != null) {
            hijackCheckHandler.removeCallbacks(hijackCheckRunnable);
        }
        
        hijackCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkActivityHijacking();
            }
        };
        
        // 延迟检查，避免误报
        hijackCheckHandler.postDelayed(hijackCheckRunnable, HIJACK_CHECK_DELAY_MS);
    }

    /**
     * Clears both flags, so a later pause starts from a foreground state.
     */
    public final void onResume() {
        isPaused = false;
        isStopped = false;
        
        // 取消防劫持检测
        if (hijackCheckRunnable != null) {
            hijackCheckHandler.removeCallbacks(hijackCheckRunnable);
            hijackCheckRunnable = null;
        }
        
    }

    public final void onStop() {
        isStopped = true;
        
        // 取消防劫持检测
        if (hijackCheckRunnable != null) {
            hijackCheckHandler.removeCallbacks(hijackCheckRunnable);
            hijackCheckRunnable = null;
        }
        
    }

    public final void onConfigurationChanged() {
        // 检查多窗口模式状态变化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInMultiWindowMode = activity.isInMultiWindowMode();
        }
    }

    /**
     * Leaving multi-window mode only updates the flag and does not reschedule a check that was
     * cancelled on entering it.
     */
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        this.isInMultiWindowMode = isInMultiWindowMode;
        
        if (isInMultiWindowMode) {
            // 进入分屏模式，取消防劫持检测
            if (hijackCheckRunnable != null) {
                hijackCheckHandler.removeCallbacks(hijackCheckRunnable);
                hijackCheckRunnable = null;
            }
        }
    }

    /**
     * Losing focus only records the time and schedules nothing; only onPause starts a check.
     */
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            windowFocusLostTime = System.currentTimeMillis();
        } else {
            // 窗口重新获得焦点，取消防劫持检测
            if (hijackCheckRunnable != null) {
                hijackCheckHandler.removeCallbacks(hijackCheckRunnable);
                hijackCheckRunnable = null;
            }
        }
    }

    /**
     * 检查Activity是否被劫持
     */
    private void checkActivityHijacking() {
        // 检查是否需要进行防劫持检测
        if (!SecurityModule.Companion.shouldDetectHijacking()) {
            return;
        }
        
        // The check is also skipped while a permission request is in progress, since that dialog
        // pauses the Activity too.
        if (SecurityModule.Companion.isRequestingPermission()) {
            return;
        }

        // 如果Activity已经停止，说明是正常切换后台
        if (isStopped) {
            return;
        }

        // 如果Activity还在前台但失去窗口焦点，可能是悬浮窗
        if (isPaused) {
            // 检查是否在分屏模式下（分屏模式会导致失去焦点但不是被劫持）
            if (isInMultiWindowMode) {
                return;
            }

            // 0 means focus has never been lost since construction, and then no alert is shown.
            if (windowFocusLostTime > 0) {
                // 如果失去焦点且没有进入分屏模式，很可能是被悬浮窗劫持
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        // The handler already runs on the UI thread, so this block runs at once;
                        // the state is checked again inside it before the dialog is built.
                        activity.runOnUiThread(() -> {
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                // Not cancelable, so back or an outside tap cannot dismiss it;
                                // only the OK button, whose listener does nothing more, closes it.
                                new android.app.AlertDialog.Builder(activity)
                                        .setTitle("Security Warning")
                                        .setMessage("Potential overlay detected. If this is not your action, please close the app immediately.")
                                        .setPositiveButton("OK", (dialog, which) -> {
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        });
                    } catch (Exception e) {
                        // Failures are only logged, and the detector stays ready for the next
                        // pause.
                        Log.e(TAG, "🔍 [防劫持] 显示Alert时出错: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Removing with a null token clears every callback and message posted to this detector's own
     * handler.
     */
    public final void cleanup() {
        // 清理检测资源
        hijackCheckHandler.removeCallbacksAndMessages(null);
        hijackCheckRunnable = null;
    }
}
