/*
 * A test helper that owns one launched activity and its React context for the whole test. Modules
 * come from that context. The call, settle and waitFor methods turn asynchronous module work into
 * blocking steps by pumping the main looper until a JsPromise settles or an event appears.
 */
package app.dradatro.released

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration

/**
 * Starts the app as Android does (MainActivity, under the manifest's MainApplication) and plays
 * the JavaScript side: takes modules from the React Native host by name, settles promises and
 * reads the emitted events.
 */
class AppHarness {
    /**
     * setup drives the activity through create, start and resume before any module is fetched.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val app = activity.application as MainApplication
    val reactContext: ReactApplicationContext = app.reactNativeHost.reactApplicationContext

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = reactContext.getNativeModule(name) as T

    fun events(name: String): List<Any?> = reactContext.emittedEvents.filter { it.name == name }.map { it.data }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            // The main looper's clock is paused in tests. Each round advances it 10 ms and runs
            // the tasks that are due, while the sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A server on 127.0.0.1 that gives these replies in turn. */
    fun server(vararg replies: MockResponse) = MockWebServer().apply {
        replies.forEach(::enqueue)
        // Port 0 picks a free port, and url() then includes it.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun settle(promise: JsPromise): JsPromise = promise.also { p -> waitFor("the promise") { p.settled } }

    /** Calls a method as JavaScript does, with a new promise, and waits for it to settle. */
    fun call(method: (JsPromise) -> Unit): JsPromise = settle(JsPromise().also(method))
}

/** A JavaScript promise as a method receives it. */
class JsPromise : Promise {
    /**
     * Volatile because module threads settle the promise while the test thread polls it. Value and
     * code are written before this flag, so they are visible once the test reads true.
     */
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) = settle(value, null)
    /**
     * A rejection keeps the message as its value, and the throwable is dropped.
     */
    override fun reject(code: String?, message: String?) = settle(message, code)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(message, code)

    private fun settle(value: Any?, code: String?) {
        // Settling twice throws IllegalStateException, which exposes a method that resolves and
        // rejects the same promise.
        check(!settled) { "settled twice" }
        this.value = value
        this.code = code
        settled = true
    }

    override fun toString() = if (code == null) "resolved $value" else "rejected $code: $value"
}
