package app.dradatro.released;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import d7.d_2;

import java.util.List;

import q8.l_2;

/**
 * Supplies StatusBarModule through d_2.s. View managers come from l_2.g.
 */
public final class StatusBarPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return d_2.s(new StatusBarModule(reactContext));
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return l_2.g;
    }
}
