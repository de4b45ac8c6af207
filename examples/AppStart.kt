/*
 * Drives the app once with no assertions and prints each outcome. AppHarness launches the
 * activity, and every call passes a fresh JsPromise to one module method and blocks until it
 * settles. The SSE step runs against a local server that is closed afterwards. The run waits for
 * the completion event before printing every emitted event in order.
 */
package app.dradatro.released

import com.facebook.react.bridge.Arguments
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

/**
 * The app's start: Robolectric plays Android and launches MainActivity under MainApplication;
 * this class plays the JavaScript side, calling a few modules by name and printing what settles
 * and what is emitted. Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = AppHarness()
        println("Native modules: ${app.reactContext.nativeModuleNames.sorted()}")
        // A null bundle file means the host falls back to the bundle packaged in assets.
        println("JavaScript bundle: ${app.app.reactNativeHost.jsBundleFile ?: "built-in (assets)"}")

        // Prints the label and the settled promise, which reads as resolved with its value or
        // rejected with its code.
        fun call(what: String, method: (JsPromise) -> Unit) = println("$what -> ${app.call(method)}")
        call("BundleUpdateModule.getCurrentBundleVersion()") { app.module<BundleUpdateModule>("BundleUpdateModule").getCurrentBundleVersion(it) }
        call("AppUpdateModule.getChannel()") { app.module<AppUpdateModule>("AppUpdateModule").getChannel(it) }
        call("StatusBarModule.setStatusBarStyle(\"#1E88E5\", false)") { app.module<StatusBarModule>("StatusBarModule").setStatusBarStyle("#1E88E5", false, it) }
        call("PlatformModule.checkAppsInstalled([...])") {
            app.module<PlatformModule>("PlatformModule").checkAppsInstalled(Arguments.makeNativeArray(listOf("app.dradatro.released", "com.google.android.apps.maps")), it)
        }

        // The body holds two SSE blocks, each ended by a blank line; only the first names an event
        // type.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody("event: message\ndata: {\"chat_id\":\"c1\",\"text\":\"Hello\"}\n\ndata: {\"text\":\"world\"}\n\n"))
            // Port 0 lets the system pick a free port, and server.url then carries it.
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            call("SSEStreamManager.startSSE(...)") {
                app.module<com.jalvovan.SSEStreamManager>("SSEStreamManager").startSSE(server.url("/chat").toString(),
                    Arguments.createMap(), Arguments.makeNativeMap(mapOf("message" to "Hi")), "s1", Arguments.createMap(), it)
            }
            // Times out after ten seconds if no onSSEComplete event arrives.
            app.waitFor("onSSEComplete") { app.events("onSSEComplete").isNotEmpty() }
        }
        for (event in app.reactContext.emittedEvents) println("event: $event")
    }
}
