/*
 * Bridges React Native to server-sent event streams: startSSE creates an SSEConnection per session
 * id, which POSTs a JSON body with OkHttp and reads the response line by line on OkHttp's callback
 * thread. A blank line closes an event block. The data lines of each block are parsed as one JSON
 * object and sent to JavaScript as onSSEData, either at once or batched by the throttle in
 * scheduleBatchSend. A stream ends with onSSEComplete or onSSEError, and either event also drops
 * the session from activeConnections; stopSSE and host destroy cancel connections without any
 * event. All events are emitted on the main looper through mainHandler.
 */
package com.jalvovan

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * SSE流管理器 - 使用原生OkHttp处理SSE流
 */
class SSEStreamManager(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    
    /**
     * Every event emission, and every removal from activeConnections after an event, runs through
     * this main-looper handler, so JavaScript receives events in the order they were posted from
     * the network thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the session id passed to startSSE; starting again with the same id replaces the map
     * entry.
     */
    private val activeConnections = ConcurrentHashMap<String, SSEConnection>()
    
    /**
     * Built on first use and shared by all connections. The 300 s read timeout limits the silence
     * between bytes of a stream, not its total length; a longer gap fails the read and is reported
     * as onSSEError.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    
    /**
     * Registering is what makes onHostDestroy run for this module.
     */
    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        return "SSEStreamManager"
    }

    override fun onHostResume() {
        // No action needed on resume
    }

    override fun onHostPause() {
        // No action needed on pause
    }

    override fun onHostDestroy() {
        // Clean up all active connections on destroy
        for (connection in activeConnections.values) {
            // stop() sets the stopped flag before cancelling, so the cancelled reads end without
            // an onSSEError or onSSEComplete event.
            connection.stop()
        }
        activeConnections.clear()
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN built in Event Emitter Calls.
    }

    
    /**
     * 发送SSE完成事件
     */
    fun sendComplete(sessionId: String, data: WritableMap) {
        val params = Arguments.createMap().apply {
            putString("sessionId", sessionId)
            putMap("data", data)
        }
        // The session is removed after the emit and on the main thread, so it stays listed until
        // JavaScript has been told it completed.
        mainHandler.post {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onSSEComplete", params)
            activeConnections.remove(sessionId)
        }
    }
    
    /**
     * 发送SSE数据
     */
    fun sendData(sessionId: String, data: WritableMap) {
        val params = Arguments.createMap().apply {
            putString("sessionId", sessionId)
            putMap("data", data)
        }
        // Unlike completion and error, a data event leaves the session in activeConnections.
        mainHandler.post {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onSSEData", params)
        }
    }
    
    /**
     * 发送SSE错误
     */
    fun sendError(sessionId: String, error: String, statusCode: Int? = null) {
        val params = Arguments.createMap().apply {
            putString("sessionId", sessionId)
            putString("error", error)
            // statusCode is present only for HTTP status failures; network and stream errors carry
            // only the message.
            statusCode?.let { putInt("statusCode", it) }
        }
        mainHandler.post {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onSSEError", params)
            activeConnections.remove(sessionId)
        }
    }
    
    @ReactMethod
    fun startSSE(
        url: String,
        headers: ReadableMap,
        body: ReadableMap,
        sessionId: String,
        frequencyControl: ReadableMap,
        promise: Promise
    ) {
        try {
            // Header values are stringified, so a JavaScript number such as 1 arrives as a double
            // and is sent as "1.0".
            val headerMap = headers.toHashMap().mapValues { it.value.toString() }
            val bodyMap = body.toHashMap()
            val config = FrequencyControlConfig(frequencyControl)
            
            val connection = SSEConnection(
                url = url,
                headers = headerMap,
                body = bodyMap,
                sessionId = sessionId,
                frequencyControl = config,
                eventEmitter = this
            )
            
            // The connection is registered before start(), so a stopSSE that arrives right after
            // can find it.
            activeConnections[sessionId] = connection
            connection.start()
            
            val resultMap = Arguments.createMap().apply {
                putString("status", "started")
            }
            // Resolving means the request was enqueued, not that the server answered. Failures
            // inside start() arrive later as onSSEError; only exceptions raised before it, such as
            // while reading the maps or building the config, reject here.
            promise.resolve(resultMap)
        } catch (e: Exception) {
            promise.reject("START_ERROR", "启动失败: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun stopSSE(sessionId: String) {
        // Unknown ids are ignored, and stopping sends no event to JavaScript.
        activeConnections[sessionId]?.stop()
        activeConnections.remove(sessionId)
    }
    
    /**
     * SSE连接对象
     */
    inner class SSEConnection(
        private val url: String,
        private val headers: Map<String, String>,
        private val body: Map<String, Any>,
        private val sessionId: String,
        private val frequencyControl: FrequencyControlConfig,
        private val eventEmitter: SSEStreamManager
    ) {
        /**
         * Kept so stop() can cancel the request, which makes a blocked read throw.
         */
        private var call: Call? = null
        /**
         * Set by stop() from the JS side and read by the network callbacks; once it is true, the
         * callbacks send no further events.
         */
        private var isStopped = false
        /**
         * Holds the raw lines of the block being read, each followed by a newline, until a blank
         * line ends the block.
         */
        private var sseBuffer = StringBuilder()
        // 节流相关
        private var pendingParsedData: List<WritableMap>? = null
        /**
         * Because this starts at construction time, a first block that arrives within one interval
         * of start is delayed rather than sent at once.
         */
        private var lastSendTime: Long = System.currentTimeMillis()
        /**
         * The one delayed send that is waiting, if any; it is replaced whenever more data arrives
         * before it runs.
         */
        private var sendRunnable: Runnable? = null
        private val throttleHandler = Handler(Looper.getMainLooper())

        /**
         * 解析SSE块
         */
        private fun parseSSEBlock(block: String): WritableMap? {
            // Worked example: the lines event: delta and data: {"chat_id":"7"} give eventType
            // "delta", dataJson {"chat_id":"7"} and chatId "7". With no event line, eventType is
            // "message". Other lines, such as id: lines or comment lines, are skipped.
            val dataLines = mutableListOf<String>()
            var eventType = ""
            
            val lines = block.split("\n")
            for (line in lines) {
                val trimmedLine = line.trim()
                when {
                    trimmedLine.startsWith("event:") -> {
                        eventType = trimmedLine.substring(6).trim()
                    }
                    trimmedLine.startsWith("data:") -> {
                        // Data lines with nothing after the prefix are dropped, and several data
                        // lines are joined with newlines into one JSON text.
                        val data = trimmedLine.substring(5).trim()
                        if (data.isNotEmpty()) {
                            dataLines.add(data)
                        }
                    }
                }
            }
            
            val jsonString = dataLines.joinToString("\n")
            // A block without data returns null and sends nothing.
            if (jsonString.isEmpty()) return null
            
            return try {
                // The object is built to check the text and to read chat_id; the text itself goes
                // on as dataJson, so JavaScript parses it again. Text that is not one JSON object,
                // such as an array or a plain word, is logged and the block is dropped.
                val jsonObject = org.json.JSONObject(jsonString)
                
                val keyValueStrings = Arguments.createMap()
                keyValueStrings.putString("eventType", eventType.ifEmpty { "message" })
                keyValueStrings.putString("dataJson", jsonString)
                
                // chat_id is optional; a failure here keeps the parsed block
                try {
                    if (jsonObject.has("chat_id")) {
                        keyValueStrings.putString("chatId", jsonObject.getString("chat_id"))
                    }
                } catch (e: Exception) {
                }
                
                keyValueStrings
            } catch (e: Exception) {
                Log.e("SSEStreamManager", "JSON解析失败: ${e.message}", e)
                null
            }
        }
        
        /**
         * 节流批量发送
         */
        @Synchronized
        private fun scheduleBatchSend(newData: List<WritableMap>) {
            // Worked example with an interval of 100 ms and the last send at 1000: a block at 1030
            // is held and a send is posted for 70 ms later. A block at 1050 joins it, and the send
            // is re-posted for 50 ms, so both go out together at about 1100 in one onSSEData
            // event.
            val now = System.currentTimeMillis()
            val timeSinceLastSend = now - lastSendTime
            
            // Held blocks are sent before the new ones so order is kept, and each of the two calls
            // produces its own event.
            if (timeSinceLastSend >= frequencyControl.interval) {
                // 间隔足够，先发送待处理的旧数据（如果有）
                pendingParsedData?.let { oldData ->
                    sendParsedDataImmediately(oldData)
                }
                // 然后发送新数据
                pendingParsedData = null
                sendParsedDataImmediately(newData)
            } else {
                // 间隔不够，合并数据并延迟发送
                val waitTime = frequencyControl.interval - timeSinceLastSend
                
                // 合并新旧数据
                val combinedData = mutableListOf<WritableMap>()
                pendingParsedData?.let { combinedData.addAll(it) }
                combinedData.addAll(newData)
                pendingParsedData = combinedData
                
                // 取消之前的延迟发送任务
                sendRunnable?.let { throttleHandler.removeCallbacks(it) }
                
                // The runnable takes the same lock as this method, as it runs on the main thread.
                sendRunnable = Runnable {
                    // Pending is read and cleared under the lock, so a block added meanwhile
                    // either goes out in this send or starts a new wait.
                    synchronized(this@SSEConnection) {
                        val dataToSend = pendingParsedData
                        pendingParsedData = null
                        dataToSend?.let {
                            sendParsedDataImmediately(it)
                        }
                    }
                }
                
                // waitTime is always positive here, because this branch runs only when less than
                // one interval has passed.
                throttleHandler.postDelayed(sendRunnable!!, waitTime)
            }
        }
        
        /**
         * Sends the blocks still pending and cancels the delayed send, so the same blocks are not
         * sent twice. It takes the same lock as the delayed send, which may be due at this moment.
         */
        @Synchronized
        private fun flushPending() {
            // Called on stream end and on failure before the final event, so held blocks reach
            // JavaScript ahead of onSSEComplete or onSSEError.
            pendingParsedData?.let { data ->
                sendParsedDataImmediately(data)
            }
            pendingParsedData = null
            
            // 清理待发送的任务
            sendRunnable?.let { throttleHandler.removeCallbacks(it) }
            sendRunnable = null
        }
        
        /**
         * 立即发送数据
         */
        @Synchronized
        private fun sendParsedDataImmediately(parsedBlocks: List<WritableMap>) {
            // Every send resets the throttle clock, including sends made while throttling is off.
            lastSendTime = System.currentTimeMillis()
            
            try {
                // Each call becomes one onSSEData event whose data holds parsedBlocks, an array of
                // block maps, together with raw set to false.
                val dataMap = Arguments.createMap()
                
                // 添加解析后的块数组
                val blocksArray: WritableArray = Arguments.createArray()
                for (block in parsedBlocks) {
                    // Each block is copied field by field into a new map, so the maps kept in the
                    // pending list are not handed to the emitter. Numbers are copied as doubles,
                    // and nested maps and arrays are passed along as they are.
                    val blockMap = Arguments.createMap()
                    // 复制所有字段到新的WritableMap
                    block.let { sourceMap: ReadableMap ->
                        val iterator = sourceMap.keySetIterator()
                        while (iterator.hasNextKey()) {
                            val key = iterator.nextKey()
                            when (sourceMap.getType(key)) {
                                ReadableType.Null -> blockMap.putNull(key)
                                ReadableType.Boolean -> blockMap.putBoolean(key, sourceMap.getBoolean(key))
                                ReadableType.Number -> blockMap.putDouble(key, sourceMap.getDouble(key))
                                ReadableType.String -> blockMap.putString(key, sourceMap.getString(key))
                                ReadableType.Map -> blockMap.putMap(key, sourceMap.getMap(key))
                                ReadableType.Array -> blockMap.putArray(key, sourceMap.getArray(key))
                            }
                        }
                    }
                    blocksArray.pushMap(blockMap)
                }
                dataMap.putArray("parsedBlocks", blocksArray)
                dataMap.putBoolean("raw", false)
                
                eventEmitter.sendData(sessionId, dataMap)
            } catch (e: Exception) {
                // A failure here is only logged; those blocks are lost and the stream goes on.
                Log.e("SSEStreamManager", "发送数据时发生异常: ${e.message}", e)
            }
        }
        
        fun start() {
            try {
                // Nested maps and lists from the bridge become nested JSON in the request body.
                val jsonBody = org.json.JSONObject(body).toString()
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                
                // The fixed Accept and Content-Type are added first. Because addHeader appends, a
                // caller header with the same name is sent as a second value instead of replacing
                // them.
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("Content-Type", "application/json")
                
                // 添加所有请求头
                headers.forEach { (key, value) ->
                    request.addHeader(key, value)
                }
                
                val httpRequest: Request = request.build()
                call = okHttpClient.newCall(httpRequest)
                
                // enqueue returns at once; the callbacks below run on an OkHttp worker thread, and
                // that is where the blocking reads and the parsing happen.
                call?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // A failure that follows a stop() produces no event.
                        if (isStopped) return
                        
                        // 发送所有待处理的数据
                        flushPending()
                        
                        // 发送错误事件
                        eventEmitter.sendError(sessionId, e.message ?: "连接失败")
                    }
                    
                    override fun onResponse(call: Call, response: Response) {
                        if (isStopped) {
                            response.close()
                            return
                        }
                        
                        // An auth failure produces two events: first onSSEError with the status
                        // code, which removes the session, then a separate AuthError. Both are
                        // posted to the main thread in that order.
                        if (response.code == 401 || response.code == 403) {
                            // 发送认证错误事件
                            eventEmitter.sendError(sessionId, "Authentication failed", response.code)
                            
                            // 发送AuthError
                            val authErrorData = Arguments.createMap().apply {
                                putInt("statusCode", response.code)
                                putString("source", "native-sse")
                                putString("errorMessage", "Authentication failed")
                                putString("sessionId", sessionId)
                            }
                            mainHandler.post {
                                reactApplicationContext
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                    .emit("AuthError", authErrorData)
                            }
                            response.close()
                            return
                        }
                        
                        // Any other non-2xx status is reported as HTTP followed by the code, with
                        // the code also given as statusCode.
                        if (!response.isSuccessful) {
                            eventEmitter.sendError(sessionId, "HTTP ${response.code}", response.code)
                            response.close()
                            return
                        }
                        
                        // 处理流式响应
                        response.body?.let { responseBody ->
                            try {
                                val reader = BufferedReader(InputStreamReader(responseBody.byteStream(), Charsets.UTF_8))
                                var line: String?
                                
                                while (reader.readLine().also { line = it } != null && !isStopped) {
                                    // readLine strips the line break, and a line holding only
                                    // whitespace counts as blank and ends the block. The stop flag
                                    // is checked only after a line is read, so a cancelled stream
                                    // usually ends with the read throwing.
                                    val trimmedLine = line?.trim() ?: ""
                                    
                                    if (trimmedLine.isEmpty()) {
                                        // 空行表示事件结束
                                        if (sseBuffer.isNotEmpty()) {
                                            val eventBlock = sseBuffer.toString().trim()
                                            sseBuffer.clear()
                                            
                                            if (eventBlock.isNotEmpty()) {
                                                parseSSEBlock(eventBlock)?.let { parsed ->
                                                    val dataArray: List<WritableMap> = listOf(parsed)
                                                    
                                                    // With frequency control off, every block becomes
                                                    // its own onSSEData event.
                                                    if (frequencyControl.enabled) {
                                                        scheduleBatchSend(dataArray)
                                                    } else {
                                                        sendParsedDataImmediately(dataArray)
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // 将行添加到缓冲区
                                        sseBuffer.append(line).append("\n")
                                    }
                                }
                                
                                // 流结束，处理剩余缓冲区
                                if (sseBuffer.isNotEmpty()) {
                                    // A last block that is not followed by a blank line is still
                                    // sent.
                                    val eventBlock = sseBuffer.toString().trim()
                                    if (eventBlock.isNotEmpty()) {
                                        parseSSEBlock(eventBlock)?.let { parsed ->
                                            val dataArray: List<WritableMap> = listOf(parsed)
                                            if (frequencyControl.enabled) {
                                                scheduleBatchSend(dataArray)
                                            } else {
                                                sendParsedDataImmediately(dataArray)
                                            }
                                        }
                                    }
                                }
                                
                                // 发送剩余数据
                                flushPending()
                                
                                // 发送完成事件
                                val completeData = Arguments.createMap()
                                // onSSEComplete carries an empty data map.
                                eventEmitter.sendComplete(sessionId, completeData)
                                
                            } catch (e: Exception) {
                                // stop() cancels the call, so the read fails; that is no error.
                                if (isStopped) return
                                // 发送剩余数据
                                flushPending()
                                
                                // Only failures that happen while the stream is running get here,
                                // since a stopped connection returned just above.
                                Log.e("SSEStreamManager", "流处理错误", e)
                                eventEmitter.sendError(sessionId, e.message ?: "流处理错误")
                            }
                        }
                    }
                })
                
            } catch (e: Exception) {
                // Errors raised before the request is enqueued, such as a malformed URL or header,
                // are reported as onSSEError rather than thrown, so startSSE still resolves.
                eventEmitter.sendError(sessionId, e.message ?: "启动连接错误")
            }
        }
        
        fun stop() {
            // The flag is set before cancelling, so the callbacks triggered by the cancel see it
            // and stay silent.
            isStopped = true
            call?.cancel()
            
            // 清理节流相关的资源
            sendRunnable?.let { throttleHandler.removeCallbacks(it) }
            // Held blocks are dropped here rather than sent, unlike at stream end.
            pendingParsedData = null
            
            // A partly read block is discarded along with the rest of the stream.
            sseBuffer.clear()
        }
    }
}
