// Stand-in for React Native (react-android is not served here): an array sent to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    /**
     * React Native's WritableArray has a push for every type.
     */
    void pushMap(ReadableMap value);
}
