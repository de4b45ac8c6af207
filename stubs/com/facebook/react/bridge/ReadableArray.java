// Stand-in for React Native (react-android is not served here): an array from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
    /**
     * React Native's ReadableArray also has typed getters.
     */
    int size();

    String getString(int index);

    java.util.ArrayList<Object> toArrayList();
}
