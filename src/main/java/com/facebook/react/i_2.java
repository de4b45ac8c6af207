package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * A package's default getModule: the module of that name among those the package creates, else null.
 */
public final class i_2 {
    private i_2() {
    }

    public static NativeModule a(ReactPackage reactPackage, String name, ReactApplicationContext reactContext) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }
}
