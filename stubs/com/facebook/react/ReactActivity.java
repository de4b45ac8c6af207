// Stand-in for React Native (react-android is not served here): the activity that hosts the
// React context and hands its lifecycle to the context's listeners.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub only fetches the context; React Native also starts the app in a root view.
        reactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactContext.onHostDestroy(this);
    }
}
