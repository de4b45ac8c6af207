// Stand-in for React Native (react-android is not served here): a package hands its native modules to the host.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);

    /** The module of that name among those this package creates, else null. */
    default NativeModule getModule(String name, ReactApplicationContext reactContext) {
        for (NativeModule module : createNativeModules(reactContext)) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }
}
