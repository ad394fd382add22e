/*
 * Serves cached static web assets back to a WebView and fills that cache in the background.
 * `intercept` runs on each request: on a hit it streams the stored body and may start a background
 * revalidation, and on a miss it returns null and queues a fetch. `fetchAndStore` runs on a
 * two-thread pool and writes a `.bin` body and a `.meta` properties file named by the SHA-1 of the
 * URL; `trim` evicts by modification time. `init` must run first, since every other path bails out
 * while `dir` is null. `warm` pre-fetches assets that a page's HTML links to.
 */
package app.dorvonix.webview

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Cache do próprio app de assets estáticos (JS/CSS/fontes/imagens/_next/static).
 *  - Mecanismo: WebViewClient.shouldInterceptRequest -> WebResourceResponse.
 *  - Storage: filesDir/supercache.
 *  - Preenchimento: thread pool de baixa prioridade, só em rede não tarifada, sem economia de energia, sem low-RAM.
 *  - Estratégia: usa se tiver; stale-while-revalidate (serve + refresca em background).
 *  - Invalidação: por versionName do app (apaga tudo ao atualizar).
 *  - Limite: LRU por último uso, teto 300 MB.
 */
object SuperCache {
    /**
     * Part of the marker string, so raising it wipes the store on the next `init` just as a new
     * versionName does.
     */
    private const val VERSION = "1"
    /**
     * 314,572,800 bytes; `trim` compares the summed `.bin` sizes against this.
     */
    private const val MAX_BYTES = 300L * 1024 * 1024
    private const val MAX_ENTRY = 8L * 1024 * 1024
    private const val REVALIDATE_AFTER_MS = 10 * 60 * 1000L // checa o servidor em segundo plano a cada 10 min

    /**
     * Null until `init` succeeds, and null again if setup threw, which turns every public entry
     * point into a no-op.
     */
    @Volatile private var dir: File? = null
    @Volatile private var appCtx: Context? = null

    // extensões tratadas como assets estáticos
    private val STATIC_EXT = setOf("js", "mjs", "css", "woff", "woff2", "ttf", "otf", "png", "jpg", "jpeg", "webp", "gif", "svg", "ico", "avif")

    /**
     * Two daemon threads at background priority; fills, revalidations, `trim` and `warm` all share
     * this queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2, object : ThreadFactory {
        override fun newThread(r: Runnable) = Thread({
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Exception) {}
            r.run()
        }, "lann-cache").apply { isDaemon = true }
    })
    /**
     * Cache keys currently being fetched, so a burst of requests for one URL starts only one
     * download.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    /**
     * Counts completed full stores; every 40th one schedules a `trim`.
     */
    private val stores = AtomicInteger(0)

