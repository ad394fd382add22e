package app.dorvonix.webview

import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import app.dorvonix.webview.stubs.HomeSite
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val callPush = mapOf("kind" to "call", "call_id" to "c7", "caller_id" to "u2", "caller_name" to "Ana", "to_id" to "u1", "url" to "/app/chamada/c7")

    @Before fun setUp() = freshState()

    private fun push(data: Map<String, String>) =
        Robolectric.buildService(LannMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("lann@fcm.googleapis.com").setData(data).build())

    /** Runs the service that the last push asked for, as the system would. */
    private fun ring(controller: ServiceController<CallRingService>? = null): ServiceController<CallRingService> {
        val started = shadowOf(app).nextStartedService
        assertEquals(CallRingService::class.java.name, started.component!!.className)
        return (controller?.withIntent(started) ?: Robolectric.buildService(CallRingService::class.java, started).create())
            .startCommand(0, 1)
    }

    private fun ringing(c: ServiceController<CallRingService>): Notification = shadowOf(c.get()).lastForegroundNotification

    @Test fun callPushRingsThenTurnsIntoAMissedCall() {
        push(callPush)
        val c = ring()
        val n = ringing(c)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals("Chamada de voz LANN", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("c7", CallRingService.ringingId)

        // The same call again only refreshes: the 60 s still count from the first push.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
        push(callPush + ("caller_name" to "Ana Lima"))
        ring(c)
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        val missed = notifications().single { it.category == Notification.CATEGORY_MISSED_CALL }
        assertEquals("Chamada perdida", missed.title)
        assertEquals("Ana", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    @Test fun callEndStopsTheRing() {
        push(callPush)
        ring()
        push(mapOf("kind" to "call_end", "call_id" to "c7"))
        assertEquals(CallRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun alarmRingsWithTheAlarmTexts() {
        MediaHub.appVisible = true
        push(mapOf("kind" to "alarm", "title" to "Incêndio no bloco B"))
        val n = ringing(ring())
        assertEquals("ALERTA DO SISTEMA · toque para ver", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun messagesAreNotifiedOnlyWhenTheyCarrySomething() {
        push(mapOf("kind" to "call", "caller_id" to "u2", "title" to "Ana", "body" to "Áudio", "tag" to "dm-u2"))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Ana", notifications().single().title)

        push(mapOf("kind" to "call", "caller_id" to "u2", "title" to " ", "body" to ""))
        MediaHub.appVisible = true
        push(mapOf("kind" to "news", "title" to "Visível", "body" to "não avisa"))
        assertEquals(1, notifications().size)
        MediaHub.appVisible = false
        push(mapOf("kind" to "news", "title" to "Novidade", "body" to "avisa", "url" to "/app/news/1"))
        val n = notifications().single { it.title == "Novidade" }
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(CallNotifier.ACTION_OPEN, open.action)
        assertEquals("/app/news/1", open.getStringExtra("lann_url"))
    }

    @Test fun newTokenIsReadByThePage() {
        Robolectric.buildService(LannMessagingService::class.java).create().get().onNewToken("tok-123")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(a.web).getJavascriptInterface(MainActivity.BRIDGE) as MainActivity.Bridge
        assertEquals("tok-123", bridge.getPushToken())
    }

    private fun callScreen(d: CallData) =
        Robolectric.buildActivity(IncomingCallActivity::class.java, d.putInto(Intent(app, IncomingCallActivity::class.java))).setup().get()

    private fun IncomingCallActivity.button(label: String): View {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.single()
    }

    @Test fun declineFromTheCallScreenAndFromTheNotificationReachTheServer() {
        val requests = HomeSite.start()
        val d = CallData.from(callPush)
        var toldPage = 0
        CallNotifier.onUserDecline = { toldPage++ }
        val screen = callScreen(d)
        screen.button("Recusar").performClick()
        assertTrue(screen.isFinishing)
        await { requests.any { it.startsWith("POST home.example/api/") && "\"call_id\":\"c7\"" in it && "\"caller_id\":\"u2\"" in it && "\"to_id\":\"u1\"" in it } }

        requests.clear()
        val n = CallNotifier.buildIncoming(app, d.copy(callId = "c8"), null)
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        await { requests.any { it.startsWith("POST home.example/api/") && "\"call_id\":\"c8\"" in it } }
        assertEquals(2, toldPage)
    }

    @Test fun answerOpensTheCallInTheApp() {
        // Robolectric's keyguard answers an unlocked dismissal through the callback, which the app leaves out.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val screen = callScreen(CallData.from(callPush))
        screen.button("Atender").performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(CallNotifier.ACTION_ANSWER, open.action)
        assertEquals("/app/chamada/c7", CallData.from(open).url)
    }
}
