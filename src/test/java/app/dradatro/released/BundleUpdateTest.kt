/*
 * Exercises BundleUpdateModule end to end. Each download serves a zip from its own local server.
 * The tests then read back the unpacked files, the reported version, the rejection codes and the
 * host's bundle path.
 */
package app.dradatro.released

import android.content.Intent
import android.os.Process
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BundleUpdateTest {
    private val app = AppHarness()
    private val module = app.module<BundleUpdateModule>("BundleUpdateModule")
    private val current = File(app.activity.filesDir, "ota_bundle/current")

    /**
     * Builds a zip in memory with the entries in the given order, each text stored as its
     * default-charset bytes.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }.toByteArray()

    private val bundleZip = zip("index.android.bundle" to "console.log('ota')", "assets/logo.txt" to "logo")

    private fun download(path: String, zip: ByteArray, options: Map<String, Any>): JsPromise {
        val server = app.server(MockResponse().setBody(Buffer().write(zip)))
        return app.call { module.downloadBundle(server.url(path).toString(), Arguments.makeNativeMap(options), it) }
    }

    /**
     * The version the module reports, which is builtin when no downloaded bundle is installed.
     */
    private fun version() = app.call(module::getCurrentBundleVersion).value

    @Test
    fun downloadBundleChecksUnpacksAndSavesTheVersion() {
        assertEquals("builtin", version())
        // The uppercase hex MD5 of the exact zip bytes served.
        val md5 = MessageDigest.getInstance("MD5").digest(bundleZip).joinToString("") { "%02X".format(it) }
        // The version comes from the URL path, here the segment before bundle.zip.
        val result = download("/ota/1.4.2/bundle.zip", bundleZip, mapOf("md5" to md5, "expectedSize" to bundleZip.size)).value as ReadableMap
        assertEquals(current.absolutePath, result.getString("bundlePath"))
        assertEquals("1.4.2", result.getString("version"))
        assertEquals("console.log('ota')", File(current, "index.android.bundle").readText())
        assertEquals("logo", File(current, "assets/logo.txt").readText())
        assertEquals(100, (app.events("onBundleDownloadProgress").last() as ReadableMap).getInt("progress"))
        assertEquals("1.4.2", version())

        download("/ota/latest.zip", bundleZip, emptyMap())
        // A path without a version segment yields a generated version starting with ota_.
        assertTrue((version() as String).startsWith("ota_"))
    }

    @Test
    fun downloadBundleRejectsABadSizeMd5EntryOrReplyAndKeepsTheInstalledBundle() {
        download("/ota/1.0.0/bundle.zip", bundleZip, emptyMap())
        // Each case fails in a different way: the size is off by one, the digest is wrong, an
        // entry escapes the target folder, or the zip is cut in half.
        assertEquals("SIZE_MISMATCH", download("/b.zip", bundleZip, mapOf("expectedSize" to bundleZip.size + 1)).code)
        assertEquals("MD5_MISMATCH", download("/b.zip", bundleZip, mapOf("md5" to "0".repeat(32))).code)
        assertEquals("DOWNLOAD_FAILED", download("/b.zip", zip("../escaped.js" to "x"), emptyMap()).code)
        // The escaping entry must not be written beside the current folder.
        assertFalse(File(current.parentFile, "escaped.js").exists())
        // The long entry makes the archive large enough that cutting it in half ends it mid-data.
        assertEquals("DOWNLOAD_FAILED", download("/b.zip", zip("index.android.bundle" to "next", "assets/list.txt" to (1..3000).joinToString()).let { it.copyOf(it.size / 2) }, emptyMap()).code)
        val server = app.server(MockResponse().setResponseCode(500))
        val promise = app.call { module.downloadBundle(server.url("/b.zip").toString(), Arguments.createMap(), it) }
        assertEquals("DOWNLOAD_FAILED", promise.code)
        // After all the failures, the first installed bundle and its version remain.
        assertEquals("1.0.0", version())
        assertEquals("console.log('ota')", File(current, "index.android.bundle").readText())
    }

    @Test
    fun restartAppRelaunchesIntoTheDownloadedBundle() {
        // This is null before any download, so the host uses the packaged bundle.
        assertEquals(null, app.app.reactNativeHost.jsBundleFile)
        download("/ota/2.0.0/bundle.zip", bundleZip, emptyMap())
        assertEquals(null, app.call(module::restartApp).value)
        // restartApp resolves before ending the process, so the test polls for the kill.
        app.waitFor("the process to end") { ShadowProcess.wasKilled(Process.myPid()) }
        val relaunch = shadowOf(app.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        // The relaunch replaces the task instead of stacking on top of it.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, relaunch.flags and flags)
        // The host now points at the unpacked bundle.
        assertEquals(File(current, "index.android.bundle").absolutePath, app.app.reactNativeHost.jsBundleFile)
    }
}
