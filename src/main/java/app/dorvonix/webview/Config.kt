/*
 * Holds app-wide constants: the home address and the start URL built from it, the keep-warm
 * interval, preload time limits in milliseconds, the asset hosts eligible for caching, and a host
 * check that accepts the home host or any of its subdomains.
 */
package app.dorvonix.webview

object Config {
    const val HOME_URL = "https://home.example"
    const val START_URL = "${HOME_URL}/app"
    const val HOME_HOST = "home.example"
    const val SUPER_CACHE = false
    const val UI_SCALE = 0.9f

    const val WARM_INTERVAL_MIN = 15L                   // keep-warm interval, in minutes
    const val PRELOAD_MAX_MS = 30_000L                  // per-site preload cap
    const val PRELOAD_SKIP_AFTER_MS = 8_000L
    const val PRELOAD_SITE_SILENCE_MS = 10_000L

    val CACHE_HOSTS = listOf(            // asset hosts eligible for caching
        "r2.dev",
        "fonts.googleapis.com",          //   Google Fonts stylesheet
        "fonts.gstatic.com",             //   Google Fonts files
        "cdnjs.cloudflare.com",          //   CDN libraries
        "cdn.jsdelivr.net", "unpkg.com",
    )
    const val SUPABASE_URL = "https://YOUR_PROJECT_REF.supabase.co"
    const val SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    // Only the home host itself and its subdomains are trusted.
    fun isTrustedHost(host: String?) = host != null && (host == HOME_HOST || host.endsWith(".$HOME_HOST"))
    const val CALL_TIMEOUT_MS = 60_000L
    val ASK_ALL_FILES_ACCESS = true
    val FULL_PERMISSIONS = true
}
