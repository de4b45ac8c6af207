// Stand-in for React Native (react-android is not served here): the type of a value from JavaScript.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
