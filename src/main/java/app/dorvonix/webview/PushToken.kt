package app.dorvonix.webview

import android.content.Context

/** Guarda o token FCM; a página o lê pela ponte JavaScript. */
object PushToken {
    private const val PREFS = "lann_push"
    private const val KEY = "fcm_token"

    fun save(ctx: Context, token: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()

    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null).orEmpty()
}
