package app.dradatro.released;

import b5.p_2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import w9.o_2;

/**
 * Supplies StatusBarModule through p_2.u. View managers come from o_2.e.
 */
public final class StatusBarPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return p_2.u(new StatusBarModule(reactContext));
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return o_2.e;
    }
}
