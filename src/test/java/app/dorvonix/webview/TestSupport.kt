package app.dorvonix.webview

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView
import java.time.Instant

val app: Application get() = RuntimeEnvironment.getApplication()

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text: String? get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** The download [name] ended with its completed notification. */
fun completed(name: String) = notifications().any { it.title == name && it.text == "Download concluído · toque para abrir" }

/** Runs the main looper until [done] holds, while background threads work; fails after about [ms] milliseconds. */
fun await(ms: Long = 5000, done: () -> Boolean) {
    // Counts sleeps: the clocks that this package reads are Robolectric's.
    repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/** Sets the app's clock (Robolectric's) to the real date and forgets what earlier tests left in the app's singletons. */
fun freshState() {
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    MediaHub.info = null
    MediaHub.lastMusicPlayAt = 0
    MediaHub.appVisible = false
    CallRingService.ringingId = null
}

fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = headers
}

/** WebView shadow that also keeps what the app tells the page about the network and the window. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    var online: Boolean? = null
    var visibility: Int? = null

    @Implementation
    fun setNetworkAvailable(networkUp: Boolean) { online = networkUp }

    @Implementation
    protected fun onWindowVisibilityChanged(visibility: Int) { this.visibility = visibility }
}

/** AudioTrack shadow that also keeps the last 16-bit clip written to a track. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        written = data.copyOfRange(offset, offset + size)
        return size
    }

    companion object { var written: ShortArray? = null }
}
