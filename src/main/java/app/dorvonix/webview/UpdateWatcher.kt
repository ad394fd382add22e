/*
 * Polls the front page in the background, fingerprints its hashed JS and CSS file names, and marks
 * an update pending when the fingerprint differs from the first one seen. A main-thread Handler
 * drives the periodic tick, while check fetches on a new thread and posts back to maybeApply.
 * maybeApply runs apply only when that is allowed and then adopts the latest fingerprint.
 */
package app.dorvonix.webview

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * WebView 用のサイレント自動更新。
 * トップページに埋め込まれた JS/CSS アセットのファイル名を定期的に監視し、
 * 変化を検知したら保留しておき、適用してよいタイミングで apply を呼ぶ。
 */
class UpdateWatcher(
    // 更新を適用してよい状態か
    private val isSafe: () -> Boolean,
    // 画面が表示中か。表示中は復帰時以外には適用しない
    private val isVisible: () -> Boolean,
    private val apply: () -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Set while a fetch thread runs so that overlapping checks are skipped, and cleared in finally
     * even on an early return.
     */
    @Volatile private var checking = false
    @Volatile private var lastCheck = 0L
    /**
     * baseline is the fingerprint the loaded page is taken to match, and latest is the most recent
     * one fetched.
     */
    @Volatile private var baseline: String? = null
    @Volatile private var latest: String? = null
    @Volatile private var pending = false

    fun start() {
        if (running) return
        running = true
        main.postDelayed(tick, FIRST_DELAY_MS)
    }

    fun stop() {
        running = false
        main.removeCallbacks(tick)
    }

    fun onResumed() {
        if (pending) maybeApply(fromResume = true)
        check(force = false, fromResume = true)
    }

    fun onStopped() {
        maybeApply(fromResume = false)
    }

    private fun check(force: Boolean, fromResume: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unless forced, drops checks less than 60 s apart, so a resume 30 s after a tick does not
        // refetch.
        if (checking || (!force && now - lastCheck < MIN_GAP_MS)) return
        checking = true
        lastCheck = now
        Thread {
            try {
                val fp = fingerprint() ?: return@Thread
                latest = fp
                val base = baseline
                // The first successful fetch only records the baseline and does not mark an
                // update.
                if (base == null) baseline = fp
                else if (base != fp) pending = true
                if (pending) main.post { maybeApply(fromResume) }
            } catch (_: Exception) {
                // 検知失敗は無視して次回に持ち越す
            } finally {
                checking = false
            }
        }.start()
    }

    private fun maybeApply(fromResume: Boolean) {
        if (!pending) return
        if (!isSafe()) return
        // 表示中は復帰時以外には適用せず持ち越す
        if (isVisible() && !fromResume) return
        pending = false
        // Adopting latest stops the same fingerprint from marking an update again.
        baseline = latest ?: baseline
        apply()
    }

    private fun fingerprint(): String? {
        val conn = URL("https://site.example/").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 10_000
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("User-Agent", "WebApp/1.0 UpdateWatcher")
            if (conn.responseCode != 200) return null
            // 先頭 MAX_BYTES バイトまでだけ読む
            val html = conn.inputStream.use { input ->
                val buf = ByteArray(MAX_BYTES)
                var total = 0
                // Loops because read may return fewer bytes than asked, and stops at end of stream
                // or at 400000 bytes.
                while (total < MAX_BYTES) {
                    val n = input.read(buf, total, MAX_BYTES - total)
                    if (n <= 0) break
                    total += n
                }
                String(buf, 0, total, Charsets.UTF_8)
            }
            // ハッシュ付きの JS/CSS ファイル名だけを集め、その並びの SHA-256 を指紋にする
            val assets = ASSET.findAll(html).map { it.groupValues[1] }
                .filter { HASHED.containsMatchIn(it) }
                .toSortedSet()
            // A page with no hashed assets returns null, which leaves baseline and pending
            // unchanged.
            if (assets.isEmpty()) return null
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(assets.joinToString("\n").toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val INTERVAL_MS = 3 * 60_000L
        private const val FIRST_DELAY_MS = 20_000L
        private const val MIN_GAP_MS = 60_000L
        private const val MAX_BYTES = 400_000
        private val ASSET = Regex("""(?:src|href)=["']([^"']+\.(?:js|css)(?:\?[^"']*)?)["']""")
        private val HASHED = Regex("""[-._][A-Za-z0-9_]{6,}\.(?:js|css)""")
    }

    private val tick = object : Runnable {
        override fun run() {
            check(force = false)
            // Reschedules itself every three minutes only while running, so stop ends the loop.
            if (running) main.postDelayed(this, INTERVAL_MS)
        }
    }
}
