package app.dradatro.released;

import b5.p_2;

import com.facebook.imagepipeline.nativecode.b_2;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.i_2;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import w9.o_2;

/**
 * Each call builds a fresh SecurityModule bound to the context passed in; the host registers this
 * package to make that module reachable from JavaScript.
 */
public final class SecurityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        b_2.i(reactContext, "reactContext");
        return p_2.u(new SecurityModule(reactContext));
    }

    @Override
    public final NativeModule getModule(String name, ReactApplicationContext context) {
        return i_2.a(this, name, context);
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        b_2.i(reactContext, "reactContext");
        return o_2.e;
    }
}
