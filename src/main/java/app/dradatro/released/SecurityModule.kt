/*
 * Holds two process-wide flags in a companion object; JavaScript sets them and the overlay guard
 * reads them.
 */
package app.dradatro.released

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Lets JavaScript switch the overlay guard (ActivityHijackDetector) off and on, and mark a
 * permission request in progress, during which a lost focus is expected and no warning shows.
 */
class SecurityModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Volatile because bridge calls write from one thread while the guard reads from another.
         * The flags live in the companion so they outlive any one module instance.
         */
        @Volatile
        private var hijackDetectionEnabled = true

        @Volatile
        var isRequestingPermission = false
            /**
             * Only setRequestingPermission can change it.
             */
            private set

        fun shouldDetectHijacking(): Boolean = hijackDetectionEnabled
    }

    override fun getName(): String = "SecurityModule"

    @ReactMethod
    fun setHijackDetectionEnabled(enabled: Boolean) {
        hijackDetectionEnabled = enabled
    }

    @ReactMethod
    fun setRequestingPermission(requesting: Boolean) {
        isRequestingPermission = requesting
    }
}
