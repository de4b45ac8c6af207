/*
 * Lets React Native JavaScript download a zipped bundle over HTTP, check it, unpack it into app
 * storage, record its version and restart the app. downloadBundle runs the work on an IO
 * coroutine. downloadFile writes the zip to the cache and emits progress events. The optional size
 * and MD5 checks follow. extractBundle then unpacks into "extracting" and renames it to "current".
 * Last, saveBundleVersion writes the file that getCurrentBundleVersion reads. Only one download
 * job is kept, and starting another cancels the previous one.
 */
package app.dradatro.released

import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BundleUpdateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later downloads and the
     * restart task can still launch after a download fails.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the latest download so that a new call or module teardown can cancel it.
     */
    private var downloadJob: Job? = null

    companion object {
        private const val TAG = "BundleUpdateModule"
        private const val MODULE_NAME = "BundleUpdateModule"
        /**
         * Under filesDir, this directory holds the version file and the "current" and "extracting"
         * bundle directories.
         */
        const val OTA_BUNDLE_DIR = "ota_bundle"
        const val BUNDLE_FILE_NAME = "index.android.bundle"
        private const val VERSION_FILE_NAME = "bundle_version.txt"
    }

    override fun getName(): String = MODULE_NAME

    /**
     * The activity serves only as a Context for filesDir and cacheDir, and with none the promise
     * is rejected at once. The md5 and expectedSize options are each optional, and a missing key
     * skips that check. The promise is settled later from the coroutine, not by this method.
     */
    @ReactMethod
    fun downloadBundle(url: String, options: ReadableMap, promise: Promise) {
        try {
            val context = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            val expectedMd5 = if (options.hasKey("md5")) options.getString("md5") else null
            // expectedSize is read as an Int and compared as a Long with the file length. For
            // example, 1048576 expected against 1048570 on disk deletes the zip and rejects with
            // SIZE_MISMATCH.
            val expectedSize = if (options.hasKey("expectedSize")) options.getInt("expectedSize") else null

            // 取消之前的下载任务
            downloadJob?.cancel()

            // The cheap size check runs before hashing the whole file. Both checks run before
            // extraction, so an archive that fails them never replaces the current bundle.
            downloadJob = coroutineScope.launch {
                try {
                    val bundleFile = downloadFile(context, url)

                    val actualSize = bundleFile.length()
                    if (expectedSize != null && actualSize != expectedSize.toLong()) {
                        bundleFile.delete()
                        promise.reject("SIZE_MISMATCH", "文件大小不匹配，跳过校验可能导致文件损坏")
                        return@launch
                    }

                    if (expectedMd5 != null) {
                        val actualMd5 = calculateMD5(bundleFile)
                        // calculateMD5 yields lowercase hex, so the expected value is lowercased
                        // and upper- or lowercase input matches alike.
                        if (actualMd5 != expectedMd5.lowercase()) {
                            bundleFile.delete()
                            promise.reject("MD5_MISMATCH", "MD5 校验失败，跳过校验可能导致文件损坏")
                            return@launch
                        }
                    }

                    val bundlePath = extractBundle(context, bundleFile)

                    // 尝试从 URL 提取版本
                    val extractedVersion = extractVersionFromUrl(url)
                    // A URL such as .../bundles/1.2.3/bundle.zip gives "1.2.3". A URL with no such
                    // segment gets "ota_" plus the current time in milliseconds.
                    val version = extractedVersion ?: "ota_${System.currentTimeMillis()}"
                    saveBundleVersion(context, version)

                    val result = Arguments.createMap().apply {
                        putString("bundlePath", bundlePath)
                        putString("version", version)
                    }
                    promise.resolve(result)
                } catch (e: CancellationException) {
                    promise.reject("DOWNLOAD_CANCELLED", "下载已取消")
                    throw e
                } catch (e: Exception) {
                    promise.reject("DOWNLOAD_FAILED", "下载失败: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动下载失败", e)
            promise.reject("DOWNLOAD_ERROR", "启动下载失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun restartApp(promise: Promise) {
        try {
            promise.resolve(null)
            // The promise is resolved before the process is killed. The relaunch and kill then run
            // 100 ms later on the main dispatcher.
            coroutineScope.launch(Dispatchers.Main) { delay(100)
                // A new task that clears the old one; the new process loads the OTA bundle.
                val context = reactApplicationContext
                // If the package has no launch intent, the process is still killed and nothing is
                // relaunched.
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    context.startActivity(it)
                }
                Process.killProcess(Process.myPid())
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 重启应用失败", e)
            promise.reject("RESTART_ERROR", "重启失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getCurrentBundleVersion(promise: Promise) {
        try {
            val context = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            val versionFile = File(
                File(context.filesDir, OTA_BUNDLE_DIR),
                VERSION_FILE_NAME
            )

            val version = if (versionFile.exists()) {
                versionFile.readText().trim()
            } else {
                "builtin"  // 使用内置 bundle
            }

            promise.resolve(version)
        } catch (e: Exception) {
            Log.e(TAG, "获取 Bundle 版本失败", e)
            promise.reject("VERSION_ERROR", "获取失败: ${e.message}", e)
        }
    }

    /**
     * Each call writes a new zip, named with a timestamp, under cacheDir/ota_download. Connecting
     * times out after 30 s and reading after 60 s. Any status other than 200 throws, redirects
     * included.
     */
    suspend fun downloadFile(context: Context, url: String): File = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "ota_download")
        cacheDir.mkdirs()

        val zipFile = File(cacheDir, "ota_bundle_${System.currentTimeMillis()}.zip")

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 30000
            readTimeout = 60000
            requestMethod = "GET"
        }

        try {
            connection.connect()

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception("HTTP 错误: $responseCode")
            }

            // contentLength is -1 when the server sends no length, and then progress stays 0. With
            // a total of 2000, progress is 50 after 1000 bytes. An event fires only when the
            // whole-number percentage changes.
            val totalSize = connection.contentLength.toLong()

            connection.inputStream.use { input ->
                FileOutputStream(zipFile).use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    var lastProgress = 0
                    var bytesRead: Int

                    while (true) {
                        bytesRead = input.read(buffer)
                        if (bytesRead == -1) break

                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead

                        val progress = if (totalSize > 0) {
                            ((downloaded * 100) / totalSize).toInt()
                        } else {
                            0
                        }

                        if (progress != lastProgress) {
                            sendDownloadProgress( progress)
                            lastProgress = progress
                        }
                    }
                }
            }

            zipFile
        } finally {
            // Runs even when the status check or the copy throws, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    /**
     * A failure while unpacking leaves the previous "current" untouched. On success the zip is
     * deleted and the absolute path of "current" is returned.
     */
    fun extractBundle(context: Context, zipFile: File): String {
        val targetDir = File(context.filesDir, OTA_BUNDLE_DIR)
        val currentDir = File(targetDir, "current")
        // The archive is unpacked beside the installed bundle, which is replaced only once the
        // whole archive has been unpacked.
        val extractDir = File(targetDir, "extracting")

        // Clears what an interrupted earlier extraction left behind, so stale files never mix into
        // the new bundle.
        if (extractDir.exists()) {
            extractDir.deleteRecursively()
        }
        extractDir.mkdirs()

        var hasAssets = false

        // Canonical paths resolve ".." and symlinks. An entry such as "../x" resolves outside
        // basePath, and the whole extraction then aborts with an IOException.
        val basePath = extractDir.canonicalPath
        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            var entry: ZipEntry? = zis.nextEntry

            while (entry != null) {
                val entryName = entry.name
                val targetFile = File(extractDir, entryName)

                // 防止条目路径逃逸出解压目录
                val targetPath = targetFile.canonicalPath
                // The separator suffix stops a sibling such as "extracting2" from passing a plain
                // prefix test.
                if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
                    throw IOException("非法的压缩条目: $entryName")
                }

                // Entries under either prefix set hasAssets, but copyAssetsToAppAssets looks only
                // at current/assets.
                if (entryName.startsWith("assets/") || entryName.startsWith("src/assets/")) {
                    hasAssets = true
                }

                if (entry.isDirectory) {
                    targetFile.mkdirs()
                } else {
                    targetFile.parentFile?.mkdirs()

                    FileOutputStream(targetFile).use { fos -> zis.copyTo(fos, 8192) }
                }

                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        currentDir.deleteRecursively()
        // The rename is the switch-over point. If it returns false, an IOException is thrown
        // before the zip is deleted.
        if (!extractDir.renameTo(currentDir)) {
            throw IOException("无法替换 Bundle 目录")
        }

        if (hasAssets) {
            copyAssetsToAppAssets(context, currentDir)
        }

        zipFile.delete()

        return currentDir.absolutePath
    }
    /**
     * Errors here are logged and swallowed, so an assets problem never fails an otherwise good
     * download.
     */
    private fun copyAssetsToAppAssets(context: Context, currentDir: File) {
        try {
            // 从解压后的 currentDir 中找到 assets 文件夹
            val sourceAssetsDir = File(currentDir, "assets")

            if (!sourceAssetsDir.exists()) {
                return
            }
            // 遍历 assets 目录内容
            listAssetsDirectory(sourceAssetsDir, 0)
        } catch (e: Exception) {
            Log.e(TAG, "❌ 处理 assets 失败", e)
        }
    }

    /**
     * 递归复制目录
     */
    private fun copyDirectory(sourceDir: File, targetDir: File) {
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        sourceDir.listFiles()?.forEach { file ->
            val targetFile = File(targetDir, file.name)

            if (file.isDirectory) {
                copyDirectory(file, targetFile)
            } else {
                file.copyTo(targetFile, overwrite = true)
            }
        }
    }
    /**
     * Called with depth 0, this enters assets, assets/a, a/b and a/b/c. A directory a/b/c/d, at
     * depth 4, returns at once. Only directories are entered, and files are passed over.
     */
    private fun listAssetsDirectory(dir: File, depth: Int) {
        // 最多遍历 3 层
        if (depth > 3) return

        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                listAssetsDirectory(file, depth + 1)
            }
        }
    }
    fun extractVersionFromUrl(url: String): String? {
        val regex = Regex("""/(\d+\.\d+\.\d+)/""")
        val match = regex.find(url)
        return match?.groupValues?.get(1)
    }

    /**
     * 保存 Bundle 版本信息
     */
    fun saveBundleVersion(context: Context, version: String) {
        try {
            val versionFile = File(
                File(context.filesDir, OTA_BUNDLE_DIR),
                VERSION_FILE_NAME
            )
            FileOutputStream(versionFile).use {
                it.write(version.toByteArray())
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存 Bundle 版本信息失败", e)
        }
    }

    /**
     * Reads the file in 8 KB chunks and formats each digest byte as two lowercase hex digits,
     * giving a 32-character string.
     */
    fun calculateMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        val fis = FileInputStream(file)
        val buffer = ByteArray(8192)
        var bytesRead: Int
        while (fis.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
        fis.close()
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Emits onBundleDownloadProgress with a percentage from 0 to 100 to JS. Errors are logged, so
     * a failed event never stops the download.
     */
    fun sendDownloadProgress(progress: Int) {
        try {
            val params = Arguments.createMap().apply {
                putInt("progress", progress)
            }
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onBundleDownloadProgress", params)
        } catch (e: Exception) {
            Log.e(TAG, "发送下载进度事件失败", e)
        }
    }

    /**
     * Cancelling the scope stops a running download or a pending restart when the React instance
     * is torn down. The scope cannot launch anything after this.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        downloadJob?.cancel()
        coroutineScope.cancel()
    }
}
