/*
 * Drives MainActivity's lifecycle through Robolectric to check when the overlay warning appears.
 * Losing focus and then pausing starts a three-second check. The test advances that check on the
 * paused main looper and looks up the dialog afterwards.
 */
package app.dradatro.released

import android.content.res.Configuration
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayGuardTest {
    private val app = AppHarness()
    private val security = app.module<SecurityModule>("SecurityModule")

    private fun losesFocusAndPauses() = app.controller.windowFocusChanged(false).pause()
    private fun waitMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The flags are static, so each test restores the defaults for the next one.
     */
    @After
    fun resetSecurityFlags() {
        security.setHijackDetectionEnabled(true)
        security.setRequestingPermission(false)
    }

    @Test
    fun anUnfocusedPauseOfThreeSecondsShowsTheWarning() {
        losesFocusAndPauses()
        // At 2900 ms there is no dialog yet; after 100 ms more, at 3000 ms, it shows.
        waitMs(2900)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        waitMs(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Security Warning", shadowOf(dialog).title)
    }

    @Test
    fun resumeRegainedFocusMultiWindowOrStopCancelTheCheck() {
        // Each step starts a check and interrupts it in a different way: resume, regained focus,
        // entering multi-window, and stop. None of them may leave a dialog.
        losesFocusAndPauses().resume()
        waitMs(3000)
        losesFocusAndPauses().windowFocusChanged(true)
        waitMs(3000)
        // Resumes before the next pause, so each case starts from a resumed activity.
        app.controller.resume()
        losesFocusAndPauses()
        app.activity.onMultiWindowModeChanged(true, Configuration())
        waitMs(3000)
        app.activity.onMultiWindowModeChanged(false, Configuration())
        app.controller.resume()
        losesFocusAndPauses().stop()
        waitMs(3000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun securityModuleTurnsDetectionOffAndMarksPermissionRequests() {
        security.setHijackDetectionEnabled(false)
        losesFocusAndPauses()
        waitMs(3000)
        security.setHijackDetectionEnabled(true)
        // Detection is back on, but a marked permission request still suppresses the warning.
        security.setRequestingPermission(true)
        app.controller.resume()
        losesFocusAndPauses()
        waitMs(3000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // With both flags at their defaults, the same sequence shows the dialog.
        security.setRequestingPermission(false)
        app.controller.resume()
        losesFocusAndPauses()
        waitMs(3000)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
