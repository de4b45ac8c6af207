/*
 * Runs the TTS module end to end against a mock server. A Robolectric AudioTrack listener copies
 * every byte written for playback into played, and events are matched by messageId. The tests
 * cover mono playback, stereo downmix, a 401, refusing a second start during playback, stopping
 * mid-stream, starting right after a stop, and a segment that cannot play. The hook hold lets a
 * test block the playback thread inside its first write.
 */
package com.jalvovan

import android.os.Looper
import app.dradatro.released.AppHarness
import app.dradatro.released.JsPromise
import com.facebook.react.bridge.ReadableMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TTSStreamPlayerTest {
    private val app = AppHarness()
    private val module = app.module<TTSStreamPlayerModule>("TTSStreamPlayer")
    private val played = ByteArrayOutputStream()
    /**
     * Volatile because the playback thread reads it while the test thread sets it.
     */
    @Volatile private var hold: (() -> Unit)? = null
    /**
     * Runs on the thread that writes to the AudioTrack. hold runs before the bytes are recorded,
     * so a blocked write is not yet in played.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> hold?.invoke(); played.write(data) }

    /**
     * The listener list is static on ShadowAudioTrack, so each test removes its own listener
     * afterwards; otherwise later tests would also record into this one.
     */
    init {
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun removeListener() = ShadowAudioTrack.removeAudioDataListener(listener)

    /**
     * Writes each sample as a little-endian 16-bit value, two bytes per sample; for example,
     * pcm(1000) gives the bytes E8 03.
     */
    private fun pcm(vararg samples: Int): ByteArray =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

    /**
     * Returns the promise without settling it, so a test can settle it later or leave it pending.
     * The token t1 must come back as a Bearer header.
     */
    private fun start(url: String, id: String, channels: Int = 1, sampleRate: Int = 16000) = JsPromise().also {
        module.startTTS("Hello", "t1", "en", url, id, "speech", sampleRate, channels, it)
    }

    private fun events(name: String) = app.events(name).map { (it as ReadableMap).getString("messageId") }

    @Test
    fun startTtsPlaysTheStreamAndMixesStereoDown() {
        // At 16 kHz, 1600 mono samples are 0.1 s of audio, or 3200 bytes.
        val mono = pcm(*IntArray(1600) { 1000 })
        // 1600 stereo frames that alternate 1000 and 3000. Averaging each pair gives 2000, which
        // is why the expected output is 1600 mono samples of 2000.
        val stereo = pcm(*IntArray(3200) { if (it % 2 == 0) 1000 else 3000 })
        val server = app.server(MockResponse().setBody(Buffer().write(mono)), MockResponse().setBody(Buffer().write(stereo)))
        assertEquals(true, app.settle(start(server.url("/tts").toString(), "m1")).value)
        app.waitFor("onTTSComplete") { events("onTTSComplete") == listOf("m1") }
        // So far only the first response has been used, and mono audio must pass through byte for
        // byte.
        assertArrayEquals(mono, played.toByteArray())

        val request = server.takeRequest()
        assertEquals("Bearer t1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        // The JSON body must carry the text, language, type, sample rate and channel count given
        // to startTTS, with the last two as numbers.
        assertEquals(listOf("Hello", "en", "speech", 16000, 1),
            listOf("input", "language", "type", "sample_rate", "channels").map(body::get))

        played.reset()
        assertEquals(true, app.settle(start(server.url("/tts").toString(), "m2", channels = 2)).value)
        app.waitFor("onTTSComplete") { events("onTTSComplete") == listOf("m1", "m2") }
        assertArrayEquals(pcm(*IntArray(1600) { 2000 }), played.toByteArray())
        assertEquals(listOf("m1", "m2"), events("onTTSStart"))
    }

    @Test
    fun unauthorizedGivesErrorsAndARejectedPromise() {
        val stereo = MockResponse().setBody(Buffer().write(pcm(*IntArray(3200) { 100 })))
        val server = app.server(MockResponse().setResponseCode(401), stereo)
        // The 401 must reject the start with DOWNLOAD_ERROR, raise onTTSError and raise an
        // AuthError tagged native-tts.
        assertEquals("DOWNLOAD_ERROR", app.settle(start(server.url("/tts").toString(), "a1")).code)
        assertEquals(true, app.settle(start(server.url("/tts").toString(), "a2", channels = 2)).value)
        app.waitFor("onTTSError") { events("onTTSError").isNotEmpty() }
        // Only a1 may report an error; a2 plays the stereo body normally.
        assertEquals(listOf("a1"), events("onTTSError"))
        val authError = app.events("AuthError").single() as ReadableMap
        assertEquals(401, authError.getInt("statusCode"))
        assertEquals("native-tts", authError.getString("source"))
    }

    @Test
    fun aSecondStartIsRefusedWhilePlayingAndStopTtsEndsPlayback() {
        // 2.5 s of audio: a 2 s segment, then a 0.5 s one that stopTTS keeps from playing.
        val speech = pcm(*IntArray(40000) { 500 })
        val server = app.server(MockResponse().setBody(Buffer().write(speech)))
        val first = start(server.url("/tts").toString(), "p1")
        // Waiting for the first written bytes ensures p1 is playing when p2 tries to start.
        app.waitFor("the first segment") { played.size() > 0 }
        assertEquals("ALREADY_PLAYING", app.settle(start(server.url("/tts").toString(), "p2")).code)
        module.stopTTS()
        val stoppedAt = System.currentTimeMillis()
        app.waitFor("playback to end") { events("onTTSComplete").isNotEmpty() }
        // Completion must follow stopTTS within 1.5 s, well before the 2.5 s of audio would have
        // ended.
        assertTrue(System.currentTimeMillis() - stoppedAt < 1500)
        // 2 s at 16 kHz is 32000 samples, or 64000 bytes, so exactly the first segment was written
        // and the 0.5 s remainder was not.
        assertEquals(64000, played.size())
        // A stopped session still resolves its promise with true.
        assertEquals(true, app.settle(first).value)
    }

    @Test
    fun aStartRightAfterStopTtsPlaysItsOwnStream() {
        val speech = MockResponse().setBody(Buffer().write(pcm(*IntArray(40000) { 700 })))
        val server = app.server(speech, speech)
        // The first session's playback thread is held in its first write until the second has begun.
        val writing = Semaphore(0)
        val proceed = Semaphore(0)
        var firstThread: Thread? = null
        // Runs only once, on the first session's playback thread: it clears itself, records the
        // thread, signals that the write has begun, then blocks until proceed is released.
        hold = { hold = null; firstThread = Thread.currentThread(); writing.release(); proceed.acquireUninterruptibly() }
        start(server.url("/tts").toString(), "s1")
        writing.acquire()
        module.stopTTS()
        // stopTTS and the second start both happen while the first thread is still blocked
        // mid-write.
        val second = start(server.url("/tts").toString(), "s2")
        proceed.release()
        firstThread!!.join()
        // After the first thread has finished, the main looper is drained, so anything posted
        // there runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        app.waitFor("onTTSComplete") { events("onTTSComplete") == listOf("s2") }
        // The first session's 2 s segment, then all 2.5 s of the second.
        assertEquals(64000 + 80000, played.size())
        // The stopped first session must not report its stop as an error.
        assertEquals(emptyList<String>(), events("onTTSError"))
        assertEquals(true, app.settle(second).value)
    }

    @Test
    fun aSegmentThatCannotPlayGivesAnErrorAndSettlesThePromise() {
        // AudioTrack takes no rate this low; the stream goes on after the first 1 s segment.
        val speech = MockResponse().setBody(Buffer().write(pcm(*IntArray(6000)))).throttleBody(4000, 1, TimeUnit.SECONDS)
        val promise = start(app.server(speech).url("/tts").toString(), "e1", sampleRate = 1000)
        app.waitFor("onTTSError") { events("onTTSError").isNotEmpty() }
        assertEquals("e1", events("onTTSError").first())
        // Although the failure happens in playback, the promise is expected to reject with
        // DOWNLOAD_ERROR.
        assertEquals("DOWNLOAD_ERROR", app.settle(promise).code)
    }
}
