/*
 * Checks PlatformModule's package lookups and map launching against Robolectric's package manager.
 * Packages and intent filters are added step by step, and each step reads the settled promise or
 * the next started activity.
 */
package app.dradatro.released

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val app = AppHarness()
    private val module = app.module<PlatformModule>("PlatformModule")
    private val packageManager = shadowOf(app.activity.packageManager)

    @Test
    fun installedAppsAreFoundOneOrManyAtATime() {
        // A bare PackageInfo is enough for the package to count as installed.
        packageManager.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertEquals(true, app.call { module.isAppInstalled("com.whatsapp", it) }.value)
        assertEquals(false, app.call { module.isAppInstalled("org.telegram.messenger", it) }.value)
        // The null entry is skipped, so the result holds only the two named packages.
        val apps = Arguments.makeNativeArray(listOf("com.whatsapp", null, "org.telegram.messenger"))
        val found = app.call { module.checkAppsInstalled(apps, it) }.value as ReadableMap
        assertEquals(mapOf("com.whatsapp" to true, "org.telegram.messenger" to false), found.toHashMap())

        app.controller.pause().stop().destroy()
        // Once the activity is destroyed, both lookups reject with NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", app.call { module.isAppInstalled("com.whatsapp", it) }.code)
        assertEquals("NO_ACTIVITY", app.call { module.checkAppsInstalled(apps, it) }.code)
    }

    @Test
    fun openGoogleMapsTriesGeoThenNavigationThenLaunch() {
        val open = { app.call { module.openGoogleMaps(22.3, 114.2, it) } }
        // No maps activity is registered yet, so every attempt fails.
        assertEquals("OPEN_FAILED", open().code)

        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        packageManager.addActivityIfNotPresent(maps)
        fun handles(filter: IntentFilter) = packageManager.addIntentFilterForActivity(maps, filter)
        // With only a launcher filter, the module falls back to launching the maps app.
        handles(IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(true, open().value)
        assertEquals(maps, shadowOf(app.activity).nextStartedActivity.component)

        // Adding a navigation handler makes the navigation URI win over the launch.
        handles(IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation") })
        open()
        assertEquals("google.navigation:q=22.3,114.2&mode=d", shadowOf(app.activity).nextStartedActivity.dataString)

        // Adding a geo handler makes the geo URI win, which completes the order geo, navigation,
        // launch.
        handles(IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        open()
        assertEquals("geo:22.3,114.2?q=22.3,114.2", shadowOf(app.activity).nextStartedActivity.dataString)
    }
}
