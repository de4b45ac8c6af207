// Stand-in for React Native (react-android is not served here). The real host loads the JavaScript
// bundle into a JavaScript engine; this one only creates the context and every package's modules,
// once, and keeps them by name. The JavaScript side is played by whoever calls the modules.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract List<ReactPackage> getPackages();

    /** The bundle the engine would run; null means the one built into the app's assets. */
    public String getJSBundleFile() {
        return null;
    }

    /**
     * React Native's ReactNativeHost has no such method; it builds its context through a
     * ReactInstanceManager, which loads the bundle.
     */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    reactContext.registerNativeModule(module);
                }
            }
        }
        return reactContext;
    }
}
