package app.dorvonix.webview

import android.view.View
import app.dorvonix.webview.stubs.HomeSite
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @Before fun setUp() = freshState()

    @Test fun pageOpensThePlayerWhoseSheetPinsAQuality() {
        HomeSite.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(main.web).getJavascriptInterface(MainActivity.BRIDGE) as MainActivity.Bridge
        bridge.playVideo("https://home.example/video/clip.mpd", "Clipe")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)

        val v = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // Waits up to 10 s, not the default 5 s, while the manifest is fetched and parsed in the
        // background.
        await(10_000) { v.rows().size == 3 }
        val found = ArrayList<View>()
        // single fails unless exactly one view carries the TRACKS content description.
        v.window.decorView.findViewsWithText(found, Icon.TRACKS.name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        val sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The manifest lists 720, 1080, 480: the sheet sorts them highest first.
        assertEquals(listOf("Automático", "1080p", "720p", "480p"), sheet.items.map { it.toString() })
        // Index 2 is "720p" in the list above, since index 0 is "Automático".
        sheet.clickOnItem(2)
        // The pick must leave exactly one override, and its chosen track must be 720 pixels high.
        val pinned = v.player.trackSelectionParameters.overrides.values.single()
        assertEquals(720, pinned.mediaTrackGroup.getFormat(pinned.trackIndices.single()).height)
    }
}
