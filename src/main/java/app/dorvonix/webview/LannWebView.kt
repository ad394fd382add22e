package app.dorvonix.webview

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * WebView que não deixa o Chromium pausar a página quando o app sai de vista enquanto
 * há sessão de música (tocando, ou tocada há menos de 15 minutos). Sem música, ou com
 * vídeo, segue o comportamento padrão.
 */
class LannWebView(context: Context) : WebView(context) {

  private fun musicSession(): Boolean {
    val i = MediaHub.info ?: return false
    if (i.isVideo) return false
    // Example: music stopped 10 minutes ago gives 600000 < 900000, so the session still counts.
    // Video never counts.
    return i.playing || System.currentTimeMillis() - MediaHub.lastMusicPlayAt < 15L * 60_000L
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    if (visibility != View.VISIBLE && musicSession()) {
      super.onWindowVisibilityChanged(View.VISIBLE) // com sessão de música, informa visível ao Chromium para não pausar o som
    } else {
      super.onWindowVisibilityChanged(visibility) // sem sessão de música, comportamento padrão
    }
  }

  // Reafirma a visibilidade ao Chromium enquanto houver sessão de música.
  fun forceVisible() {
    // Without a session this does nothing. It never reports the window as hidden.
    if (musicSession()) super.onWindowVisibilityChanged(View.VISIBLE)
  }
}
