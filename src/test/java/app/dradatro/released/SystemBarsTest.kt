/*
 * Drives the navigation-bar and status-bar modules as JavaScript would and reads the activity's
 * window after each settled call. A success value means the window already shows the change. Bad
 * colour strings must reject with ERROR and leave the colour as it was. Once the activity is
 * destroyed, every call must reject.
 */
package app.dradatro.released

import android.graphics.Color
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemBarsTest {
    private val app = AppHarness()
    private val window = app.activity.window

    @Test
    fun navigationBarColourIsSetAndReset() {
        val module = app.module<NavigationBarModule>("NavigationBarModule")
        val before = window.navigationBarColor
        assertEquals("Success", app.call { module.setNavigationBarColor("#FF336699", it) }.value)
        assertEquals(Color.parseColor("#FF336699"), window.navigationBarColor)
        assertEquals("Success", app.call(module::resetNavigationBarColor).value)
        assertEquals(before, window.navigationBarColor)

        assertEquals("ERROR", app.call { module.setNavigationBarColor("not-a-colour", it) }.code)
        assertEquals(before, window.navigationBarColor)
        // Destroying the activity clears the context's current activity, so both following calls
        // have no window to work on and must reject.
        app.controller.pause().stop().destroy()
        assertEquals("ERROR", app.call { module.setNavigationBarColor("#000000", it) }.code)
        assertEquals("ERROR", app.call(module::resetNavigationBarColor).code)
    }

    @Test
    fun statusBarColourAndIconsAreSetAndReset() {
        val module = app.module<StatusBarModule>("StatusBarModule")
        // Masks the light-status-bar bit, so 0 means light icons on a dark bar and
        // APPEARANCE_LIGHT_STATUS_BARS means dark icons on a light bar.
        val appearance = { window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS }
        assertEquals("Success", app.call { module.setStatusBarStyle("#1E88E5", false, it) }.value)
        assertEquals(Color.parseColor("#1E88E5"), window.statusBarColor)
        assertEquals(0, appearance())
        assertEquals("Success", app.call { module.setStatusBarStyle("#FAFAFA", true, it) }.value)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, appearance())
        // A dark style is set first so that the reset must actively restore white with the
        // light-bar flag rather than find it already there.
        app.call { module.setStatusBarStyle("#000000", false, it) }
        assertEquals("Success", app.call(module::resetStatusBar).value)
        assertEquals(Color.WHITE, window.statusBarColor)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, appearance())

        assertEquals("ERROR", app.call { module.setStatusBarStyle("#12", true, it) }.code)
    }
}
