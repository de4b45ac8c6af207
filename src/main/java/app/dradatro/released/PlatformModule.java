/*
 * Gives JavaScript three promise-based platform helpers: a single install check, a batch install
 * check, and opening Google Maps at given coordinates. All three first need a foreground activity
 * and reject with NO_ACTIVITY when none is attached. Expected outcomes resolve the promise.
 * Unexpected exceptions are logged under TAG and rejected with an error code, so the JavaScript
 * caller always gets exactly one settle per call.
 */
package app.dradatro.released;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import kotlin.jvm.internal.Intrinsics;

public final class PlatformModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "PlatformModule";
    /**
     * Tag for the Log.e failure entries written by each method's catch blocks.
     */
    private static final String TAG = "PlatformModule";

    public PlatformModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name through NativeModules.
        return "PlatformModule";
    }

    /**
     * 检查应用是否已安装
     * @param packageName 应用包名
     * @param promise 返回Promise
     */
    @ReactMethod
    public final void isAppInstalled(String packageName, Promise promise) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(promise, "promise");

        try {
            // The current activity, not the application context, supplies the PackageManager, so a
            // call made while no activity is attached is rejected instead of answered.
            Context context = getCurrentActivity();
            if (context == null) {
                promise.reject("NO_ACTIVITY", "当前没有可用的Activity");
                return;
            }

            PackageManager pm = context.getPackageManager();
            boolean installed;

            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so that
                // exception is itself the "not installed" answer. Any other exception rejects the
                // promise with CHECK_ERROR.
                pm.getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            } catch (Exception e) {
                Log.e(TAG, "检查应用安装状态失败: ".concat(packageName), e);
                promise.reject("CHECK_ERROR", "检查失败: " + e.getMessage(), e);
                return;
            }

            promise.resolve(installed);
        } catch (Exception e) {
            Log.e(TAG, "检查应用安装状态失败", e);
            promise.reject("CHECK_ERROR", "检查失败: " + e.getMessage(), e);
        }
    }

    /**
     * 批量检查应用是否已安装
     * @param packageNames 应用包名Array
     * @param promise 返回Promise，返回Map对象，key为包名，value为是否安装
     */
    @ReactMethod
    public final void checkAppsInstalled(ReadableArray packageNames, Promise promise) {
        Intrinsics.checkNotNullParameter(packageNames, "packageNames");
        Intrinsics.checkNotNullParameter(promise, "promise");

        try {
            Context context = getCurrentActivity();
            if (context == null) {
                promise.reject("NO_ACTIVITY", "当前没有可用的Activity");
                return;
            }

            PackageManager pm = context.getPackageManager();
            WritableMap resultMap = Arguments.createMap();

            // Null entries are skipped and never appear as keys. A repeated name overwrites its
            // own key with the same answer. An empty array resolves to an empty map.
            for (int i = 0; i < packageNames.size(); i++) {
                String packageName = packageNames.getString(i);
                if (packageName != null) {
                    boolean installed;
                    try {
                        pm.getPackageInfo(packageName, 0);
                        installed = true;
                    } catch (Exception e) {
                        installed = false;
                    }
                    // 使用包名作为key存储结果
                    resultMap.putBoolean(packageName, installed);
                }
            }

            promise.resolve(resultMap);
        } catch (Exception e) {
            Log.e(TAG, "批量检查应用安装状态失败", e);
            promise.reject("CHECK_ERROR", "检查失败: " + e.getMessage(), e);
        }
    }

    /**
     * 打开 Google Maps 并定位到指定坐标
     * @param latitude 纬度
     * @param longitude 经度
     * @param promise 返回Promise
     */
    @ReactMethod
    public final void openGoogleMaps(double latitude, double longitude, Promise promise) {
        Intrinsics.checkNotNullParameter(promise, "promise");

        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "当前没有可用的Activity");
                return;
            }

            // 方法1: 使用 geo: URI scheme
            // 格式: geo:latitude,longitude?q=latitude,longitude
            try {
                // Example: latitude 31.2 and longitude 121.5 give "geo:31.2,121.5?q=31.2,121.5".
                String geoUri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
                Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                // Setting the package limits resolution to Google Maps. resolveActivity returns
                // null when no activity there can handle the URI, which moves on to the next
                // attempt instead of throwing.
                geoIntent.setPackage("com.google.android.apps.maps");
                
                if (geoIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(geoIntent);
                    promise.resolve(true);
                    return;
                }
            } catch (Exception e) {
                // 忽略，继续尝试下一种方式
            }

            // 方法2: 使用 Google Maps Navigation URI scheme
            // 格式: google.navigation:q=latitude,longitude&mode=d
            try {
                // Example: 31.2 and 121.5 give "google.navigation:q=31.2,121.5&mode=d". This asks
                // Google Maps to start driving navigation rather than only show the point.
                String navUri = "google.navigation:q=" + latitude + "," + longitude + "&mode=d";
                Intent navIntent = new Intent(Intent.ACTION_VIEW);
                navIntent.setPackage("com.google.android.apps.maps");
                navIntent.setData(Uri.parse(navUri));
                
                if (navIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(navIntent);
                    promise.resolve(true);
                    return;
                }
            } catch (Exception e) {
                // 忽略，继续尝试下一种方式
            }

            // 方法3: 直接启动 Google Maps 应用（如果已安装）
            // 使用包名直接打开应用
            try {
                PackageManager pm = activity.getPackageManager();
                // Returns null when the package has no launchable activity. This last fallback
                // opens the app without passing the coordinates.
                Intent launchIntent = pm.getLaunchIntentForPackage("com.google.android.apps.maps");
                if (launchIntent != null) {
                    activity.startActivity(launchIntent);
                    promise.resolve(true);
                    return;
                }
            } catch (Exception e) {
                // 忽略，继续处理失败情况
            }

            // 如果所有方法都失败，返回错误
            promise.reject("OPEN_FAILED", "无法打开 Google Maps");
        } catch (Exception e) {
            // Catches failures outside the three guarded attempts, such as fetching the current
            // activity.
            Log.e(TAG, "打开 Google Maps 失败", e);
            promise.reject("OPEN_ERROR", "打开失败: " + e.getMessage(), e);
        }
    }
}
