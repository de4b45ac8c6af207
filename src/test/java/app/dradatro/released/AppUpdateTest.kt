/*
 * Checks AppUpdateModule against Robolectric's package manager and activity shadows. Each test
 * configures the shadow, calls the method through the harness, and inspects the settled promise,
 * the emitted events or the next started activity.
 */
package app.dradatro.released

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Base64
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = AppHarness()
    private val module = app.module<AppUpdateModule>("AppUpdateModule")
    private val packageManager = shadowOf(app.activity.packageManager)
    /**
     * A repeating, non-constant pattern, so a truncated or shifted copy would fail the byte
     * comparison.
     */
    private val apk = ByteArray(50_000) { (it % 251).toByte() }

    @Test
    fun canInstallPackagesFollowsThePermissionAndNeedsAnActivity() {
        packageManager.setCanRequestPackageInstalls(true)
        assertEquals(true, app.call(module::canInstallPackages).value)
        packageManager.setCanRequestPackageInstalls(false)
        assertEquals(false, app.call(module::canInstallPackages).value)
        packageManager.setCanRequestPackageInstalls(true)
        // With the activity destroyed, the method resolves false even though the permission is
        // granted.
        app.controller.pause().stop().destroy()
        assertEquals(false, app.call(module::canInstallPackages).value)
    }

    @Test
    fun downloadApkSavesTheFileWithProgressAndFailsOnAnHttpError() {
        // The server replies in order: the first download gets the APK and the second gets the
        // 404.
        val server = app.server(MockResponse().setBody(Buffer().write(apk)), MockResponse().setResponseCode(404))
        val path = app.call { module.downloadApk(server.url("/app.apk").toString(), it) }.value as String
        assertEquals(File(app.activity.filesDir, "DradaTroDownloads"), File(path).parentFile)
        assertArrayEquals(apk, File(path).readBytes())
        val progress = app.events("onDownloadProgress").map { (it as com.facebook.react.bridge.ReadableMap).getInt("progress") }
        assertEquals(100, progress.last())
        // Progress must be strictly increasing with no repeats, since sorting and removing
        // duplicates leaves the list unchanged.
        assertEquals(progress.sorted().distinct(), progress)
        // A non-200 reply rejects with this code rather than resolving with a path.
        assertEquals("DOWNLOAD_ERROR", app.call { module.downloadApk(server.url("/gone.apk").toString(), it) }.code)
    }

    @Test
    fun cancelDownloadRejectsTheRunningDownload() {
        // Throttled to 1024 bytes per 50 ms, the 50,000-byte body takes about 2.5 s, which leaves
        // time to cancel mid-transfer.
        val server = app.server(MockResponse().setBody(Buffer().write(apk)).throttleBody(1024, 50, TimeUnit.MILLISECONDS))
        val promise = JsPromise()
        module.downloadApk(server.url("/app.apk").toString(), promise)
        // Waiting for the first progress event ensures the copy loop is running before the test
        // cancels.
        app.waitFor("progress") { app.events("onDownloadProgress").isNotEmpty() }
        module.cancelDownload()
        assertEquals("DOWNLOAD_CANCELLED", app.settle(promise).code)
    }

    @Test
    fun getInstallSourceTellsPlayStoreFromApk() {
        val name = app.activity.packageName
        // When both packages are the store, the result is play_store; an install started from
        // another app through the system installer gives apk.
        packageManager.setInstallSourceInfo(name, "com.android.vending", "com.android.vending")
        assertEquals("play_store", app.call(module::getInstallSource).value)
        packageManager.setInstallSourceInfo(name, "com.android.chrome", "com.google.android.packageinstaller")
        assertEquals("apk", app.call(module::getInstallSource).value)
    }

    @Test
    fun installApkOpensTheInstallerOnAContentUri() {
        val installer = ComponentName("com.google.android.packageinstaller", "InstallStart")
        // Registers an activity that handles content-scheme APK views, so the install intent
        // resolves.
        packageManager.addActivityIfNotPresent(installer)
        packageManager.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
        val file = File(app.activity.filesDir, "DradaTroDownloads/update.apk").apply { parentFile!!.mkdirs(); writeBytes(apk) }
        assertEquals(true, app.call { module.installApk(file.path, it) }.value)
        val intent = shadowOf(app.activity).nextStartedActivity
        // The file is handed over as a FileProvider content URI, in which apk_downloads names the
        // download folder.
        assertEquals("content://app.dradatro.released.fileprovider/apk_downloads/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer must receive read access to the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A missing file rejects with this code.
        assertEquals("FILE_NOT_FOUND", app.call { module.installApk(File(file.parent, "missing.apk").path, it) }.code)
    }

    @Test
    fun getChannelGivesTheBuildsChannel() {
        // The channel is fixed by the build under test.
        assertEquals("otherChannels", app.call(module::getChannel).value)
    }

    @Test
    fun openAppStoreUsesTheStoreElseTheWebPage() {
        // With no market handler installed, the store's web page opens instead.
        app.call(module::openPlayStore)
        assertEquals("https://play.google.com/store/apps/details?id=app.dradatro.released",
            shadowOf(app.activity).nextStartedActivity.data.toString())
        val store = ComponentName("com.android.vending", "AssetBrowserActivity")
        packageManager.addActivityIfNotPresent(store)
        packageManager.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        // Once a store activity handles the market scheme, the given package's page opens in that
        // store. The second argument may be null.
        assertEquals(true, app.call { module.openAppStore("com.example.app", null, it) }.value)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals("market://details?id=com.example.app", intent.data.toString())
        assertEquals("com.android.vending", intent.`package`)
    }

    @Test
    fun getCertificateHashIsTheSha256OfTheFirstSigner() {
        // With no signing info, the module resolves an empty string rather than rejecting.
        assertEquals("", app.call(module::getCertificateHash).value)
        val certificate = byteArrayOf(0x30, 0x0a, 0x01, 0x02, 0x03)
        packageManager.getInternalMutablePackageInfo(app.activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate), Signature(byteArrayOf(1)))) }
        // The SHA-256 digest of the certificate bytes, in Base64 without line breaks.
        val expected = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP)
        assertEquals(expected, app.call(module::getCertificateHash).value)
    }
}
