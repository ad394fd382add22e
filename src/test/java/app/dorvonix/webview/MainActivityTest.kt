/*
 * Starts MainActivity under Robolectric and checks what its WebView does. The tests cover the URL
 * it loads at launch and for notification and answer intents, which links it keeps and which it
 * hands to another app, how network callbacks reach WebView.setNetworkAvailable, and how a data:
 * download becomes a file with a notification. freshState runs before each test, so leftover
 * singleton state from earlier tests cannot leak in.
 */
package app.dorvonix.webview

import android.content.Intent
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val call = CallData("c1", "u2", "Ana", "", "u1", false, "/app/chamada/c1")

    @Before fun setUp() = freshState()

    /**
     * Returns the controller, not the activity, so a test can later send it a new intent with
     * newIntent.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun loaded(a: MainActivity) = shadowOf(a.web).lastLoadedUrl

    @Test fun startLoadsTheHomeApp() {
        assertEquals("https://home.example/app", loaded(start().get()))
    }

    @Test fun notificationAndAnswerIntentsLoadTheirPaths() {
        val open = Intent(app, MainActivity::class.java).setAction(CallNotifier.ACTION_OPEN).putExtra("lann_url", "/app/avisos/7")
        assertEquals("https://home.example/app/avisos/7", loaded(start(open).get()))

        val c = start()
        // Posts the call notification first, so the assertion below can show that answering
        // removes every CATEGORY_CALL notification.
        CallNotifier.postFallback(app, call)
        // newIntent delivers the answer to the already running activity instead of starting a new
        // one.
        c.newIntent(call.putInto(Intent(app, MainActivity::class.java)).setAction(CallNotifier.ACTION_ANSWER))
        assertEquals("https://home.example/app/chamada/c1", loaded(c.get()))
        assertTrue("the ring stopped", notifications().none { it.category == android.app.Notification.CATEGORY_CALL })
    }

    @Test fun homeLinksStayInTheAppAndOthersOpenOutside() {
        val a = start().get()
        val client = shadowOf(a.web).webViewClient
        // false means the WebView loads the link itself, so the www subdomain counts as home.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://www.home.example/app/x")))
        // A host that only begins with home.example is not home; true means the app handled the
        // link by starting the ACTION_VIEW activity checked next.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://home.example.evil.test/")))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://home.example.evil.test/", out.dataString)
    }

    @Test fun networkWatchTellsThePage() {
        val a = start().get()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // single fails unless exactly one WatchNetworkCallback is registered.
        val cb = shadowOf(cm).networkCallbacks.single { it is WatchNetworkCallback }
        val web = Shadow.extract<RecordingWebView>(a.web)
        val wifi = ShadowNetwork.newInstance(1)
        cb.onAvailable(wifi)
        // Losing a network that was never reported as available must leave the page online.
        cb.onLost(ShadowNetwork.newInstance(2))
        await { web.online == true }
        cb.onLost(wifi)
        await { web.online == false }
    }

    @Test fun dataLinkDownloadsToAFile() {
        val store = FakeMediaStore.install()
        val a = start().get()
        // The plus stays and %20 becomes a space, giving "a+b c"; the file name comes from the
        // Content-Disposition header.
        shadowOf(a.web).downloadListener.onDownloadStart("data:text/plain,a+b%20c", "ua", "attachment; filename=\"nota.txt\"", "text/plain", 7)
        await { notifications().any { it.title == "nota.txt" } }
        assertEquals("a+b c", java.io.File(store.dir, "nota.txt").readText())
    }
}
