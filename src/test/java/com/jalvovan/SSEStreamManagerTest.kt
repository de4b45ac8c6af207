/*
 * Plays the JavaScript side of the SSE module. Each test serves a canned response from a local
 * mock server, starts a session and reads the module's emitted events, filtered by session id. A
 * start's promise only reports that the session began; data, completion and errors arrive later as
 * events, so each check first waits for one of them. The tests cover the request sent, how the
 * stream is split into blocks, batching under frequency control, HTTP errors and stopping
 * mid-stream.
 */
package com.jalvovan

import app.dradatro.released.AppHarness
import app.dradatro.released.JsPromise
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SSEStreamManagerTest {
    private val app = AppHarness()
    private val module = app.module<SSEStreamManager>("SSEStreamManager")

    private fun stream(body: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body)

    /**
     * Settles the promise at once and requires status started. The Authorization header and the
     * message and history body are fixed, so tests can read them back from the recorded request.
     */
    private fun start(url: String, session: String, frequencyControl: Map<String, Any> = emptyMap()) {
        val promise = JsPromise()
        module.startSSE(url, Arguments.makeNativeMap(mapOf("Authorization" to "Bearer t1")),
            Arguments.makeNativeMap(mapOf("message" to "Hi", "history" to listOf(mapOf("role" to "user")))),
            session, Arguments.makeNativeMap(frequencyControl), promise)
        assertEquals("started", (app.settle(promise).value as ReadableMap).getString("status"))
    }

    /**
     * Keeps only events whose sessionId matches, so events from another start in the same test are
     * not counted.
     */
    private fun events(name: String, session: String) = app.events(name).map { it as ReadableMap }.filter { it.getString("sessionId") == session }

    /** Each onSSEData batch as a list of its parsed blocks. */
    private fun batches(session: String) = events("onSSEData", session).map {
        // toHashMap turns the nested bridge maps and arrays into plain Kotlin values, so each
        // batch compares directly with lists of maps.
        it.getMap("data")!!.toHashMap()["parsedBlocks"] as List<*>
    }

    /**
     * Four blocks: a delta event whose data spans two data lines, joined by a newline; a block
     * that is not JSON; and two plain ones. The tests expect the non-JSON block to be left out and
     * the two plain blocks to get the default type message.
     */
    private val threeEvents = "event: delta\ndata: {\"chat_id\":\"c1\",\ndata: \"text\":\"Hel\"}\n\n" +
        "data: [DONE-ish, not json]\n\ndata: {\"text\":\"lo\"}\n\ndata: {\"text\":\"!\"}\n\n"

    @Test
    fun startSsePostsTheBodyAndTurnsTheStreamIntoEvents() {
        val server = app.server(stream(threeEvents))
        start(server.url("/chat").toString(), "s1")
        // Completion is awaited before anything is checked, so every batch of the stream has been
        // emitted by then.
        app.waitFor("onSSEComplete") { events("onSSEComplete", "s1").isNotEmpty() }

        // takeRequest returns the one request the module sent, so its method, headers and JSON
        // body can be checked.
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("Bearer t1", request.getHeader("Authorization"))
        assertEquals("text/event-stream", request.getHeader("Accept"))
        val sent = JSONObject(request.body.readUtf8())
        assertEquals("Hi", sent.getString("message"))
        assertEquals("user", sent.getJSONArray("history").getJSONObject(0).getString("role"))
        // Without frequency control each block is a batch of one. Only the first block carries
        // chatId, lifted from the chat_id in its JSON.
        assertEquals(listOf(
            listOf(mapOf("eventType" to "delta", "dataJson" to "{\"chat_id\":\"c1\",\n\"text\":\"Hel\"}", "chatId" to "c1")),
            listOf(mapOf("eventType" to "message", "dataJson" to "{\"text\":\"lo\"}")),
            listOf(mapOf("eventType" to "message", "dataJson" to "{\"text\":\"!\"}"))), batches("s1"))
    }

    @Test
    fun frequencyControlBatchesBlocksWithinOneInterval() {
        val server = app.server(stream(threeEvents))
        // A 1000 ms interval is longer than this short stream takes, so the three blocks that
        // remain are expected to arrive as a single batch of Hel, lo and !.
        start(server.url("/chat").toString(), "s2", mapOf("enabled" to true, "interval" to 1000.0))
        app.waitFor("onSSEComplete") { events("onSSEComplete", "s2").isNotEmpty() }
        assertEquals(listOf(listOf("Hel", "lo", "!")), batches("s2").map { batch ->
            batch.map { JSONObject((it as Map<*, *>)["dataJson"] as String).getString("text") }
        })
    }

    @Test
    fun httpErrorsGiveOnSseErrorAndAuthErrors() {
        // The mock server answers in order: the first start gets 500 and the second gets 401.
        val server = app.server(MockResponse().setResponseCode(500), MockResponse().setResponseCode(401))
        start(server.url("/chat").toString(), "e1")
        app.waitFor("onSSEError") { events("onSSEError", "e1").isNotEmpty() }
        assertEquals(500, events("onSSEError", "e1").single().getInt("statusCode"))
        // A 500 must give only onSSEError, with no AuthError.
        assertEquals(emptyList<Any>(), app.events("AuthError"))

        start(server.url("/chat").toString(), "e2")
        // Waits on AuthError, because a 401 must raise it, tagged native-sse, as well as
        // onSSEError.
        app.waitFor("AuthError") { app.events("AuthError").isNotEmpty() }
        assertEquals(401, events("onSSEError", "e2").single().getInt("statusCode"))
        val authError = app.events("AuthError").single() as ReadableMap
        assertEquals(401, authError.getInt("statusCode"))
        assertEquals("native-sse", authError.getString("source"))
    }

    @Test
    fun stopSseEndsTheStreamWithoutFurtherEvents() {
        // Each block is 15 bytes, so 315 bytes in all. At 16 bytes per 200 ms they take about four
        // seconds to arrive, which lets stopSSE land mid-stream.
        val body = "data: {\"n\":1}\n\n" + "data: {\"n\":2}\n\n".repeat(20)
        val server = app.server(stream(body).throttleBody(16, 200, TimeUnit.MILLISECONDS))
        start(server.url("/chat").toString(), "s3")
        app.waitFor("the first block") { batches("s3").isNotEmpty() }
        module.stopSSE("s3")
        // Counts every emitted event, not just this session's. It then waits 800 ms, so any later
        // data or completion event would raise the count.
        val seen = app.reactContext.emittedEvents.size
        val until = System.currentTimeMillis() + 800
        app.waitFor("800 ms") { System.currentTimeMillis() > until }
        assertEquals(seen, app.reactContext.emittedEvents.size)
        assertFalse(events("onSSEComplete", "s3").isNotEmpty())
    }
}
