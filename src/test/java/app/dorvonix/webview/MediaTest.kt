/*
 * Drives the JavaScript bridge's media calls directly and checks their effects on the device side.
 * mediaUpdate starts MediaPlaybackService, whose foreground notification buttons send commands
 * back to the page through evaluateJavascript, and mediaClear stops that service. Other tests
 * cover castVideo without Play services, whether the WebView is kept visible when its window is
 * hidden, and the chime, which uses MediaPlayer first and a generated AudioTrack clip when that
 * fails.
 */
package app.dorvonix.webview

import android.app.Notification
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @Before fun setUp() = freshState()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Calls the object registered under MainActivity.BRIDGE exactly as page script would, without
     * running any JavaScript.
     */
    private fun MainActivity.bridge() = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE) as MainActivity.Bridge

    @Test fun pageMediaShowsTheCardWhoseButtonsReachThePage() {
        val a = start()
        a.bridge().mediaUpdate(true, "Lua Nova", "Banda X", "", 30_000, 200_000, true, true, false)
        // Robolectric only records the start request, so the test builds the service itself from
        // that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MediaPlaybackService::class.java, started).create().startCommand(0, 1)
        val n = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Lua Nova", n.title)
        // The order matters: index 1, "Pausar", is the button pressed below.
        assertEquals(listOf("Anterior", "Pausar", "Próxima"), n.actions.map { it.title.toString() })

        // The pause button, delivered to the service as the system does.
        service.withIntent(shadowOf(n.actions[1].actionIntent).savedIntent).startCommand(0, 2)
        // The pause button must reach the page as lannMediaCommand("pause", 0); the last evaluated
        // script is the failure message.
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript, "lannMediaCommand(\"pause\", 0)" in shadowOf(a.web).lastEvaluatedJavascript)

        a.bridge().mediaClear()
        assertEquals(MediaPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun castWithoutPlayServicesOpensMirroring() {
        val a = start()
        // Robolectric has no Play services, so the app falls back to the system cast settings;
        // await is needed because the activity starts asynchronously.
        a.bridge().castVideo("https://home.example/v/1.mp4", "Filme", "video/mp4", 12.0)
        await { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun webViewStaysVisibleForRecentMusicButNotForVideo() {
        val a = start()
        val web = Shadow.extract<RecordingWebView>(a.web)
        a.bridge().mediaUpdate(true, "Lua Nova", "Banda X", "", 0, 200_000, false, false, false)
        // Marks the music as not playing; since the update just happened, the app still treats it
        // as recent.
        MediaHub.info = MediaHub.info!!.copy(playing = false)
        a.web.dispatchWindowVisibilityChanged(View.GONE)
        // The shadow records the value the app passes on: VISIBLE, not the GONE that was
        // dispatched.
        assertEquals(View.VISIBLE, web.visibility)

        // Besides the titles and length, only the last flag differs, and the test name ties it to
        // video, so GONE passes through unchanged.
        a.bridge().mediaUpdate(true, "Clipe", "Canal", "", 0, 60_000, false, false, true)
        a.web.dispatchWindowVisibilityChanged(View.GONE)
        assertEquals(View.GONE, web.visibility)
    }

    @Test fun chimePlaysTheRawSound() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Gives every source a 300 ms duration with no preparation delay, so MediaPlayer.create
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        start().bridge().playChime()
        // Exactly one player must have been created, and it must have been started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }

    /**
     * Replaces AudioTrack's shadow for this test only, so the written samples can be read back.
     */
    @Test @Config(shadows = [RecordingAudioTrack::class])
    fun chimeFallsBackToTheGeneratedBellsWhenTheRawSoundFails() {
        // No media info for the raw sound: MediaPlayer.create gives null, as it does for a file it can't read.
        RecordingAudioTrack.written = null
        start().bridge().playChime()
        val clip = RecordingAudioTrack.written!!
        // Expected length of the generated clip in 16-bit samples.
        assertEquals(41_895, clip.size)
        assertTrue("the fallback chime is silent", clip.any { it != 0.toShort() })
    }
}
