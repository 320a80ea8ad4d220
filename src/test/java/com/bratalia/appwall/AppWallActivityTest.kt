/*
 * Drives AppWallActivity under Robolectric against a local AppWallServer. The server's URL reaches
 * the activity through the appwall.url system property, which open sets before building the
 * activity. Responses arrive off the main thread, so waitFor and toasts poll while idling the main
 * looper. setUp installs Host on the application; tearDown stops the server, clears the property
 * and uninstalls Host, so no state carries into the next test.
 */
package com.bratalia.appwall

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.cytedex.voicerecorder.R
import com.sun.net.httpserver.HttpServer
import host.AppWallServer
import host.Host
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class AppWallActivityTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own freshly started
     * server.
     */
    private val server = AppWallServer().start()
    /**
     * The toast text expected for a failed request and for an empty or unreadable body.
     */
    private val busy = "服务繁忙 请稍后再试"

    @Before
    fun setUp() = Host.install(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("appwall.url")
        Host.uninstall()
    }

    private fun open(url: String): AppWallActivity {
        System.setProperty("appwall.url", url)
        return Robolectric.buildActivity(AppWallActivity::class.java).setup().get()
    }

    /** Runs the main looper until cond holds; the request answers on OkHttp's thread. */
    private fun waitFor(cond: () -> Boolean) {
        // 600 rounds with 50 ms sleeps allow about 30 s. Idling before each check runs the
        // callbacks that the request thread has posted.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Matching the total count as well as the text keeps an earlier toast with the same text from
     * satisfying the wait.
     */
    private fun toasts(n: Int, text: String) = waitFor { ShadowToast.shownToastCount() == n && ShadowToast.getTextOfLatestToast() == text }

    /** Job 14: status 1 loads the page; a store link goes out as ACTION_VIEW, a web link stays; back steps back, then finishes. */
    @Test
    fun showsThePageHandsOutStoreLinksAndBackFinishes() {
        val activity = open(server.url)
        val web = activity.findViewById<WebView>(R.id.app_wall_x5)
        waitFor { shadowOf(web).lastLoadedUrl != null }
        // The page request reuses the getinfo base, with getinfo? replaced by page? and bname
        // added as the first parameter. startsWith allows whatever the activity appends after it.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(server.url.replace("getinfo?", "page?bname=com.cytedex.voicerecorder&")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.app_wall_refresh).visibility)
        val client = shadowOf(web).webViewClient
        // True means the activity handles the link itself by starting an ACTION_VIEW intent. The
        // https link returns false, so the WebView loads it and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.notes"))
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.notes", store.dataString)
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The page, then a link followed in it, in the WebView's history: back steps back first.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("https://example.com/")
        // With two history entries, the first Back steps back inside the WebView and keeps the
        // activity open. The second Back has nothing left to go back to, so it finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Another status shows the server's msg and the refresh button; refresh asks again. */
    @Test
    fun otherStatusShowsMessageAndRefresh() {
        // A base without its closing '&' runs into "bname", so the server gets no bname: status 0.
        val activity = open(server.url + "x")
        val refresh = activity.findViewById<View>(R.id.app_wall_refresh)
        // The toast shows the server's msg text unchanged.
        toasts(1, "缺少参数bname")
        assertEquals(View.VISIBLE, refresh.visibility)
        refresh.performClick()
        // A second toast with the same text proves the click sent a new request.
        toasts(2, "缺少参数bname")
    }

    /** A failed request toasts; an empty or unreadable body, come after the first frame as on a device, toasts and shows refresh. */
    @Test
    fun failureAndBadBodies() {
        // The URL is kept before the server stops, so the activity connects to a closed port and
        // the request fails.
        val url = server.url
        server.stop()
        open(url)
        toasts(1, busy)

        // The handler blocks on this gate, so each response is held until the test releases it.
        val gate = Semaphore(0)
        // Port 0 lets the system pick a free port; fixture.address gives the actual port.
        val fixture = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fixture.createContext("/") {
            gate.acquire()
            val body = if (it.requestURI.path == "/html") "<html></html>".toByteArray() else ByteArray(0)
            // For HttpServer, -1 means no response body, and a positive length sends exactly that
            // many bytes.
            it.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        fixture.start()
        try {
            // The toast count runs across the whole test: 1 came from the failed request, then 2
            // for the empty body and 3 for the html body.
            for ((n, path) in listOf(2 to "/empty?", 3 to "/html?")) {
                val refresh = open("http://127.0.0.1:${fixture.address.port}$path").findViewById<View>(R.id.app_wall_refresh)
                // One second of looper time passes before the response is released, so the body is
                // handled only after the activity's first frame.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                gate.release()
                toasts(n, busy)
                assertEquals(View.VISIBLE, refresh.visibility)
            }
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            fixture.stop(0)
        }
    }
}
