/*
 * Exposes app-update actions to React Native as promise-based methods: checking install permission
 * and install source, downloading an APK in a coroutine, launching the system installer, opening a
 * store listing and hashing the signing certificate. Almost every method first needs a current
 * Activity and settles its promise once, turning exceptions into a rejection or a fallback value.
 * Downloads run in a module-owned IO scope that tracks one job at a time. Each new request
 * replaces that job, cancelDownload cancels it, and the whole scope is torn down when the React
 * instance is destroyed. Progress reaches JS as onDownloadProgress events, not through the
 * promise.
 */
package app.dradatro.released

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    /**
     * The SupervisorJob keeps one failed download from cancelling the scope, so later launches
     * still run.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Only the latest download is tracked, because downloadApk cancels the previous job before it
     * stores the new one.
     */
    private var downloadJob: Job? = null
    private var downloadProgressCallback: ((Int) -> Unit)? = null
    
    companion object {
        const val DOWNLOAD_DIR = "DradaTroDownloads"
        private const val MODULE_NAME = "AppUpdateModule"
        private const val TAG = "AppUpdateModule"
    }

    override fun getName(): String = MODULE_NAME

    /**
     * 检查安装权限（Android 8+）
     */
    @ReactMethod
    fun canInstallPackages(promise: Promise) {
        try {
            // With no Activity this resolves false rather than rejecting, so JS can treat it the
            // same as "cannot install".
            val activity = currentActivity ?: run {
                promise.resolve(false)
                return
            }

            // Google Play 版本不需要此权限
            if ("otherChannels" == "playStore") {
                promise.resolve(false)
                return
            }

            // Android 8+ 需要检查安装权限
            val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.packageManager.canRequestPackageInstalls()
            } else {
                true
            }

            promise.resolve(canInstall)
        } catch (e: Exception) {
            Log.e(TAG, "检查安装权限失败", e)
            // Failures resolve false and never reject, so callers only ever see a boolean.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun downloadApk(url: String, promise: Promise) {
        try {
            val activity = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            // 取消之前的下载任务
            downloadJob?.cancel()
            
            // 启动下载协程
            downloadJob = coroutineScope.launch {
                try {
                    val filePath = downloadFile(activity, url)
                    promise.resolve(filePath)
                } catch (e: CancellationException) {
                    promise.reject("DOWNLOAD_CANCELLED", "下载已取消")
                } catch (e: Exception) {
                    Log.e(TAG, "下载 APK 失败", e)
                    promise.reject("DOWNLOAD_ERROR", "下载失败: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动下载失败", e)
            promise.reject("DOWNLOAD_ERROR", "启动下载失败: ${e.message}", e)
        }
    }

    /**
     * 取消下载
     */
    @ReactMethod
    fun cancelDownload() {
        try {
            // The promise is not settled here. The coroutine's own catch rejects it, and
            // cancelling a job that has already finished does nothing.
            downloadJob?.cancel()
            downloadJob = null
        } catch (e: Exception) {
            Log.e(TAG, "取消下载失败", e)
        }
    }

    /**
     * 获取安装来源信息
     * 从 Google Play 安装时返回 "play_store"，其他情况返回 "apk"
     */
    @ReactMethod
    fun getInstallSource(promise: Promise) {
        try {
            val activity = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            val packageManager = activity.packageManager
            val packageName = activity.packageName
            
            // Android 11+ 使用新 API
            val installSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                // Android 10 及以下使用旧 API
                packageManager.getInstallerPackageName(packageName)
            }

            // 仅当安装来源为 Google Play 时视为从应用商店安装
            val source = if (installSource == "com.android.vending") {
                // 从应用商店安装
                "play_store"
            } else {
                // 本地 APK 安装
                "apk"
            }

            promise.resolve(source)
        } catch (e: Exception) {
            Log.e(TAG, "检测安装来源失败", e)
            promise.reject("INSTALL_SOURCE_ERROR", "检测失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun installApk(filePath: String, promise: Promise) {
        try {
            // Copying the property into a local lets the null check smart-cast it for the rest of
            // the method.
            val currentActivity = currentActivity
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            val file = File(filePath)
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "APK 文件不存在: $filePath")
                return
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Assigning flags replaces any earlier value. The read-grant flag is added
                // afterwards so the installer can open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(
                        currentActivity,
                        "${currentActivity.packageName}.fileprovider",
                        file
                    )
                } else {
                    Uri.fromFile(file)
                }
                
                setDataAndType(uri, "application/vnd.android.package-archive")
            }

            val packageManager = currentActivity.packageManager
            // Checking for a handler first turns "no installer" into a rejection instead of an
            // ActivityNotFoundException. Resolving true means the installer screen was launched,
            // not that the install finished.
            val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
            if (resolveInfoList.isNotEmpty()) {
                currentActivity.startActivity(intent)
                promise.resolve(true)
            } else {
                promise.reject("INSTALL_ERROR", "无法启动安装程序")
            }
        } catch (e: Exception) {
            Log.e(TAG, "安装 APK 失败", e)
            promise.reject("INSTALL_ERROR", "安装失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getChannel(promise: Promise) {
        try {
            // The channel is a fixed string, and the catch path returns the same value.
            promise.resolve("otherChannels")
        } catch (e: Exception) {
            Log.e(TAG, "获取渠道信息失败", e)
            promise.resolve("otherChannels")
        }
    }

    /**
     * 打开应用商店
     * @param appId 应用 ID（如 "app.dradatro"），未传递时使用当前包名
     * @param storePackage 目标商店包名，未传递时使用 "com.android.vending"
     */
    @ReactMethod
    fun openAppStore(appId: String?, storePackage: String?, promise: Promise) {
        try {
            val activity = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            // 获取应用 ID，如果未传递则使用当前包名
            val targetAppId = appId ?: activity.packageName
            
            // 获取商店包名，如果未传递则使用 Google Play
            val targetStorePackage = storePackage ?: "com.android.vending"
            
            // 确定 Web URL
            val webUrl = if (targetStorePackage == "com.android.vending") {
                "https://play.google.com/store/apps/details?id=$targetAppId"
            } else {
                "https://play.google.com/store/apps/details?id=$targetAppId"
            }

            // 使用 market:// URI 打开商店
            val marketUri = "market://details?id=$targetAppId".toUri()
            // setPackage limits the intent to the store app, so resolveActivity returns null when
            // that store is not installed or cannot handle market URIs.
            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri).apply {
                setPackage(targetStorePackage)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // 检查商店是否已安装
            if (marketIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(marketIntent)
                promise.resolve(true)
                return
            } else {
                // 商店未安装，使用浏览器打开 Web URL
                val webIntent = Intent(Intent.ACTION_VIEW, webUrl.toUri()).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(webIntent)
                promise.resolve(true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开应用商店失败", e)
            promise.reject("APP_STORE_ERROR", "打开失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun openPlayStore(promise: Promise) {
        // Passing no arguments targets the current package in the Play Store.
        openAppStore(null, null, promise)
    }

    /**
     * 获取应用签名证书的 SHA-256 hash
     */
    @ReactMethod
    fun getCertificateHash(promise: Promise) {
        try {
            val activity = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
                return
            }

            val packageManager = activity.packageManager
            val packageName = activity.packageName
            
            // 获取包信息（包含签名）
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // GET_SIGNING_CERTIFICATES exists only from API 28, so older devices use the
                // deprecated GET_SIGNATURES flag.
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }

            // 获取签名证书
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // signingInfo can be null, so the safe call lets that case reach the empty-result
                // branch below.
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // Having no signatures resolves an empty string rather than rejecting.
            if (signatures == null || signatures.isEmpty()) {
                promise.resolve("")
                return
            }

            // 计算 SHA-256 hash
            val signatureBytes = signatures[0].toByteArray()
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(signatureBytes)
            
            // 转换为 Base64
            val hashBase64 = android.util.Base64.encodeToString(hashBytes, android.util.Base64.NO_WRAP)
            
            promise.resolve(hashBase64)
        } catch (e: Exception) {
            Log.e(TAG, "获取证书哈希失败", e)
            promise.reject("CERTIFICATE_HASH_ERROR", "获取失败: ${e.message}", e)
        }
    }


    /**
     * 在 IO 线程下载文件
     */
    suspend fun downloadFile(
        context: Context,
        urlString: String
    ) = withContext(Dispatchers.IO, DownloadFileBlock(this@AppUpdateModule, context, urlString))

    /**
     * 发送下载进度事件到 React Native
     */
    fun sendDownloadProgress(progress: Int) {
        // Any emit failure is logged and swallowed, so a progress update never throws into its
        // caller.
        try {
            val eventParams = Arguments.createMap().apply {
                putInt("progress", progress)
            }
            // The event payload is a map like {progress: 42}, sent as "onDownloadProgress". A JS
            // listener must subscribe to exactly that name to receive it.
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onDownloadProgress", eventParams)
        } catch (e: Exception) {
            Log.e(TAG, "发送下载进度事件失败", e)
        }
    }

    /**
     * 清理资源
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Cancelling the scope also cancels any child coroutine. After this, the scope can no
        // longer launch new downloads.
        downloadJob?.cancel()
        coroutineScope.cancel()
    }
}
