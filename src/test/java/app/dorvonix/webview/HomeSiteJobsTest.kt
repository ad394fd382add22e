package app.dorvonix.webview

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Base64
import android.webkit.WebResourceRequest
import app.dorvonix.webview.stubs.HomeSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** The jobs that reach the home site and the asset hosts, run against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class HomeSiteJobsTest {
    private lateinit var requests: MutableList<String>
    private lateinit var store: FakeMediaStore

    @Before fun setUp() {
        freshState()
        requests = HomeSite.start().apply { clear() }
        store = FakeMediaStore.install()
    }

    @Test fun httpDownloadFollowsTheRedirectAndAMissingFileFails() {
        Downloader.fromUrl(app, "https://home.example/files/report.txt", "ua", null, null, "https://home.example/app")
        await { completed("relatorio.txt") }
        assertEquals(File("stubs/site/home.example/files/relatorio.txt").readText(), File(store.dir, "relatorio.txt").readText())

        Downloader.fromUrl(app, "https://home.example/files/missing.pdf", "ua", null, null, null)
        await { ShadowToast.getTextOfLatestToast() == "Falha no download (HTTP 404). Abrindo no navegador…" }
        assertFalse(File(store.dir, "missing.pdf").exists())
    }

    @Test fun blobArrivesInBase64PartsAndAFailureDropsLaterParts() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.web).downloadListener.onDownloadStart("blob:https://home.example/5f1c", "ua", "attachment; filename=\"foto.bin\"", "application/octet-stream", 10)
        val script = shadowOf(main.web).lastEvaluatedJavascript
        assertTrue("the page is asked to read the blob", "5f1c" in script && "beginBlob" in script)

        // What the page's script then does, through the bridge.
        val bridge = shadowOf(main.web).getJavascriptInterface(MainActivity.BRIDGE) as MainActivity.Bridge
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
        val key = bridge.beginBlob("foto.bin", "application/octet-stream")
        bridge.blobChunk(key, b64("Olá, "))
        bridge.blobChunk(key, b64("mundo"))
        bridge.blobEnd(key)
        await { completed("foto.bin") }
        assertEquals("Olá, mundo", File(store.dir, "foto.bin").readText())

        val broken = bridge.beginBlob("falha.bin", "application/octet-stream")
        bridge.blobChunk(broken, b64("x"))
        bridge.blobFail(broken)
        bridge.blobChunk(broken, b64("y"))
        bridge.blobEnd(broken)
        await { ShadowToast.getTextOfLatestToast() == "Falha no download (não foi possível ler o arquivo)" }
        assertFalse(File(store.dir, "falha.bin").exists())
        assertFalse(completed("falha.bin"))
    }

    @Test fun superCacheKeepsStaticAssetsOfCacheHostsOnly() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        SuperCache.init(app)
        // Config.SUPER_CACHE is off in this build: the test inits the cache, the app's WebViewClient asks it.
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().web
        fun intercept(r: WebResourceRequest) = shadowOf(web).webViewClient.shouldInterceptRequest(web, r)
        val css = "https://cdn.jsdelivr.net/npm/lann-ui/fonts.css"
        val html = "https://cdn.jsdelivr.net/npm/lann-ui/assets/about.html"
        fun gets(url: String) = requests.count { it.startsWith("GET " + url.removePrefix("https://") + " ") }

        // warm stores what the page names (in filesDir/supercache) before the page asks for it.
        SuperCache.warm(Config.START_URL)
        await { File(app.filesDir, "supercache").list()!!.count { it.endsWith(".meta") } == 2 }
        assertEquals("application/javascript", intercept(request("https://unpkg.com/lann-player/player.js"))!!.mimeType)
        assertEquals(1, gets("https://unpkg.com/lann-player/player.js"))

        // A miss is fetched in the background and served from the cache next time.
        assertNull(intercept(request(html)))
        assertNull(intercept(request(css)))
        await { gets(html) == 1 && intercept(request(css)) != null }
        val hit = intercept(request(css))!!
        assertEquals("text/css", hit.mimeType)
        assertEquals(File("stubs/site/cdn.jsdelivr.net/npm/lann-ui/fonts.css").readText(), hit.data.readBytes().toString(Charsets.UTF_8))

        assertNull("HTML is never kept", intercept(request(html)))
        assertNull(intercept(request(css, method = "POST")))
        assertNull(intercept(request(css, headers = mapOf("Range" to "bytes=0-9"))))
        assertNull(intercept(request("https://home.example/api/config.js")))
        assertEquals(0, gets("https://home.example/api/config.js"))
    }

    @Test fun siteUpdateWaitsWhileTheAppIsVisibleAndAppliesWhenHidden() {
        val page = File(HomeSite.overlay, "site.example/index.html").apply { parentFile!!.mkdirs() }
        fun serve(hash: String) = page.writeText("<script src=\"/static/main.$hash.js\"></script>")
        fun fingerprints() = requests.count { it.startsWith("GET site.example/ ") }
        try {
            serve("aaaaaa1")
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            val web = shadowOf(c.get().web)
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
            await { fingerprints() == 1 }

            serve("bbbbbb2")
            ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
            await { fingerprints() == 2 }
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            assertEquals("held while visible", 0, web.reloadInvocations)
            CallRingService.ringingId = "c1"
            c.pause().resume()
            assertEquals("held while a call rings", 0, web.reloadInvocations)
            CallRingService.ringingId = null
            c.pause().resume()
            assertEquals(1, web.reloadInvocations)

            serve("cccccc3")
            c.pause().stop()
            ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
            await { web.reloadInvocations == 2 }
        } finally {
            page.delete()
        }
    }
}
