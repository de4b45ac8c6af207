/*
 * Checks that the host registers exactly these eight native modules, that each one is found under
 * the name it reports, and that once the harness has brought the activity up, the React context
 * holds that activity as its current one.
 */
package app.dradatro.released

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyModuleIsReachableByItsNameAndSeesTheActivity() {
        val app = AppHarness()
        val names = listOf("AppUpdateModule", "BundleUpdateModule", "NavigationBarModule", "PlatformModule",
            "StatusBarModule", "SecurityModule", "SSEStreamManager", "TTSStreamPlayer")
        assertEquals(names.sorted(), app.reactContext.nativeModuleNames.sorted())
        for (name in names) assertEquals(name, app.module<com.facebook.react.bridge.NativeModule>(name).name)
        assertSame(app.activity, app.reactContext.currentActivity)
    }
}
