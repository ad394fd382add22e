/*
 * Checks the data rules that the call, message and download code depends on. CallData parsing has
 * defaults and round-trips through an Intent, messages with the same tag replace each other, and
 * data: downloads are named from their header or a suggested name that is made safe before saving.
 */
package app.dorvonix.webview

import android.content.Intent
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules that the call, message and download jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun setUp() = freshState()

    @Test fun callDataReadsThePushAndSurvivesTheIntent() {
        // caller_name is blank here, so the name comes from title.
        val d = CallData.from(mapOf("call_id" to "c1", "caller_id" to "u2", "caller_name" to " ", "title" to "Ana",
            "call_type" to "video", "kind" to "alarm"))
        assertEquals("Ana", d.callerName)
        // No url key is in the push, so the default messages path is used.
        assertEquals("/app/mensajes", d.url)
        assertTrue(d.video && d.alarm)
        assertEquals("LANN", CallData.from(emptyMap()).callerName)
        // call_type is compared case-sensitively, so "Video" does not count as video.
        assertFalse(CallData.from(mapOf("call_type" to "Video")).video)
        // Writing the data into an Intent and reading it back must give an equal value.
        assertEquals(d, CallData.from(d.putInto(Intent())))
    }

    @Test fun messagesWithTheSameTagReplaceEachOther() {
        CallNotifier.showMessage(app, mapOf("title" to "Ana", "body" to "primeira", "tag" to "dm-u2"))
        CallNotifier.showMessage(app, mapOf("title" to "Ana", "body" to "segunda", "tag" to "dm-u2"))
        // With no title and no url, this message gets "LANN" as its title and /app/avisos as its
        // link.
        CallNotifier.showMessage(app, mapOf("body" to "aviso"))
        val shown = notifications()
        assertEquals(setOf("segunda", "aviso"), shown.map { it.text }.toSet())
        val untitled = shown.single { it.text == "aviso" }
        assertEquals("LANN", untitled.title)
        assertEquals("/app/avisos", shadowOf(untitled.contentIntent).savedIntent.getStringExtra("lann_url"))
    }

    @Test fun dataLinksAreNamedAndCheckedBeforeTheyAreSaved() {
        val store = FakeMediaStore.install()
        // NO_WRAP keeps a trailing newline out of the URL.
        val oi = "data:text/plain;base64," + Base64.encodeToString("oi".toByteArray(), Base64.NO_WRAP)
        // filename* is percent-decoded as UTF-8, so %C3%B3 becomes ó, while + stays as it is.
        Downloader.fromDataUrl(app, oi, null, "attachment; filename*=UTF-8''relat%C3%B3rio+1.txt", null)
        await { completed("relatório+1.txt") }
        assertEquals("oi", File(store.dir, "relatório+1.txt").readText())

        // The slash and colon in the suggested name each become an underscore.
        Downloader.fromDataUrl(app, oi, "fotos/maio:1.txt", null, null)
        await { completed("fotos_maio_1.txt") }

        // A data URL with no comma has no payload, so the download fails with a toast.
        Downloader.fromDataUrl(app, "data:text/plain;base64", null, null, null)
        await { ShadowToast.getTextOfLatestToast() == "Falha no download (link de dados inválido)" }
    }
}
