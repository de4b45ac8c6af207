// Stand-in for React Native (react-android is not served here): the JavaScript event emitter.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /**
     * Unlike React Native's, this interface does not extend JavaScriptModule.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
