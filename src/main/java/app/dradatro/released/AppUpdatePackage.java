/*
 * Registers one AppUpdateModule with React Native and adds no view managers. The framework calls
 * createNativeModules with the app's React context, and that context goes straight into the
 * module's constructor.
 */
package app.dradatro.released;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppUpdatePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A null context fails fast with a NullPointerException before any module is created.
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // A new module instance is built on every call, bound to the context passed in.
        return CollectionsKt.listOf(new AppUpdateModule(reactContext));
    }

    @Override
    public final NativeModule getModule(String name, ReactApplicationContext context) {
        // Lookup of a module by name is left to the interface's default behaviour.
        return ReactPackage.super.getModule(name, context);
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }
}
