/*
 * Carries an incoming call or alarm between a string data map and Intent extras. from(map) builds
 * it with fallbacks, putInto writes each field under the K_ keys, and from(Intent) reads those
 * keys back.
 */
package app.dorvonix.webview

import android.content.Intent

/**
 * Datos de una llamada entrante o alarma. Se leen de un mapa de datos o de los extras de un
 * intent, y se copian a los extras de un intent.
 */
data class CallData(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val photo: String,
    val toId: String,
    val video: Boolean,
    val url: String,       // ruta /app/... a abrir
    val alarm: Boolean = false
) {
    /**
     * Mutates and returns the same intent, so the call can be chained.
     */
    fun putInto(i: Intent): Intent = i.apply {
        putExtra(K_ID, callId)
        putExtra(K_CALLER, callerId)
        putExtra(K_NAME, callerName)
        putExtra(K_PHOTO, photo)
        putExtra(K_TO, toId)
        putExtra(K_VIDEO, video)
        putExtra(K_URL, url)
        putExtra(K_ALARM, alarm)
    }

    /**
     * putInto and from(Intent) share these keys, so renaming one breaks the round trip.
     */
    companion object {
        const val K_ID = "lann_call_id"
        const val K_CALLER = "lann_caller_id"
        const val K_NAME = "lann_caller_name"
        const val K_PHOTO = "lann_caller_photo"
        const val K_TO = "lann_to_id"
        const val K_VIDEO = "lann_video"
        const val K_URL = "lann_url"
        const val K_ALARM = "lann_alarm"

        /**
         * A blank callerName falls back to title, then "LANN", and a blank photo falls back to
         * icon. video and alarm are true only when the value is exactly "video" or "alarm".
         */
        fun from(map: Map<String, String>) = CallData(
            callId = map["call_id"].orEmpty(),
            callerId = map["caller_id"].orEmpty(),
            callerName = map["caller_name"].orEmpty().ifBlank { map["title"].orEmpty().ifBlank { "LANN" } },
            photo = map["caller_photo"].orEmpty().ifBlank { map["icon"].orEmpty() },
            toId = map["to_id"].orEmpty(),
            video = map["call_type"] == "video",
            url = map["url"].orEmpty().ifBlank { "/app/mensajes" },
            alarm = map["kind"] == "alarm"
        )

        /**
         * Missing extras become empty strings or false, and callerName has no title fallback here.
         */
        fun from(i: Intent) = CallData(
            callId = i.getStringExtra(K_ID).orEmpty(),
            callerId = i.getStringExtra(K_CALLER).orEmpty(),
            callerName = i.getStringExtra(K_NAME).orEmpty().ifBlank { "LANN" },
            photo = i.getStringExtra(K_PHOTO).orEmpty(),
            toId = i.getStringExtra(K_TO).orEmpty(),
            video = i.getBooleanExtra(K_VIDEO, false),
            url = i.getStringExtra(K_URL).orEmpty().ifBlank { "/app/mensajes" },
            alarm = i.getBooleanExtra(K_ALARM, false)
        )
    }
}
