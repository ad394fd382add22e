/*
 * Hands a video URL to a Cast receiver to play, instead of mirroring the screen. start lazily
 * creates the shared CastContext, then either loads the request into a session that is already
 * connected or shows a route picker whose selection starts a session. The request waits in pending
 * until the session listener calls loadPending, which clears it, sends the load and starts a
 * once-per-second ticker on the main looper. The ticker copies position and duration into MediaHub
 * and calls MediaPlaybackService.push, while onEvent reports connected, cancel, ended and finished
 * to the caller. release stops polling and detaches the listener.
 */
package app.dorvonix.webview

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResultCallback

/**
 * Casting nativo: descobre a TV (Chromecast) com o MediaRouter, ENTREGA a URL
 * do vídeo pra ela tocar diretamente e monitora o progresso via [MediaHub] pra
 * mostrar no card do sistema.
 *
 * Fallback quando o Cast não é alcançável (sem Google Play Services ou sem
 * seletor de rotas): espelha a tela inteira.
 */
class CastController(
    private val activity: Activity,
    /** "connected"/"ended"/"finished"/"cancel" + último instante conhecido (seg). */
    private val onEvent: (kind: String, posSec: Double) -> Unit,
    /** Chamado quando o usuário escolher o fallback "espelhar tela". */
    private val onMirrorFallback: () -> Unit,
) {
    /** Dados pra entregar a TV tocar o vídeo. */
    data class Request(val url: String, val title: String, val mime: String, val posSec: Double)

    /**
     * Null until ctx succeeds; after that ctx returns this cached instance without checking Play
     * Services again.
     */
    private var castContext: CastContext? = null
    private var dialog: AlertDialog? = null
    /**
     * Request waiting for a session to connect. loadPending consumes and nulls it, and a non-null
     * value while a session ends marks a TV switch rather than a real end.
     */
    private var pending: Request? = null
    /**
     * Last request actually sent to a TV, reused by the TV switch with the latest polled position.
     */
    private var lastReq: Request? = null
    /**
     * True from loadPending until onEnded or the ticker sees the media finish; it gates both
     * polling and the ended event.
     */
    private var casting = false
    /**
     * Last known stream position in milliseconds; it is kept when the receiver reports 0, so a
     * reload or end event keeps the resume point.
     */
    private var lastPosMs = 0L
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Registered once in ctx. A started session loads pending, a resumed session loads only if a
     * request is waiting, and a start failure drops the request and reports cancel.
     */
    private val listener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(s: CastSession, sessionId: String) = loadPending(s)
        override fun onSessionStartFailed(s: CastSession, error: Int) {
            pending = null
            Toast.makeText(activity, "Não consegui conectar na TV.", Toast.LENGTH_LONG).show()
            onEvent("cancel", 0.0)
        }
        override fun onSessionEnded(s: CastSession, error: Int) = onEnded()
        override fun onSessionSuspended(s: CastSession, reason: Int) {}
        override fun onSessionStarting(s: CastSession) {}
        override fun onSessionEnding(s: CastSession) {}
        override fun onSessionResuming(s: CastSession, sessionId: String) {}
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) {
            if (pending != null) loadPending(s)
        }
        override fun onSessionResumeFailed(s: CastSession, error: Int) {}
    }

    /** Pré-aquecimento: inicializa o CastContext ANTES do primeiro toque. */
    fun warmUp() { ctx() }

    /** Cast exige Google Play Services. */
    private fun playServicesOk(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) ==
            ConnectionResult.SUCCESS

    private fun ctx(): CastContext? {
        castContext?.let { return it }
        // Nothing is cached on this path, so a later call checks Play Services again.
        if (!playServicesOk()) return null
        return try {
            // The listener is added only on the first successful creation, because later calls
            // return the cached value above; an exception leaves castContext null, so start
            // returns false.
            CastContext.getSharedInstance(activity).also {
                it.sessionManager.addSessionManagerListener(listener, CastSession::class.java)
                castContext = it
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun session(): CastSession? = castContext?.sessionManager?.currentCastSession
    private fun client(): RemoteMediaClient? = session()?.remoteMediaClient

    /**
     * Inicia o cast nativo. Retorna false se o Cast não é alcançável (o
     * chamador cai no fallback de espelhar tela).
     */
    fun start(req: Request): Boolean {
        // Returns false only when no CastContext can be made; the picker's own fallbacks still
        // count as true here.
        val c = ctx() ?: return false
        val s = session()
        // Set before either branch so loadPending, directly or through the session listener, can
        // pick it up.
        pending = req
        if (s != null && s.isConnected) {
            loadPending(s)
        } else {
            showPicker(c)
        }
        return true
    }

    /** Painel de controle: trocar de TV ou parar. */
    fun showControls() {
        val s = session() ?: return
        val name = s.castDevice?.friendlyName ?: "TV"
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setTitle("Transmitindo para $name")
            .setPositiveButton("Parar e voltar ao celular") { _, _ -> stop() }
            .setNeutralButton("Trocar de TV") { _, _ ->
                val c = castContext
                val r = lastReq
                if (c != null && r != null) {
                    // Resumes on the new TV from the last polled position, e.g. lastPosMs 754300
                    // gives posSec 754.3; if the old session ends while pending is set, onEnded
                    // sends no ended event.
                    pending = r.copy(posSec = lastPosMs / 1000.0)
                    showPicker(c)
                }
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    fun stop() {
        // Passing true also asks the framework to stop the receiver app; the resulting
        // onSessionEnded drives onEnded.
        castContext?.sessionManager?.endCurrentSession(true)
    }

    private fun showPicker(c: CastContext) {
        // Without a merged selector no routes can be discovered, so the request is dropped, cancel
        // is reported and mirroring takes over.
        val selector = c.mergedSelector ?: run {
            pending = null
            onEvent("cancel", 0.0)
            onMirrorFallback()
            return
        }
        val router = MediaRouter.getInstance(activity)
        val routes = ArrayList<MediaRouter.RouteInfo>()
        val names = ArrayList<String>()
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, names)
        val hint = TextView(activity).apply {
            text = "Procurando TVs na sua rede Wi-Fi…"
            setPadding(56, 28, 56, 8)
        }
        val list = ListView(activity).apply { this.adapter = adapter }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(hint)
            addView(list)
        }

        // Rebuilds both parallel lists together, so row pos in the ListView matches routes[pos];
        // default, disabled and non-matching routes are skipped.
        fun refresh() {
            routes.clear(); names.clear()
            for (r in router.routes) {
                if (r.isDefault || !r.isEnabled || !r.matchesSelector(selector)) continue
                routes.add(r); names.add(r.name)
            }
            adapter.notifyDataSetChanged()
            hint.text = if (routes.isEmpty())
                "Procurando TVs… Confirme que o celular e a TV estão no mesmo Wi-Fi."
            else "Escolha a TV:"
        }

        // Descoberta ativa enquanto o seletor está aberto.
        val cb = object : MediaRouter.Callback() {
            override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
        }
        // Active scanning lasts only while the dialog is open, because the dismiss listener
        // removes this callback.
        router.addCallback(
            selector, cb,
            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
        )
        refresh()

        // Set by any explicit choice so the dismiss listener can tell a plain cancel from a
        // selection.
        var picked = false
        dialog?.dismiss()
        val alert = AlertDialog.Builder(activity)
            .setTitle("Espelhar na TV")
            .setView(box)
            .setNeutralButton("Espelhar tela inteira") { _, _ ->
                picked = true
                pending = null
                onEvent("cancel", 0.0)
                onMirrorFallback()
            }
            .setNegativeButton("Cancelar", null)
            .create()
        // Selecting a route starts a session, and onSessionStarted then loads pending, which is
        // still set at this point.
        list.setOnItemClickListener { _, _, pos, _ ->
            picked = true
            alert.dismiss()
            // The index check covers the route list changing between drawing the row and the tap.
            if (pos in routes.indices) router.selectRoute(routes[pos])
        }
        alert.setOnDismissListener {
            router.removeCallback(cb)
            if (!picked) {
                // Cancelou a escolha: se ainda não está transmitindo, avisa o cancelamento.
                pending = null
                // When already casting, e.g. after opening the picker from the TV switch, closing
                // it keeps the current session and sends no cancel.
                if (!casting) onEvent("cancel", 0.0)
            }
        }
        dialog = alert
        alert.show()
    }

    private fun loadPending(s: CastSession) {
        // Clearing pending right away makes repeated session callbacks load each request at most
        // once.
        val req = pending ?: return
        pending = null
        val rmc = s.remoteMediaClient
        if (rmc == null) {
            // Sessão sem cliente de mídia: cancela.
            onEvent("cancel", 0.0)
            return
        }
        val meta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            .apply { putString(MediaMetadata.KEY_TITLE, req.title) }
        val info = MediaInfo.Builder(req.url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(req.mime)
            .setMetadata(meta)
            .build()
        // The start position converts seconds to milliseconds, e.g. posSec 12.5 becomes 12500.
        val data = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .setCurrentTime((req.posSec * 1000).toLong())
            .build()
        // State, the connected event and polling start before the load result arrives; a failed
        // load later ends the session through stop.
        lastReq = req
        lastPosMs = (req.posSec * 1000).toLong()
        casting = true
        onEvent("connected", req.posSec)
        startTicker()

        rmc.load(data).setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                // A TV não abriu o vídeo: avisa e encerra a sessão.
                if (!result.status.isSuccess) {
                    Toast.makeText(activity, "A TV não conseguiu abrir este filme. Voltando para o celular.", Toast.LENGTH_LONG).show()
                    stop()
                }
            }
        })
        val tv = s.castDevice?.friendlyName ?: "TV"
        Toast.makeText(activity, "Transmitindo para $tv", Toast.LENGTH_SHORT).show()
    }

    private fun onEnded() {
        stopTicker()
        val was = casting
        casting = false
        // A session that never loaded media produces no ended event.
        if (!was) return
        if (pending != null) return // troca de TV em andamento, não é o fim de verdade
        onEvent("ended", lastPosMs / 1000.0)
    }

    /** Polling do RemoteMediaClient: alimenta o card de mídia do sistema. */
    private val tick = object : Runnable {
        override fun run() {
            val rmc = client()
            // Polling stops by itself once casting is false or there is no media client, because
            // the next run is posted only inside this branch.
            if (casting && rmc != null) {
                val cur = rmc.approximateStreamPosition
                if (cur > 0) lastPosMs = cur
                // Fim do conteúdo na TV: encerra a sessão automaticamente.
                val status = rmc.mediaStatus
                // Idle with reason finished means the receiver reached the end; casting is cleared
                // first, so the onEnded that follows stop sends no second event, and finished
                // carries 0.0 rather than a position.
                if (status?.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                    status.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    casting = false
                    stopTicker()
                    onEvent("finished", 0.0)
                    stop()
                    return
                }
                // A negative duration is passed on as 0.
                val dur = rmc.streamDuration.coerceAtLeast(0)
                val tv = session()?.castDevice?.friendlyName ?: "TV"
                MediaHub.info = MediaHub.Info(
                    rmc.isPlaying,
                    lastReq?.title ?: "CINE LANN",
                    "Na TV: $tv",
                    "",
                    lastPosMs,
                    dur,
                    false, false, false,
                )
                MediaPlaybackService.push(activity.applicationContext)
                // Reposting from inside run keeps a single chain at one-second intervals until a
                // condition above fails.
                handler.postDelayed(this, 1000)
            }
        }
    }
    /**
     * Removing first keeps only one tick chain when loadPending runs again on a TV switch.
     */
    private fun startTicker() { handler.removeCallbacks(tick); handler.post(tick) }
    private fun stopTicker() { handler.removeCallbacks(tick) }

    /** Comandos vindos do card (play/pause/seek) ou do painel. */
    fun command(cmd: String, value: Long) {
        // Commands are ignored without a session media client, and unknown cmd strings do nothing.
        val rmc = client() ?: return
        // seek is absolute and seekby relative, e.g. with the receiver at 30000 ms and value
        // -10000 the target is 20000; both clamp at 0.
        when (cmd) {
            "play" -> rmc.play()
            "pause" -> rmc.pause()
            "seek" -> rmc.seek(MediaSeekOptions.Builder().setPosition(value.coerceAtLeast(0)).build())
            "seekby" -> rmc.seek(
                MediaSeekOptions.Builder()
                    .setPosition((rmc.approximateStreamPosition + value).coerceAtLeast(0)).build()
            )
        }
    }

    val isCasting: Boolean get() = casting

    /**
     * Does not end the cast session; it only stops polling, closes any dialog and detaches the
     * listener, while castContext stays cached.
     */
    fun release() {
        stopTicker()
        dialog?.dismiss()
        dialog = null
        try {
            castContext?.sessionManager
                ?.removeSessionManagerListener(listener, CastSession::class.java)
        } catch (_: Exception) {
        }
    }
}
