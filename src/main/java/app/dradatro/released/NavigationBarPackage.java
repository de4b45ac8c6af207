/*
 * Registers NavigationBarModule with the React Native host so that JavaScript can reach it,
 * building its lists with the Kotlin standard library helpers.
 */
package app.dradatro.released;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Supplies NavigationBarModule as a one-item list; there are no view managers.
 */
public final class NavigationBarPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates a new module bound to the context it is given.
        return CollectionsKt.listOf(new NavigationBarModule(reactContext));
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        // The list stays empty because the module only exposes methods.
        return CollectionsKt.emptyList();
    }
}
