/*
 * Streams speech from an HTTP text-to-speech endpoint into a React Native app and plays it while
 * it is still arriving. startTTS starts two workers that share volatile flags and a bounded queue.
 * A coroutine on the IO dispatcher posts the text as JSON, cuts the raw PCM response into
 * fixed-size segments, downmixes stereo to mono and puts them on the queue. A dedicated thread
 * takes segments off and plays each through its own static AudioTrack. Progress reaches JavaScript
 * as device events, and the startTTS promise settles when the download ends or fails, not when
 * playback ends. cleanup resets everything, and startTTS refuses to begin while isPlaying is still
 * set.
 */
package com.jalvovan

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class TTSStreamPlayerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "TTSStreamPlayer"
        private const val MODULE_NAME = "TTSStreamPlayer"
        private const val SEGMENT_DURATION_SEC = 2
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, the thirty minutes playbackLoop waits for a first segment
         * before it reports an error.
         */
        private const val FIRST_SEGMENT_TIMEOUT_MS = 30 * 60 * 1000L
    }

    // 有界队列，最多缓存32段
    private val audioQueue = LinkedBlockingQueue<AudioSegment>(32)

    /**
     * These flags are written from the bridge, the download coroutine and the playback thread, and
     * both worker loops re-read them on every pass; volatile makes one thread's write visible to
     * the others.
     */
    @Volatile private var isPlaying = false
    @Volatile private var isDownloadComplete = false
    @Volatile private var hasError = false
    @Volatile private var playbackThread: Thread? = null
    private var currentMessageId: String? = null

    // ── 保存当前参数 ──
    private var currentSampleRate: Int = 16000
    private var currentChannels: Int = 1

    // 用于取消下载任务
    internal var currentCall: Call? = null
    /**
     * startTTS's catch compares this with the running coroutine's own Job; cleanup nulls it, so a
     * download cancelled by stopTTS no longer matches and cannot mark the next session as failed.
     */
    @Volatile private var downloadJob: Job? = null

    /**
     * A read timeout of 3600 s lets a slow stream go up to an hour between bytes before OkHttp
     * fails the read.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(3600L, TimeUnit.SECONDS)
        .readTimeout(3600L, TimeUnit.SECONDS)
        .build()

    /**
     * Lets the playback thread hand event emission to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * index counts segments from 0 in download order and appears only in playback error logs.
     */
    data class AudioSegment(val data: ByteArray, val index: Int)

    override fun getName(): String = MODULE_NAME

    /**
     * The flags drop first, so the download and playback loops fall out of their while conditions.
     * Cancelling the call makes a blocked execute or body read throw, and the interrupt wakes the
     * player's sleep or poll. Clearing the queue frees room for a download blocked in put, which
     * cancelling the coroutine alone would not wake.
     */
    internal fun cleanup() {
        isPlaying = false
        isDownloadComplete = false
        hasError = false

        // 取消当前的下载请求
        currentCall?.cancel()
        currentCall = null

        // 取消协程任务
        downloadJob?.cancel()
        downloadJob = null

        // 中断播放线程
        playbackThread?.interrupt()
        playbackThread = null

        audioQueue.clear()
    }

    /**
     * Bytes per segment, at 4 bytes per channel sample. For 16-bit PCM this is two seconds: 16000
     * Hz mono gives 64000 bytes, which plays for 2 s at 32000 bytes per second. Stereo gives
     * 128000 bytes, which stereoToMono halves back to 64000.
     */
    private fun calculateSegmentSize(sampleRate: Int, channels: Int): Int {
        val bitsPerSample = 32
        val bytesPerSample = bitsPerSample / 8
        return sampleRate * channels * bytesPerSample
    }

    /**
     * Reads little-endian 16-bit interleaved left/right pairs and averages each pair by integer
     * division, truncating toward zero: left 1000 and right -3 give 997 / 2 = 498. The output is
     * half the input length, and an odd trailing byte or an unpaired last sample is dropped.
     */
    private fun stereoToMono(stereoSamples: ByteArray): ByteArray {
        val stereoShorts = ShortArray(stereoSamples.size / 2)
        ByteBuffer.wrap(stereoSamples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(stereoShorts)
        val monoSamples = ShortArray(stereoShorts.size / 2)
        for (i in monoSamples.indices) {
            val left = stereoShorts[i * 2]
            val right = stereoShorts[i * 2 + 1]
            monoSamples[i] = ((left.toInt() + right.toInt()) / 2).toShort()
        }
        val resultBuffer = ByteBuffer.allocate(monoSamples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        resultBuffer.asShortBuffer().put(monoSamples)
        return resultBuffer.array()
    }

    /**
     * The promise resolves true once the whole stream has been queued. It rejects with
     * ALREADY_PLAYING or DOWNLOAD_ERROR.
     */
    @ReactMethod
    fun startTTS(
        text: String,
        token: String,
        language: String,
        apiUrl: String,
        messageId: String,
        type: String,
        sampleRate: Int,
        channels: Int,
        promise: Promise
    ) {
        if (isPlaying) {
            promise.reject("ALREADY_PLAYING", "已有播放任务")
            return
        }
        cleanup()
        currentMessageId = messageId
        isPlaying = true
        isDownloadComplete = false
        hasError = false
        audioQueue.clear()

        // ── 保存当前参数 ──
        currentSampleRate = sampleRate
        currentChannels = channels

        downloadJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                downloadAndBuffer(text, token, language, apiUrl, messageId, type, sampleRate, channels, promise)
            } catch (e: Exception) {
                // A download that stopTTS cancelled leaves the flags, events and cleanup to the
                // session that follows it, but still settles its own promise. Otherwise the promise
                // settles after cleanup, so the caller may start again at once.
                if (downloadJob == coroutineContext[Job]) hasError = true
                val errorMsg = "${e.javaClass.simpleName}: ${e.message ?: "未知错误"}"
                Log.e(TAG, "下载失败: $errorMsg")
                try {
                    // withContext throws at once in a cancelled coroutine, so after stopTTS this
                    // block is skipped and only the reject in finally runs.
                    withContext(Dispatchers.Main) {
                        sendEvent("onTTSError", mapOf("messageId" to messageId, "error" to errorMsg))
                        cleanup()
                    }
                } finally {
                    promise.reject("DOWNLOAD_ERROR", errorMsg)
                }
            }
        }

        // Kept in the field so cleanup can interrupt it and so playbackLoop can tell whether it
        // still owns the session.
        playbackThread = Thread { playbackLoop(messageId, sampleRate, channels) }.apply {
            name = "TTS-Playback"
            start()
        }
    }

    private suspend fun downloadAndBuffer(
        text: String, token: String, language: String, apiUrl: String,
        messageId: String, type: String, sampleRate: Int, channels: Int, promise: Promise
    ) {
        withContext(Dispatchers.IO) {
            val requestBody = JSONObject().apply {
                put("input", text)
                put("language", language)
                put("type", type)
                put("sample_rate", sampleRate)
                put("channels", channels)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url(apiUrl)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "audio/pcm")
                .post(requestBody)
                .build()

            // Stored before execute so cleanup on another thread can cancel the call while execute
            // or a body read blocks; the blocked call then throws IOException.
            currentCall = okHttpClient.newCall(request)
            val response = currentCall?.execute() ?: throw IOException("请求已取消")

            if (!response.isSuccessful) {
                response.close()
                // 401 and 403 also raise AuthError, carrying the status code and messageId,
                // separately from the generic onTTSError.
                if (response.code == 401 || response.code == 403) {
                    val errorMsg = if (response.code == 401) "认证失败，token已失效" else "权限不足"
                    withContext(Dispatchers.Main) {
                        // 发送 AuthError 事件
                        sendEvent("AuthError", mapOf(
                            "statusCode" to response.code,
                            "source" to "native-tts",
                            "errorMessage" to errorMsg,
                            "messageId" to messageId
                        ))
                    }
                    // Throwing hands control to the catch in startTTS. That catch sends onTTSError,
                    // rejects the promise and runs cleanup.
                    throw IOException("HTTP ${response.code}: $errorMsg")
                }
                throw IOException("HTTP ${response.code}")
            }

            val responseBody = response.body ?: throw IOException("无响应流")
            val inputStream = responseBody.byteStream()

            // downloadStream returns only after its last put, which waits on playback when the
            // queue is full. A stop that lands between reads ends its loop normally, so the
            // promise can still resolve true.
            try {
                downloadStream(inputStream, sampleRate, channels)
                promise.resolve(true)
            } finally {
                inputStream.close()
                response.close()
            }
        }
    }

    /**
     * Each read returns up to segmentSize bytes, which are appended to the previous leftover.
     * Every full segmentSize run is queued and the rest is carried forward. With segmentSize 64000
     * and two reads of 40000, the first queues nothing and keeps 40000. The second builds 80000,
     * queues one segment and keeps 16000.
     */
    internal fun downloadStream(inputStream: InputStream, sampleRate: Int, channels: Int) {
        val segmentSize = calculateSegmentSize(sampleRate, channels)
        val buffer = ByteArray(segmentSize)
        var leftover = ByteArray(0)
        var segmentIndex = 0

        while (isPlaying && !hasError) {
            val bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) break

            val chunk = buffer.copyOf(bytesRead)
            val combined = ByteArray(leftover.size + chunk.size)
            System.arraycopy(leftover, 0, combined, 0, leftover.size)
            System.arraycopy(chunk, 0, combined, leftover.size, chunk.size)

            var offset = 0
            while (combined.size - offset >= segmentSize && isPlaying && !hasError) {
                val segmentData = combined.copyOfRange(offset, offset + segmentSize)
                offset += segmentSize
                val finalData = if (channels == 2) stereoToMono(segmentData) else segmentData
                // put blocks while 32 segments wait, which holds the download to the pace of
                // playback.
                audioQueue.put(AudioSegment(finalData, segmentIndex++))
            }
            leftover = combined.copyOfRange(offset, combined.size)
        }

        // The tail shorter than a segment goes out as a last, shorter segment.
        if (leftover.isNotEmpty() && isPlaying && !hasError) {
            val finalData = if (channels == 2) stereoToMono(leftover) else leftover
            audioQueue.put(AudioSegment(finalData, segmentIndex))
        }

        // playbackLoop ends only once this is set and the queue is empty.
        isDownloadComplete = true
    }

    private fun playbackLoop(messageId: String, sampleRate: Int, channels: Int) {
        try {
            val startWaitTime = System.currentTimeMillis()

            // Checks every 50 ms until a first segment arrives, the download ends, an error occurs
            // or playback is stopped.
            while (audioQueue.isEmpty() && !isDownloadComplete && !hasError && isPlaying) {
                if (System.currentTimeMillis() - startWaitTime > FIRST_SEGMENT_TIMEOUT_MS) {
                    throw IOException("等待首段超时")
                }
                Thread.sleep(50)
            }

            // An empty download passes here with isDownloadComplete set, so onTTSStart and then
            // onTTSComplete are sent with no audio.
            if (!isPlaying || hasError) return

            mainHandler.post { sendTtsStartEvent(messageId) }

            while (isPlaying && !hasError) {
                val segment = audioQueue.poll(200, TimeUnit.MILLISECONDS)
                if (segment == null) {
                    // Ending needs both conditions, because a segment may still be put after the
                    // poll timed out.
                    if (isDownloadComplete && audioQueue.isEmpty()) break
                    continue
                }
                playSegmentWithStatic(segment.data, segment.index, sampleRate, channels)
            }

            // A failed download of this session sets hasError and sends its own onTTSError, so no
            // completion is posted.
            if (!hasError) {
                mainHandler.post { sendTtsCompleteEvent(messageId) }
            }
        } catch (e: InterruptedException) {
            // cleanup() interrupts the wait or the poll when playback is stopped; that is no error.
        } catch (e: Exception) {
            // Reached by the first-segment timeout or by a segment that failed to play.
            Log.e(TAG, "播放失败: ${e.message}")
            mainHandler.post { sendTtsErrorEvent(messageId, e) }
        } finally {
            // Runs on every exit path: normal end, error or stop. After stopTTS the module may
            // already belong to a new session's thread, which this cleanup must leave alone.
            if (playbackThread == Thread.currentThread()) cleanup()
        }
    }

    // ── 16位单声道，静态模式逐段播放 ──
    private fun playSegmentWithStatic(data: ByteArray, index: Int, sampleRate: Int, channels: Int) {
        // A new AudioTrack is built, filled, played and released for each segment, always as
        // 16-bit mono.
        var audioTrack: AudioTrack? = null
        try {
            // 强制只支持单声道输出
            val channelConfig = AudioFormat.CHANNEL_OUT_MONO  // 单声道常量
            // 强制16位编码
            val encoding = AudioFormat.ENCODING_PCM_16BIT

            val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
            // In static mode the whole segment must fit in the track buffer, so the buffer is at
            // least data.size.
            val bufferSize = maxOf(minBufferSize, data.size)

            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()

            // 静态模式下一次性写入全部数据
            audioTrack.write(data, 0, data.size)

            // 数据写入完成后再开始播放
            audioTrack.play()

            // 等待当前分段播放完成
            val durationMs = (data.size.toDouble() / (sampleRate * 2.0) * 1000).toLong()
            // Duration is bytes over two bytes per mono sample times the rate, for example 64000 /
            // (16000 × 2) × 1000 = 2000 ms. The sleep keeps the next segment from starting before
            // this one ends.
            Thread.sleep(durationMs)

        } catch (e: InterruptedException) {
            // 预期行为. The interrupt is kept so that playbackLoop stops as well.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            Log.e(TAG, "段$index 播放失败: ${e.javaClass.simpleName} - ${e.message ?: "未知错误"}", e)
            // hasError stops both loops. The rethrow reaches playbackLoop, which sends onTTSError.
            hasError = true
            throw e
        } finally {
            // 不调用 flush，直接 stop + release
            audioTrack?.let {
                try {
                    // stop runs only on a playing track, and release frees the native track for
                    // every segment.
                    if (it.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        it.stop()
                    }
                    it.release()
                } catch (e: Exception) {
                    // 忽略
                }
            }
        }
    }

    /**
     * Sends no event of its own; the workers see the dropped flags, the cancelled call or the
     * interrupt and exit.
     */
    @ReactMethod
    fun stopTTS() {
        cleanup()
    }

    /**
     * addListener and removeListeners are there for React Native's NativeEventEmitter, which calls
     * them; events are emitted whether or not listeners are registered.
     */
    @ReactMethod
    fun addListener(eventName: String?) {}

    @ReactMethod
    fun removeListeners(count: Int?) {}

    private fun sendTtsStartEvent(messageId: String) {
        sendEvent("onTTSStart", mapOf("messageId" to messageId))
    }

    private fun sendTtsCompleteEvent(messageId: String) {
        sendEvent("onTTSComplete", mapOf("messageId" to messageId))
    }

    private fun sendTtsErrorEvent(messageId: String, error: Exception) {
        sendEvent("onTTSError", mapOf(
            "messageId" to messageId,
            "error" to (error.message ?: "播放失败")
        ))
    }

    /**
     * Failures are logged and swallowed, so a caller such as the download error path still goes on
     * to cleanup and reject.
     */
    internal fun sendEvent(eventName: String, map: Map<String, Any>) {
        try {
            val params = Arguments.makeNativeMap(map)
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: ${e.message}")
        }
    }
}
