/*
 * Hosts the React Native UI and forwards each lifecycle, configuration, multi-window and focus
 * callback to one ActivityHijackDetector, which exists from onCreate to onDestroy. The navigation
 * bar methods may be called from any thread. They post their window changes to the UI thread,
 * where the saved original colour is read and written.
 */
package app.dradatro.released;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * The app's one activity. It runs the overlay guard from its lifecycle and focus callbacks, and
 * applies the navigation bar colour that NavigationBarModule asks for.
 */
public class MainActivity extends ReactActivity {
    /**
     * Created in onCreate, so every forwarded callback relies on onCreate having run first.
     */
    private ActivityHijackDetector hijackDetector;
    /** The window's own navigation bar colour, kept when the first custom one is applied. */
    private Integer windowNavigationBarColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hijackDetector = new ActivityHijackDetector(this);
        hijackDetector.initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hijackDetector.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hijackDetector.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hijackDetector.onStop();
    }

    @Override
    protected void onDestroy() {
        // The detector is cleaned up before the activity's own teardown, the reverse of the other
        // callbacks, which forward after super.
        hijackDetector.cleanup();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hijackDetector.onConfigurationChanged();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        hijackDetector.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hijackDetector.onWindowFocusChanged(hasFocus);
    }

    /** Parses the colour at once, so a bad one throws to the caller; applies it on the UI thread. */
    public void setCustomNavigationBarColor(String colorHex) {
        int color = Color.parseColor(colorHex);
        runOnUiThread(() -> {
            if (windowNavigationBarColor == null) {
                // Saved only on the first call and never reset, so after several colours and
                // clears the original is still what clear restores.
                windowNavigationBarColor = getWindow().getNavigationBarColor();
            }
            getWindow().setNavigationBarColor(color);
        });
    }

    /** Restores the navigation bar colour the window had before any custom one. */
    public void clearCustomNavigationBarColor() {
        runOnUiThread(() -> {
            // Null means no custom colour was ever applied, so there is nothing to restore.
            if (windowNavigationBarColor != null) {
                getWindow().setNavigationBarColor(windowNavigationBarColor);
            }
        });
    }
}
