/*
 * Streams an HTTP body into a fixed file under the app's files directory. It checks for
 * cancellation before every read and emits a progress percentage only when that number changes. It
 * is invoked as a suspend lambda with the scope whose cancellation it honours.
 */
package app.dradatro.released

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * The body of AppUpdateModule.downloadFile: downloads the APK into the DradaTroDownloads folder,
 * reports the percentage through sendDownloadProgress, stops as soon as its coroutine is
 * cancelled, and returns the file's path. A reply other than 200 fails.
 */
class DownloadFileBlock(
    private val module: AppUpdateModule,
    private val context: Context,
    private val urlString: String
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        val downloadDir = File(context.filesDir, AppUpdateModule.DOWNLOAD_DIR)
        downloadDir.mkdirs()
        // The name is fixed, so each download overwrites the previous one.
        val apkFile = File(downloadDir, "update.apk")

        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 60000
        try {
            // Reading responseCode sends the request, and any non-200 reply throws before the file
            // is opened.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // This is -1 when the server sends no length, and progress then stays at 0 throughout.
            val totalSize = connection.contentLengthLong
            connection.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    // Starting at -1 makes the first chunk always report, even at 0%.
                    var lastProgress = -1
                    while (true) {
                        // Throws CancellationException once the scope is cancelled; the use blocks
                        // then close both streams and finally disconnects.
                        scope.ensureActive()
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        // For a 50,000-byte body after 8,192 bytes: 8192 * 100 / 50000 = 16.
                        val progress = if (totalSize > 0) (downloaded * 100 / totalSize).toInt() else 0
                        if (progress != lastProgress) {
                            module.sendDownloadProgress(progress)
                            lastProgress = progress
                        }
                    }
                }
            }
            return apkFile.absolutePath
        } finally {
            connection.disconnect()
        }
    }
}
