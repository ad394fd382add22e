package app.dorvonix.webview

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder
import android.graphics.drawable.Icon as AndroidIcon

/**
 * Card de mídia do sistema: mostra [MediaHub.info] numa notificação de mídia com MediaSession.
 * Os botões e os controles da sessão voltam ao player por [MediaHub.send].
 */
class MediaPlaybackService : Service() {

    companion object {
        const val NOTIF_MEDIA = 2101

        /** Atualiza o card com o [MediaHub.info] atual; sem info, encerra o serviço. */
        fun push(ctx: Context) {
            val i = Intent(ctx, MediaPlaybackService::class.java)
            if (MediaHub.info == null) { ctx.stopService(i); return }
            try { ctx.startForegroundService(i) } catch (_: Exception) {}
        }
    }

    private var session: MediaSession? = null
    /** Button glyphs, drawn once: the card is rebuilt every second while casting. */
    private val glyphs = HashMap<Icon, Bitmap>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Botões do card: a ação do intent é o comando.
        intent?.action?.let { MediaHub.send(it) }
        val info = MediaHub.info
        if (info == null) { stopSelf(); return START_NOT_STICKY }
        Notifications.ensureChannels(this)
        val s = session ?: MediaSession(this, "lann").also {
            it.setCallback(object : MediaSession.Callback() {
                override fun onPlay() = MediaHub.send("play")
                override fun onPause() = MediaHub.send("pause")
                override fun onSkipToNext() = MediaHub.send("next")
                override fun onSkipToPrevious() = MediaHub.send("prev")
                override fun onSeekTo(pos: Long) = MediaHub.send("seek", pos)
            })
            it.isActive = true
            session = it
        }
        s.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, info.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, info.artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, info.durMs)
            .build())
        s.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE
                or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO)
            .setState(if (info.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, info.posMs, 1f)
            .build())
        val n = Notification.Builder(this, Notifications.MEDIA)
            .setSmallIcon(R.drawable.ic_stat_lann)
            .setContentTitle(info.title)
            .setContentText(info.artist)
            .setOngoing(info.playing)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(button(Icon.PREV, "Anterior", "prev", 1))
            .addAction(if (info.playing) button(Icon.PAUSE, "Pausar", "pause", 2) else button(Icon.PLAY, "Tocar", "play", 2))
            .addAction(button(Icon.NEXT, "Próxima", "next", 3))
            .setStyle(Notification.MediaStyle().setMediaSession(s.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .build()
        try {
            startForeground(NOTIF_MEDIA, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } catch (_: Exception) {}
        return START_NOT_STICKY
    }

    private fun button(icon: Icon, label: String, cmd: String, code: Int): Notification.Action {
        val pi = PendingIntent.getService(this, code, Intent(this, MediaPlaybackService::class.java).setAction(cmd),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(AndroidIcon.createWithBitmap(glyphs.getOrPut(icon) { IconView(this, icon).toBitmap(96) }), label, pi).build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