    /**
     * Only the first successful call does anything; a failed call leaves `dir` null, so a later
     * call retries.
     */
    fun init(ctx: Context) {
        if (dir != null) return
        appCtx = ctx.applicationContext
        val d = File(ctx.filesDir, "supercache")
        val marker = File(d, "version")
        val code = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.versionName ?: ""
        } catch (_: Exception) { "" }
        // For example `"1-2.3.0"`. A missing marker reads as `""`, which never matches, so a fresh
        // directory is wiped and then stamped.
        val expected = "$VERSION-$code"
        try {
            val current = if (marker.exists()) marker.readText() else ""
            if (current != expected) {
                d.deleteRecursively() // versionName mudou -> invalida tudo (atualização do app)
                d.mkdirs()
                marker.writeText(expected)
            } else d.mkdirs()
            dir = d
        } catch (_: Exception) { dir = null }
    }

    private fun canPrefetch(): Boolean {
        val ctx = appCtx ?: return false
        return try {
            val pm = ctx.getSystemService(PowerManager::class.java)
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val am = ctx.getSystemService(ActivityManager::class.java)
            val saver = pm?.isPowerSaveMode ?: false
            // No ConnectivityManager counts as metered, so background work stops; missing power or
            // activity services do not block it.
            val metered = cm?.isActiveNetworkMetered ?: true
            val lowRam = am?.isLowRamDevice ?: false
            !saver && !metered && !lowRam
        } catch (_: Exception) { false }
    }

    private fun isCacheable(uri: Uri): Boolean {
        if (uri.scheme != "https") return false
        val host = uri.host ?: return false
        // Rejects only when the host is neither accepted by `Config.isTrustedHost` nor equal to,
        // or a subdomain of, a `CACHE_HOSTS` entry.
        if (!Config.isTrustedHost(host) && Config.CACHE_HOSTS.none { host == it || host.endsWith(".$it") }) return false
        val path = (uri.path ?: "").lowercase()
        if (path.contains("/api/")) return false
        // Takes the text after the last dot of the whole path, so a path with no dot yields `""`
        // and `/v1.2/app` yields `"2/app"`; neither is in `STATIC_EXT`.
        val ext = path.substringAfterLast('.', "")
        return ext in STATIC_EXT || path.contains("/_next/static/") || path.contains("/assets/")
    }

    /**
     * 40 lowercase hex characters, used as a filename-safe key for the URL.
     */
    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private data class Meta(val time: Long, val mime: String, val charset: String?, val etag: String?, val lastModified: String?)

    /**
     * Any parse failure, including a non-numeric time, returns null, which `intercept` treats as a
     * miss. A missing time reads as 0, so the entry always counts as stale.
     */
    private fun readMeta(f: File): Meta? {
        if (!f.exists()) return null
        return try {
            val p = Properties(); FileInputStream(f).use { p.load(it) }
            Meta(p.getProperty("time", "0").toLong(), p.getProperty("mime", "application/octet-stream"),
                p.getProperty("charset"), p.getProperty("etag"), p.getProperty("lastModified"))
        } catch (_: Exception) { null }
    }

    private fun writeMeta(f: File, m: Meta) {
        val p = Properties()
        p.setProperty("time", m.time.toString())
        p.setProperty("mime", m.mime)
        m.charset?.let { p.setProperty("charset", it) }
        m.etag?.let { p.setProperty("etag", it) }
        m.lastModified?.let { p.setProperty("lastModified", it) }
        // Written aside and renamed into place, as the body is, so an intercept never reads a
        // half-written meta.
        val tmp = File(f.path + ".tmp${System.nanoTime()}")
        FileOutputStream(tmp).use { p.store(it, null) }
        if (!tmp.renameTo(f)) { tmp.delete(); throw IOException("não foi possível gravar") }
    }

    /** Chamado no thread de intercept. Retorna response cacheada, ou null (deixa a WebView atender). */
    fun intercept(req: WebResourceRequest): WebResourceResponse? {
        // Rejects non-GET requests and any request carrying Range or Authorization.
        val d = dir ?: return null
        if (!req.method.equals("GET", ignoreCase = true)) return null
        val hdrs = req.requestHeaders
        // só cacheia requisições simples ("puras"): sem Range / Authorization
        if (hdrs != null) for (k in hdrs.keys) {
            if (k.equals("Range", true) || k.equals("Authorization", true)) return null
        }
        val uri = req.url
        if (!isCacheable(uri)) return null
        return try {
            val urlStr = req.url.toString()
            val key = sha1(urlStr)
            val body = File(d, "$key.bin")
            // The meta is read only when a body exists. A body without meta is treated as a miss
            // and is fetched again.
            val meta = if (body.exists()) readMeta(File(d, "$key.meta")) else null
            if (meta != null) {
                // Stale-while-revalidate: the current copy is served now, and a successful refresh
                // replaces the files for later requests.
                if (System.currentTimeMillis() - meta.time > REVALIDATE_AFTER_MS) revalidate(urlStr, key, meta)
                // The body's mtime doubles as the LRU timestamp for `trim`.
                touch(body)
                respond(meta, body)
            } else {
                enqueueFill(urlStr, key, hdrs) // miss: busca em segundo plano (vira hit depois)
                null
            }
        } catch (_: Exception) { null }
    }

    private fun respond(m: Meta, body: File): WebResourceResponse {
        // Decides the default charset. For example, `image/svg+xml` gets `utf-8`, while
        // `image/png` gets no encoding unless one was stored.
        val text = m.mime.startsWith("text/") || m.mime.contains("javascript") || m.mime.contains("json") || m.mime.contains("xml") || m.mime.contains("svg")
        val enc = m.charset ?: if (text) "utf-8" else null
        return WebResourceResponse(m.mime, enc, 200, "OK",
            hashMapOf("Access-Control-Allow-Origin" to "*"),
            FileInputStream(body))
    }

    private fun touch(body: File) {
        val now = System.currentTimeMillis()
        // Writes the timestamp at most once an hour per file, so frequent hits do not cause a disk
        // write on each request.
        if (now - body.lastModified() > 60 * 60 * 1000L) body.setLastModified(now)
    }

    private fun enqueueFill(url: String, key: String, reqHeaders: Map<String, String>?) {
        if (!canPrefetch()) return
        // `add` returns false if the key is already being fetched, so the duplicate request is
        // dropped.
        if (!inFlight.add(key)) return
        // Takes a snapshot of the request headers before the task leaves the intercept thread.
        val hdrs = reqHeaders?.let { HashMap(it) }
        executor.execute {
            try { fetchAndStore(url, key, hdrs, null) } finally { inFlight.remove(key) }
        }
    }

    /**
     * Passes no request headers, so the fetch uses the global `userAgent` and the conditional
     * headers from `prev`.
     */
    private fun revalidate(url: String, key: String, prev: Meta) {
        if (!canPrefetch()) return
        if (!inFlight.add(key)) return
        executor.execute {
            try { fetchAndStore(url, key, null, prev) } finally { inFlight.remove(key) }
        }
    }

    /**
     * Returns the new or refreshed Meta, or null when the response is not stored. Any exception
     * removes the temp file and closes the connection.
     */
    private fun fetchAndStore(url: String, key: String, reqHeaders: Map<String, String>?, prev: Meta?): Meta? {
        val d = dir ?: return null
        var tmp: File? = null
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 20000
            conn.instanceFollowRedirects = true
            // User-Agent: usa o repassado da requisição (mesmo UA que a WebView montou); senão o global.
            val ua = reqHeaders?.get("User-Agent") ?: userAgent
            if (ua.isNotBlank()) conn.setRequestProperty("User-Agent", ua)
            reqHeaders?.get("Accept")?.let { conn.setRequestProperty("Accept", it) }
            reqHeaders?.get("Accept-Language")?.let { conn.setRequestProperty("Accept-Language", it) }
            reqHeaders?.get("Referer")?.let { conn.setRequestProperty("Referer", it) }
            // Sends the WebView's own cookies for the URL, so assets that need the session can
            // still be fetched.
            CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Cookie", it) }
            prev?.etag?.let { conn.setRequestProperty("If-None-Match", it) }
            prev?.lastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
            val code = conn.responseCode
            // A 304 only refreshes the stored time. The body is kept, and the call does not count
            // toward the `trim` counter.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && prev != null) {
                val m = prev.copy(time = System.currentTimeMillis())
                writeMeta(File(d, "$key.meta"), m)
                conn.disconnect(); return m
            }
            if (code != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null }
            val cc = conn.getHeaderField("Cache-Control")?.lowercase() ?: ""
            // Honours a server `no-store` by not storing anything. An existing entry is left as it
            // is.
            if ("no-store" in cc) { conn.disconnect(); return null }
            val ctype = conn.contentType ?: "application/octet-stream"
            val mime = ctype.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
            // Only the media type before `;` is compared, so `text/html; charset=utf-8` is
            // excluded too.
            if (mime == "text/html") { conn.disconnect(); return null } // HTML dinâmico nunca entra no cache
            val len = conn.contentLengthLong
            // `contentLengthLong` is -1 when the length is unknown, so this passes. The streaming
            // check below still enforces the 8 MB cap.
            if (len > MAX_ENTRY) { conn.disconnect(); return null } // não cacheia arquivos grandes demais
            // Downloads into a uniquely named temp file, so a reader of `.bin` never sees a
            // partial body.
            tmp = File(d, "$key.tmp${System.nanoTime()}")
            var written = 0L
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(32768)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        written += n
                        if (written > MAX_ENTRY) throw IOException("arquivo grande demais")
                        out.write(buf, 0, n)
                    }
                }
            }
            // For example, `text/css; charset="UTF-8"` gives `UTF-8`.
            val charsetHdr = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(ctype)?.groupValues?.get(1)?.trim()?.trim('"')
            val body = File(d, "$key.bin")
            if (!tmp.renameTo(body)) throw IOException("não foi possível gravar")
            // Clearing `tmp` stops the catch block from deleting what is now the live body.
            tmp = null
            val now = System.currentTimeMillis()
            val meta = Meta(now, mime, charsetHdr, conn.getHeaderField("ETag"), conn.getHeaderField("Last-Modified"))
            writeMeta(File(d, "$key.meta"), meta)
            // The trim goes through the pool queue rather than running on this thread.
            if (stores.incrementAndGet() % 40 == 0) executor.execute { trim() }
            conn.disconnect()
            meta
        } catch (_: Exception) {
            tmp?.delete(); conn?.disconnect(); null
        }
    }

    /**
     * Only `.bin` sizes are counted; `.meta` files and stray temp files are not.
     */
    private fun trim() {
        val d = dir ?: return
        try {
            val files = d.listFiles { f -> f.name.endsWith(".bin") } ?: return
            var total = 0L
            for (f in files) total += f.length()
            if (total <= MAX_BYTES) return
            // Evicts the least recently touched files until the total is at most 240 MB
            // (251,658,240 bytes). This leaves headroom, so `trim` does not run again straight
            // after the next store.
            for (f in files.sortedBy { it.lastModified() }) { // mais antigo primeiro
                if (total <= MAX_BYTES * 4 / 5) break
                total -= f.length()
                f.delete()
                File(d, f.name.removeSuffix(".bin") + ".meta").delete()
            }
        } catch (_: Exception) {}
    }

    /**
     * Stamped on every call, even when prefetching is then skipped.
     */
    @Volatile var lastWarm = 0L

    /** Aquece o cache: baixa a página (com os cookies da sessão) e busca em segundo plano os assets cacheáveis nela citados. Só em rede não tarifada. */
    fun warm(pageUrl: String) {
        val d = dir ?: return
        lastWarm = System.currentTimeMillis()
        if (!canPrefetch()) return
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(pageUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 20000
                if (userAgent.isNotBlank()) conn.setRequestProperty("User-Agent", userAgent)
                CookieManager.getInstance().getCookie(pageUrl)?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Cookie", it) }
                // A non-200 page ends the task. The connection is still closed in `finally`.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@execute
                val html = conn.inputStream.bufferedReader().use { it.readText() }
                val base = URL(pageUrl)
                val found = LinkedHashSet<String>()
                // Matches only quoted `src`/`href` values. Each one is resolved against the page
                // URL and kept only if `isCacheable` accepts it; the LinkedHashSet removes
                // duplicates and keeps page order.
                Regex("""(?:src|href)\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE).findAll(html).forEach { m ->
                    try {
                        val abs = URL(base, m.groupValues[1]).toString()
                        val uri = Uri.parse(abs)
                        if (isCacheable(uri)) found.add(abs)
                    } catch (_: Exception) {}
                }
                // Caps one warm-up at 40 assets. They are fetched one after another on this worker
                // thread, and only when missing or stale.
                for (u in found.take(40)) {
                    val key = sha1(u)
                    val meta = if (File(d, "$key.bin").exists()) readMeta(File(d, "$key.meta")) else null
                    if (meta == null) fetchAndStore(u, key, null, null)
                    else if (System.currentTimeMillis() - meta.time > REVALIDATE_AFTER_MS) fetchAndStore(u, key, null, meta)
                }
            } catch (_: Exception) {
            } finally { try { conn?.disconnect() } catch (_: Exception) {} }
        }
    }

    // userAgent global (fallback) — vazio quando não definido.
    @Volatile var userAgent: String = ""
}
