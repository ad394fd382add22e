package app.dorvonix.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Botão "Recusar" da notificação de chamada: para o toque e avisa o servidor.
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != CallNotifier.ACTION_DECLINE) return
        val d = CallData.from(intent)
        CallNotifier.cancelIncoming(ctx)
        try { CallNotifier.onUserDecline?.invoke() } catch (_: Exception) {}
        val pending = goAsync()
        Thread { try { decline(d) } finally { pending.finish() } }.start()
    }

    companion object {
        const val DECLINE_URL = "${Config.HOME_URL}/api/calls/decline"

        /** POST com os ids da chamada e os cookies do WebView; falhas são ignoradas. Fora do thread de UI. */
        fun decline(d: CallData) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(DECLINE_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json")
                CookieManager.getInstance().getCookie(DECLINE_URL)?.takeIf { it.isNotEmpty() }
                    ?.let { conn.setRequestProperty("Cookie", it) }
                val body = JSONObject()
                    .put("call_id", d.callId)
                    .put("caller_id", d.callerId)
                    .put("to_id", d.toId)
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                conn.responseCode
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
    }
}
