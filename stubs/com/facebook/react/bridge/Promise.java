// Stand-in for React Native (react-android is not served here): the JavaScript promise a method settles.
package com.facebook.react.bridge;

public interface Promise {
    /**
     * React Native's Promise has more reject overloads.
     */
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
