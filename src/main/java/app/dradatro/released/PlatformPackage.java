/*
 * Makes PlatformModule available to React Native's module registry and contributes no native
 * views. When the framework builds the package's modules, it gets a list holding one
 * PlatformModule created with the given context. Lookup by name keeps the interface's default
 * handling.
 */
package app.dradatro.released;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Platform Package
 * 导出平台相关模块
 * 包含：PlatformModule
 */
public final class PlatformPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // A new PlatformModule is constructed per call; a null context throws before construction.
        return CollectionsKt.listOf(new PlatformModule(reactContext));
    }

    @Override
    public final NativeModule getModule(String name, ReactApplicationContext context) {
        return ReactPackage.super.getModule(name, context);
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // An empty list means no native UI components come from this package.
        return CollectionsKt.emptyList();
    }
}
