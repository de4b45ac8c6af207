// Stand-in for React Native (react-android is not served here): no package of this app has views.
package com.facebook.react.uimanager;

/**
 * Unlike React Native's, this stub has no abstract methods or type bounds.
 */
public abstract class ViewManager<T, C> {
}
