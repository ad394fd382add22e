package app.dorvonix.webview

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Serviço de foreground que mantém a notificação de chamada recebida. Após
 * 60s sem resposta, publica a chamada perdida e se encerra.
 */
class CallRingService : Service() {

    companion object {
        /** Id da chamada que está tocando; repetições do mesmo id só atualizam a notificação. */
        @Volatile
        var ringingId: String? = null
    }

    private var data: CallData? = null
    private val main = Handler(Looper.getMainLooper())
    private var photoBmp: Bitmap? = null
    /**
     * Starts true, so a new service instance never treats a leftover ringingId as a call already
     * ringing.
     */
    private var answeredOrCancelled = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val d = intent?.let { CallData.from(it) }
        if (d == null) { stopSelf(); return START_NOT_STICKY }
        Notifications.ensureChannels(this)

        // A blank callId never matches, so each such start restarts the full ring cycle.
        val same = d.callId.isNotBlank() && d.callId == ringingId
        if (same && !answeredOrCancelled) {
            // Mesma chamada já tocando: só atualiza a notificação, sem recomeçar o ciclo de 60s.
            try {
                // Keeps the original call's data and photo. startForeground is called again
                // because each startForegroundService call requires one.
                val notification = CallNotifier.buildIncoming(this, data ?: d, photoBmp)
                if (Build.VERSION.SDK_INT >= 29) startForeground(
                    CallNotifier.NOTIF_CALL, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                ) else startForeground(CallNotifier.NOTIF_CALL, notification)
            } catch (_: Exception) {}
            return START_NOT_STICKY
        }

        data = d
        answeredOrCancelled = false
        photoBmp = null
        CallNotifier.appCacheDir = applicationContext.cacheDir
        // A blank id is stored as null.
        ringingId = d.callId.takeIf { it.isNotBlank() }

        // Iniciais primeiro (sem rede); a foto vem depois, em segundo plano.
        photoBmp = CallNotifier.initialsCircle(d.callerName, 256)
        val notification = CallNotifier.buildIncoming(this, d, photoBmp)
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(
                CallNotifier.NOTIF_CALL, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            ) else startForeground(CallNotifier.NOTIF_CALL, notification)
        } catch (_: Exception) {
            // Sem foreground: publica a notificação diretamente.
            try { getSystemService(NotificationManager::class.java)
                .notify(CallNotifier.NOTIF_CALL, notification) } catch (_: Exception) {}
        }
        Thread {
            val bmp = CallNotifier.loadCircle(d.photo, 256)
            if (bmp != null) main.post {
                // The identity check drops a photo that finishes after a newer call replaced
                // `data` or after the call ended.
                if (data === d && !answeredOrCancelled) {
                    photoBmp = bmp
                    try {
                        getSystemService(NotificationManager::class.java)
                            .notify(CallNotifier.NOTIF_CALL, CallNotifier.buildIncoming(this, d, bmp))
                    } catch (_: Exception) {}
                }
            }
        }.start()
        // Após 60s sem resposta: chamada perdida e fim do serviço.
        main.removeCallbacksAndMessages(null)
        main.postDelayed({
            data?.let { CallNotifier.showMissed(this, it) }
            // stopSelf leads to onDestroy, which clears ringingId and the pending callbacks.
            stopSelf()
        }, Config.CALL_TIMEOUT_MS)
        return START_NOT_STICKY
    }

    private fun stopRinging() {
        ringingId = null
        answeredOrCancelled = true
        main.removeCallbacksAndMessages(null)
        IncomingCallActivity.finishCurrent()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }
}
