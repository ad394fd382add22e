package app.dorvonix.webview

/**
 * Hub singleton que liga o player do app (WebView) ao controle nativo de mídia:
 * a faixa atual fica em [info] e os comandos voltam ao player pelo [commandSink].
 */
object MediaHub {
    /**
     * posMs and durMs are in milliseconds.
     */
    data class Info(
        val playing: Boolean,
        val title: String,       // nome da faixa/vídeo
        val artist: String,      // artista/canal/álbum
        val artUrl: String,      // capa
        val posMs: Long,
        val durMs: Long,
        val hasNext: Boolean,
        val hasPrev: Boolean,
        val isVideo: Boolean,    // vídeo (a página não é mantida ativa em segundo plano)
    )

    @Volatile var info: Info? = null
    /** momento em que música (não vídeo) tocou pela última vez */
    @Volatile var lastMusicPlayAt: Long = 0L
    /** app visível em primeiro plano */
    @Volatile var appVisible = false

    @Volatile var commandSink: ((cmd: String, value: Long) -> Unit)? = null
    /**
     * With no commandSink set, the command is silently dropped.
     */
    fun send(cmd: String, value: Long = 0) {
        commandSink?.invoke(cmd, value)
    }
}
