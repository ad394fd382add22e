package app.dorvonix.webview

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

/**
 * Canais de notificação do app. Criar um canal que já existe não muda nada, então
 * ensureChannels pode ser chamado antes de cada notificação.
 */
object Notifications {
    const val MEDIA = "lann_media"

    fun ensureChannels(ctx: Context) {
        val calls = NotificationChannel("lann_calls_v2", "Chamadas e alertas", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            calls,
            NotificationChannel("lann_messages_v2", "Mensagens", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("lann_downloads", "Downloads", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("lann_alerts", "Avisos", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(MEDIA, "Mídia", NotificationManager.IMPORTANCE_LOW),
        ))
    }

    /** Notificações podem ser mostradas (permissão dada e não bloqueadas pelo usuário). */
    fun allowed(ctx: Context): Boolean =
        ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
}
