package app.dorvonix.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Tela principal: o site em um [LannWebView], com as partes nativas ligadas a ele
 * (downloads, cache, atualização silenciosa, card de mídia, cast, rede e chamadas).
 */
class MainActivity : Activity() {

    lateinit var web: LannWebView
    private lateinit var watcher: UpdateWatcher
    private lateinit var cast: CastController
    private var netCallback: WatchNetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifications.ensureChannels(this)
        SynapseSound.prepare()

        web = LannWebView(this).apply {
            setBackgroundColor(getColor(R.color.app_background))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = Client()
            setDownloadListener { url, ua, cd, mime, _ -> download(url, ua, cd, mime) }
            addJavascriptInterface(Bridge(), BRIDGE)
        }
        if (Config.SUPER_CACHE) {
            SuperCache.init(this)
            SuperCache.userAgent = web.settings.userAgentString.orEmpty()
        }
        setContentView(web)

        CallNotifier.onUserDecline = { js("window.lannCallDeclined && lannCallDeclined()") }
        cast = CastController(this,
            { kind, pos -> js("window.lannCastEvent && lannCastEvent(${JSONObject.quote(kind)}, $pos)") },
            { openCastSettings() })
        cast.warmUp()
        MediaHub.commandSink = { cmd, value ->
            if (cast.isCasting) runOnUiThread { cast.command(cmd, value) }
            else js("window.lannMediaCommand && lannMediaCommand(${JSONObject.quote(cmd)}, $value)")
        }
        watcher = UpdateWatcher(
            isSafe = { MediaHub.info?.playing != true && CallRingService.ringingId == null },
            isVisible = { MediaHub.appVisible },
            apply = { web.reload() },
        )
        watcher.start()
        netCallback = WatchNetworkCallback(this).also {
            getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(it)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        if (!handle(intent)) web.loadUrl(Config.START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    /** Abre o caminho pedido por uma notificação ou pela chamada atendida; false se o intent não pede nada. */
    private fun handle(intent: Intent?): Boolean {
        when (intent?.action) {
            CallNotifier.ACTION_OPEN -> {
                openPath(intent.getStringExtra("lann_url") ?: return false)
            }
            CallNotifier.ACTION_ANSWER -> {
                CallNotifier.cancelIncoming(this)
                openPath(CallData.from(intent).url)
            }
            else -> return false
        }
        return true
    }

    private fun openPath(path: String) = web.loadUrl(Config.HOME_URL + "/" + path.removePrefix("/"))

    override fun onStart() {
        super.onStart()
        MediaHub.appVisible = true
    }

    override fun onResume() {
        super.onResume()
        watcher.onResumed()
        if (Config.SUPER_CACHE &&
            System.currentTimeMillis() - SuperCache.lastWarm > Config.WARM_INTERVAL_MIN * 60_000L) {
            SuperCache.warm(Config.START_URL)
        }
    }

    override fun onStop() {
        MediaHub.appVisible = false
        watcher.onStopped()
        web.forceVisible()
        super.onStop()
    }

    override fun onDestroy() {
        watcher.stop()
        cast.release()
        netCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        MediaHub.commandSink = null
        CallNotifier.onUserDecline = null
        web.destroy()
        super.onDestroy()
    }

    /** Chama JavaScript na página, no thread de UI. */
    private fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    private fun openCastSettings() {
        try {
            startActivity(Intent(Settings.ACTION_CAST_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    private fun download(url: String, ua: String?, cd: String?, mime: String?) {
        when {
            url.startsWith("data:") -> Downloader.fromDataUrl(this, url, null, cd, mime)
            url.startsWith("blob:") -> web.evaluateJavascript(blobScript(url, URLUtil.guessFileName(url, cd, mime), mime.orEmpty()), null)
            url.startsWith("http") -> Downloader.fromUrl(this, url, ua, cd, mime, web.url)
        }
    }

    /** Lê o blob na página e o entrega em partes base64 (múltiplas de 4 caracteres) à ponte. */
    private fun blobScript(url: String, name: String, mime: String) = """
        (function(){var a=$BRIDGE,x=new XMLHttpRequest();x.open('GET',${JSONObject.quote(url)});x.responseType='blob';
        x.onload=function(){var b=x.response,r=new FileReader();r.onload=function(){
        var s=String(r.result),s=s.substring(s.indexOf(',')+1),k=a.beginBlob(${JSONObject.quote(name)},b.type||${JSONObject.quote(mime)});
        if(!k)return;for(var i=0;i<s.length;i+=524288)a.blobChunk(k,s.substring(i,i+524288));a.blobEnd(k);};
        r.onerror=function(){a.blobFail('')};r.readAsDataURL(b);};x.onerror=function(){a.blobFail('')};x.send();})();
    """.trimIndent()

    private inner class Client : WebViewClient() {
        /** Links do host de casa (e subdomínios) ficam no app; os demais abrem fora. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Config.isTrustedHost(request.url.host)) return false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            SuperCache.intercept(request)
    }

    /** Tudo o que a página chama no app, como `LannApp.metodo(...)`. */
    inner class Bridge {
        @JavascriptInterface fun getPushToken(): String = PushToken.get(this@MainActivity)

        @JavascriptInterface fun beginBlob(name: String?, mime: String?): String = Downloader.beginBlob(this@MainActivity, name, mime)
        @JavascriptInterface fun blobChunk(id: String, base64: String) = Downloader.blobChunk(id, base64)
        @JavascriptInterface fun blobEnd(id: String) = Downloader.blobEnd(id)
        @JavascriptInterface fun blobFail(id: String) = Downloader.blobFail(this@MainActivity, id)

        /** O player da página informa o que toca; alimenta o card de mídia. */
        @JavascriptInterface fun mediaUpdate(
            playing: Boolean, title: String, artist: String, artUrl: String,
            posMs: Long, durMs: Long, hasNext: Boolean, hasPrev: Boolean, isVideo: Boolean,
        ) {
            MediaHub.info = MediaHub.Info(playing, title, artist, artUrl, posMs, durMs, hasNext, hasPrev, isVideo)
            if (playing && !isVideo) MediaHub.lastMusicPlayAt = System.currentTimeMillis()
            MediaPlaybackService.push(this@MainActivity)
        }

        @JavascriptInterface fun mediaClear() {
            MediaHub.info = null
            MediaPlaybackService.push(this@MainActivity)
        }

        /** Pede para transmitir um vídeo na TV; sem Cast, abre o espelhamento do sistema. */
        @JavascriptInterface fun castVideo(url: String, title: String, mime: String, posSec: Double) = runOnUiThread {
            if (!cast.start(CastController.Request(url, title, mime, posSec))) openCastSettings()
        }

        @JavascriptInterface fun castControls() = runOnUiThread { cast.showControls() }

        @JavascriptInterface fun playChime() = SynapseSound.play(this@MainActivity)

        @JavascriptInterface fun playVideo(url: String, title: String) = startActivity(
            Intent(this@MainActivity, VideoPlayerActivity::class.java)
                .putExtra(VideoPlayerActivity.EXTRA_URL, url)
                .putExtra(VideoPlayerActivity.EXTRA_TITLE, title)
        )
    }

    companion object {
        /** Nome da ponte JavaScript na página. */
        const val BRIDGE = "LannApp"
    }
}

/** Avisa a página que a rede caiu ou voltou (eventos online/offline). */
fun watchNetworkSetOnline(activity: MainActivity, online: Boolean) =
    activity.runOnUiThread { activity.web.setNetworkAvailable(online) }
