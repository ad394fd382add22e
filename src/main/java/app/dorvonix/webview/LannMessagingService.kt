package app.dorvonix.webview

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Mensagens FCM do servidor (dados). Chamadas e alertas tocam a tela de chamada;
 * as demais mensagens só viram notificação quando o app não está visível.
 */
class LannMessagingService : FirebaseMessagingService() {

  override fun onNewToken(token: String) = PushToken.save(applicationContext, token)

  override fun onMessageReceived(message: RemoteMessage) {
    // Copied into a mutable map so the fallback title and body can be added.
    val d = HashMap<String, String>(message.data)
    // fallback: mensagens que trazem só o bloco "notification"
    message.notification?.let { n ->
      if (!d.containsKey("title")) d["title"] = n.title ?: ""
      if (!d.containsKey("body")) d["body"] = n.body ?: ""
    }
    try {
      // A missing kind becomes "" and goes to the else branch.
      when (d["kind"] ?: "") {
        "call_end" -> {
          CallNotifier.cancelIncoming(applicationContext)
          return
        }
        "call" -> {
          // se o servidor mandou a CHAMADA completa (com call_id e caller_id), toca a tela
          // nativa mesmo com o app fechado. Sem call_id completo, é um DM
          // (sem tela) -> cai no aviso de mensagem abaixo.
          if (d["call_id"]?.isNotBlank() == true && d["caller_id"]?.isNotBlank() == true) {
            CallNotifier.startRinging(applicationContext, CallData.from(d)); return
          }
          // chamada incompleta (ex.: mensagem de áudio/DM): avisa, nunca toca tela de chamada
          if (d["title"].orEmpty().isBlank() && d["body"].orEmpty().isBlank()) return
          CallNotifier.showMessage(applicationContext, d); return
        }
        "alarm" -> {
          // alerta do sistema: trata antes do guard de "app visível" e toca a tela
          // de chamada mesmo com o app visível.
          CallNotifier.startRinging(applicationContext, CallData.from(d))
          return
        }
        // demais mensagens — para estas o guard de "app visível" evita
        // notificação duplicada enquanto o app está aberto.
        else -> if (!MediaHub.appVisible) {
          if (d["title"].orEmpty().isBlank() && d["body"].orEmpty().isBlank()) return
          CallNotifier.showMessage(applicationContext, d)
        }
      }
    } catch (_: Exception) {}
  }

}
