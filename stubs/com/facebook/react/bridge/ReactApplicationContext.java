// Stand-in for React Native (react-android is not served here). It keeps the modules by name, the
// current activity and the lifecycle listeners, and plays the JavaScript side of the event
// emitter: every emitted event is kept, in order, for whoever plays JavaScript to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<Event> emittedEvents = new CopyOnWriteArrayList<>();
    /**
     * Events are only recorded here; React Native delivers them to JavaScript listeners.
     */
    private final RCTDeviceEventEmitter eventEmitter = (name, data) -> emittedEvents.add(new Event(name, data));
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * React Native's context has no registerNativeModule; its modules come from the running
     * instance.
     */
    public void registerNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public List<String> getNativeModuleNames() {
        return new ArrayList<>(nativeModules.keySet());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // This stub serves only the device event emitter; React Native returns a proxy for any
        // JavaScript module interface.
        if (jsInterface != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(eventEmitter);
    }

    /** The events emitted to JavaScript so far, in order. */
    public List<Event> getEmittedEvents() {
        return new ArrayList<>(emittedEvents);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }
}
