/*
 * Saves downloads into the public Downloads folder from three sources: HTTP(S) URLs fetched on a
 * background pool, data: URLs decoded in memory, and blobs pushed as base64 chunks through
 * beginBlob, blobChunk and blobEnd (or blobFail). Every source writes through a Sink, which on
 * Android Q and later inserts a pending MediaStore row and on older versions creates a uniquely
 * named file. Each path ends in either finish, which publishes the output and returns a content
 * URI, or abort, which deletes the partial output. One notification id per download lets progress,
 * completion and failure replace or cancel the same notification. Blob jobs wait in a concurrent
 * map between their begin call and their end or fail call.
 */
package app.dorvonix.webview

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Baixa arquivos para a pasta de Downloads (MediaStore no Q+ ou pasta pública
 * abaixo disso), mostra progresso numa notificação "em andamento" e troca para
 * "concluído" ao terminar. Também cobre links data: e blobs recebidos em
 * base64 por partes. Erros viram um toast com o motivo.
 */
object Downloader {

    /**
     * A cached pool gives each URL or data download its own worker thread, with no cap on how many
     * run at once.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Toasts and the browser fallback are posted here so that worker threads never touch UI APIs
     * directly.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Because incrementAndGet runs before use, the first download gets id 3001. The same id also
     * serves as the PendingIntent request code.
     */
    private val notifIds = AtomicInteger(3000)
    private val blobSeq = AtomicInteger(0)
    // blobKey -> job (sink + contexto) entre blobChunk e blobEnd
    private val blobs = ConcurrentHashMap<String, BlobJob>()

    /**
     * Keeps the application context and notification id so that later chunk and end calls, which
     * pass only the key, can still notify.
     */
    private class BlobJob(val ctx: Context, val sink: Sink, val nid: Int)

    // --- pasta pública -------------------------------------------------

    private fun sanitize(raw: String): String {
        // Replaces path separators, reserved characters and control characters with '_', then
        // trims spaces and dots. For example, "../a:b.txt" becomes ".._a_b.txt" and then
        // "_a_b.txt".
        val n = raw.replace(Regex("[\\\\/:*?\"<>|\u0000-\u001F]"), "_").trim().trim('.')
        // The 120-character cap counts from the start, so a very long name can lose its extension.
        return if (n.isEmpty()) "download" else n.take(120)
    }

