/*
 * Lets JavaScript change or reset the navigation bar colour through a promise-based native module.
 * Each method fetches the current Activity, passes the work on only when it is a MainActivity, and
 * otherwise rejects with the code "ERROR". Any exception is also turned into a rejection.
 */
package app.dradatro.released;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class NavigationBarModule extends ReactContextBaseJavaModule {
    
    public NavigationBarModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact name.
        return "NavigationBarModule";
    }

    @ReactMethod
    public final void setNavigationBarColor(String colorHex, Promise promise) {
        try {
            // When no Activity is attached this is null, the instanceof test fails and the promise
            // is rejected.
            Activity activity = getCurrentActivity();
            
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setCustomNavigationBarColor(colorHex);
                promise.resolve("Success");
            } else {
                promise.reject("ERROR", "Activity is not MainActivity");
            }
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public final void resetNavigationBarColor(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).clearCustomNavigationBarColor();
                promise.resolve("Success");
            } else {
                promise.reject("ERROR", "Activity is not MainActivity");
            }
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }
}
