// Stand-in for React Native (react-android is not served here): JavaScript finds a module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    /**
     * React Native's NativeModule also declares initialize and invalidate.
     */
    String getName();
}