    /**
     * Used only on the pre-Q path. For an existing "report.pdf" it tries "report (1).pdf", then
     * "report (2).pdf", and so on. A name without a dot, such as "notes", gives "notes (1)".
     */
    private fun uniqueFile(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "")
        var i = 1
        while (f.exists()) {
            f = File(dir, if (ext.isEmpty()) "$base ($i)" else "$base ($i).$ext")
            i++
        }
        return f
    }

    /** Escreve um download em curso sobre MediaStore (Q+) ou pasta pública. */
    class Sink(private val ctx: Context, rawName: String, rawMime: String) {
        val name: String
        val mime: String
        /**
         * Exactly one of uri and file is set, and that choice tells finish and abort which storage
         * to act on.
         */
        private var uri: Uri? = null // Q+
        private var file: File? = null // <= P
        private val out: OutputStream

        init {
            val clean = sanitize(rawName)
            // MIME coerente com a extensão escolhida.
            val ext = clean.substringAfterLast('.', "").lowercase(Locale.ROOT)
            // The extension wins over the supplied MIME type. For example, "photo.jpg" sent as
            // application/octet-stream is stored as image/jpeg.
            val fromExt = if (ext.isNotEmpty()) {
                android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            } else null
            mime = fromExt ?: rawMime.ifBlank { "application/octet-stream" }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, clean)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING=1 keeps the row hidden from other apps until finish clears it.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val u = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: throw IOException("não foi possível criar o arquivo")
                uri = u
                out = ctx.contentResolver.openOutputStream(u)
                    ?: throw IOException("não foi possível abrir o arquivo")
                // On Q and later the display name goes to MediaStore unchanged, so no uniqueFile
                // numbering is applied here.
                name = clean
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                val f = uniqueFile(dir, clean)
                file = f
                out = FileOutputStream(f)
                // Uses the deduplicated file name so that notifications show the name actually
                // written.
                name = f.name
            }
        }

        /**
         * Writes only the first len bytes; fromUrl passes the read count, because the last read
         * rarely fills the buffer.
         */
        fun write(buf: ByteArray, len: Int = buf.size) = out.write(buf, 0, len)

        fun finish(): Uri {
            out.flush(); out.close()
            // Retorna sempre uma content://. No P<, registra o arquivo no
            // scanner antes.
            uri?.let {
                // Clearing IS_PENDING publishes the row to other apps.
                val cv = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                ctx.contentResolver.update(it, cv, null, null)
                return it
            }
            val f = file ?: throw IOException("arquivo inexistente")
            // The scan runs asynchronously, and no callback waits for it.
            android.media.MediaScannerConnection.scanFile(ctx, arrayOf(f.absolutePath), null, null)
            return FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        }

        /**
         * Failures are swallowed so that abort can run inside catch blocks without hiding the
         * original error.
         */
        fun abort() {
            try { out.close() } catch (_: Exception) {}
            try {
                uri?.let { ctx.contentResolver.delete(it, null, null) }
                file?.delete()
            } catch (_: Exception) {}
        }
    }

    // --- entrega -------------------------------------------------------

    private fun toast(ctx: Context, msg: String) {
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    }

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Returns silently when notifications are not allowed, and the download continues anyway.
     */
    private fun progress(ctx: Context, id: Int, name: String, done: Long, total: Long) {
        if (!Notifications.allowed(ctx)) return
        Notifications.ensureChannels(ctx)
        val b = Notification.Builder(ctx, "lann_downloads")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(name)
            .setContentText("Baixando…")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // For example, 3 MB done of 12 MB gives 25. An unknown length (-1 from contentLengthLong)
        // or 0 shows an indeterminate bar, and coerceIn caps the value if more bytes arrive than
        // were announced.
        if (total > 0) b.setProgress(100, ((done * 100) / total).toInt().coerceIn(0, 100), false)
        else b.setProgress(0, 0, true)
        nm(ctx).notify(id, b.build())
    }

    /**
     * The toast is shown even when notifications are not allowed.
     */
    private fun completed(ctx: Context, id: Int, sink: Sink, uri: Uri) {
        toast(ctx, "Download concluído: ${sink.name}")
        if (!Notifications.allowed(ctx)) return
        Notifications.ensureChannels(ctx)
        // FLAG_GRANT_READ_URI_PERMISSION deixa o app que abre a URI lê-la.
        val open = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, sink.mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A per-download request code stops FLAG_UPDATE_CURRENT from overwriting another finished
        // download's intent.
        val pi = PendingIntent.getActivity(
            ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Posting under the same id replaces the ongoing progress notification, though on a
        // different channel.
        val n = Notification.Builder(ctx, "lann_alerts")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(sink.name)
            .setContentText("Download concluído · toque para abrir")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        nm(ctx).notify(id, n)
    }

    private fun fail(ctx: Context, id: Int, reason: String, fallbackUrl: String?) {
        // Removes the stuck "Baixando…" notification before reporting the failure.
        nm(ctx).cancel(id)
        // Fallback pro navegador só vale pra URL http(s) (blob:/data: não abrem fora).
        val open = fallbackUrl?.takeIf { it.startsWith("http") }
        // startsWith("http") accepts both http and https URLs.
        toast(ctx, "Falha no download ($reason)" + if (open != null) ". Abrindo no navegador…" else "")
        if (open != null) {
            main.post {
                // If no app can handle the URL, the exception is ignored and only the toast
                // remains.
                try {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(open))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) {
                }
            }
        }
    }

    // --- HTTP -> arquivo -----------------------------------------------

    /**
     * Abre a URL seguindo redirects manualmente (até 9), enviando o Cookie do
     * WebView a cada salto. Retorna a conexão e a URL final.
     */
    private fun open(startUrl: String, ua: String?, referer: String?): Pair<HttpURLConnection, String> {
        var current = startUrl
        // Makes at most nine requests, so up to eight redirects are followed. If the ninth
        // response is also a redirect, the loop ends and the "too many redirects" exception is
        // thrown.
        repeat(9) {
            val conn = URL(current).openConnection() as HttpURLConnection
            // Redirects are handled manually so that each hop gets its own cookie lookup.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            if (!ua.isNullOrBlank()) conn.setRequestProperty("User-Agent", ua)
            // Cookies are read for the current hop's URL, so a redirect to another host sends that
            // host's cookies.
            val cookie = android.webkit.CookieManager.getInstance().getCookie(current)
            if (!cookie.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookie)
            if (!referer.isNullOrBlank()) conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("Accept", "*/*")
            // Reading responseCode is what actually sends the request.
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                if (loc.isNullOrBlank()) throw IOException("redirecionamento inválido")
                current = URL(URL(current), loc).toString()
                // Acts as continue, moving on to the next attempt.
                return@repeat
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw IOException("HTTP $code")
            }
            // The caller owns the open connection and must disconnect it.
            return conn to current
        }
        throw IOException("redirecionamentos demais")
    }

    fun fromUrl(ctx: Context, url: String, userAgent: String?, contentDisposition: String?, mimeType: String?, referer: String?) {
        val app = ctx.applicationContext
        // The id is taken before queuing so that every notification for this download shares it.
        val id = notifIds.incrementAndGet()
        toast(app, "Baixando…")
        executor.execute {
            var sink: Sink? = null
            var conn: HttpURLConnection? = null
            try {
                val (c, finalUrl) = open(url, userAgent, referer)
                conn = c
                // The server's header takes precedence over the Content-Disposition value that the
                // WebView supplied.
                val cd = conn.getHeaderField("Content-Disposition") ?: contentDisposition
                // Strips parameters, so "text/html; charset=utf-8" becomes "text/html".
                val mime = conn.contentType?.substringBefore(';')?.trim() ?: mimeType
                // Uses the post-redirect URL, which usually carries the real file name.
                val name = URLUtil.guessFileName(finalUrl, cd, mime)
                val s = Sink(app, name, mime.orEmpty())
                sink = s
                val total = conn.contentLengthLong
                progress(app, id, s.name, 0, total)
                val buf = ByteArray(65536)
                var done = 0L
                var lastUi = 0L
                conn.inputStream.use { inp ->
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        s.write(buf, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Limits notification updates to about one every 700 ms, whatever the
                        // chunk rate.
                        if (now - lastUi > 700) {
                            progress(app, id, s.name, done, total)
                            lastUi = now
                        }
                    }
                }
                // Runs after use closes the input stream, so only fully read data is published.
                val uri = s.finish()
                completed(app, id, s, uri)
            } catch (e: Exception) {
                // sink is still null if open or Sink creation failed, in which case there is
                // nothing to delete.
                sink?.abort()
                // Passes the original URL so that fail can offer the browser fallback.
                fail(app, id, e.message ?: "erro", url)
            } finally {
                // Runs on both success and failure.
                conn?.disconnect()
            }
        }
    }

    /** Decodifica um data:[mime][;base64], escreve e notifica como os demais. */
    fun fromDataUrl(ctx: Context, dataUrl: String, nameHint: String?, contentDisposition: String?, mimeType: String?) {
        val app = ctx.applicationContext
        val id = notifIds.incrementAndGet()
        // Unlike fromUrl, this shows no "Baixando…" toast up front.
        executor.execute {
            var sink: Sink? = null
            try {
                // data:[<mediatype>][;base64],<payload>
                val comma = dataUrl.indexOf(',')
                if (comma < 0) throw IOException("link de dados inválido")
                // For "data:image/png;base64,iVBOR…", meta is "image/png;base64".
                val meta = dataUrl.substring(5, comma) // remove "data:"
                // Base64 is detected only when ";base64" is the last parameter before the comma.
                val isB64 = meta.endsWith(";base64")
                // For "data:,hello", meta is blank, so the media type falls back to mimeType or
                // text/plain.
                val mediaType = meta.substringBefore(';').ifBlank { mimeType ?: "text/plain" }
                val payload = dataUrl.substring(comma + 1)
                val bytes = if (isB64) {
                    // Invalid base64 throws, and the catch below reports it as a failure.
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    // URLDecoder turns '+' into a space, so '+' is escaped first to keep it
                    // literal: "a+b" becomes "a%2Bb", which decodes back to "a+b". Through
                    // ISO-8859-1 each %XX gives the byte it names, so binary payloads stay intact,
                    // and raw text keeps its UTF-8 bytes.
                    URLDecoder.decode(String(payload.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1).replace("+", "%2B"), "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
                }
                // An unknown media type falls back to the "bin" extension.
                val ext = android.webkit.MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mediaType) ?: "bin"
                // Precedence is an explicit hint, then Content-Disposition, then a time-stamped
                // name.
                val name = nameHint?.takeIf { it.isNotBlank() }
                    ?: nameFromDisposition(contentDisposition)
                    ?: "download_${System.currentTimeMillis()}.$ext"
                val s = Sink(app, name, mediaType)
                sink = s
                // The whole payload is decoded in memory and written in a single call.
                s.write(bytes)
                val uri = s.finish()
                completed(app, id, s, uri)
            } catch (e: Exception) {
                sink?.abort()
                fail(app, id, e.message ?: "erro", null)
            }
        }
    }

    /**
     * `attachment; filename="r.pdf"` gives "r.pdf", and `filename*=UTF-8''na%C3%AFve.txt` gives
     * "naïve.txt". Only the first match in the header is used.
     */
    private fun nameFromDisposition(cd: String?): String? {
        if (cd.isNullOrBlank()) return null
        val m = Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)
            ?: return null
        return m.groupValues[1].trim().let {
            // '+' is kept literal, and an invalid percent escape returns the raw value.
            try { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") } catch (_: Exception) { it }
        }
    }

    // --- blobs (chunks em base64) --------------------------------------

    /** Inicia um blob e retorna a chave; "" se falhar ao preparar o destino. */
    fun beginBlob(ctx: Context, name: String?, mime: String?): String {
        val app = ctx.applicationContext
        try {
            val ext = android.webkit.MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime ?: "") ?: "bin"
            val finalName = name?.takeIf { it.isNotBlank() } ?: "download_${System.currentTimeMillis()}.$ext"
            // The destination is created synchronously on the caller's thread, so storage errors
            // surface immediately.
            val sink = Sink(app, finalName, mime ?: "")
            // Keys look like "b1", "b2" and so on, and are never empty, so "" unambiguously
            // signals failure.
            val key = "b" + blobSeq.incrementAndGet()
            val nid = notifIds.incrementAndGet()
            blobs[key] = BlobJob(app, sink, nid)
            // The blob's total size is never given, so the bar stays indeterminate.
            progress(app, nid, sink.name, 0, 0)
            return key
        } catch (e: Exception) {
            toast(app, "Falha no download (${e.message ?: "erro"})")
            return ""
        }
    }

    fun blobChunk(id: String, base64: String) {
        // Unknown keys, including chunks arriving after an end or fail call, are ignored.
        val job = blobs[id] ?: return
        try {
            // Each chunk is decoded on its own, so every chunk must be complete base64.
            job.sink.write(Base64.decode(base64, Base64.DEFAULT))
        } catch (e: Exception) {
            // The job is removed first so that any later chunks for this key are dropped.
            blobs.remove(id); job.sink.abort(); fail(job.ctx, job.nid, e.message ?: "erro", null)
        }
    }

    fun blobEnd(id: String) {
        // Removing before finishing makes a repeated blobEnd a no-op.
        val job = blobs.remove(id) ?: return
        try {
            val uri = job.sink.finish()
            completed(job.ctx, job.nid, job.sink, uri)
        } catch (e: Exception) {
            job.sink.abort(); fail(job.ctx, job.nid, e.message ?: "erro", null)
        }
    }

    /**
     * The key may be unknown, for example when beginBlob returned "", and the user is still told
     * of the failure.
     */
    fun blobFail(ctx: Context, id: String) {
        val job = blobs.remove(id)
        if (job != null) {
            job.sink.abort()
            fail(job.ctx, job.nid, "não foi possível ler o arquivo", null)
        } else {
            val app = ctx.applicationContext
            toast(app, "Falha no download (não foi possível ler o arquivo)")
        }
    }
}
