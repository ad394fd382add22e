/*
 * Posts the notifications for incoming calls, missed calls and messages. startRinging passes the
 * call data to CallRingService as a foreground service. If that start throws, postFallback posts
 * the same incoming-call notification directly and cancels it with a main-thread timer. Both paths
 * build the notification with buildIncoming under the id NOTIF_CALL. Caller and message photos are
 * downloaded into a temp file in appCacheDir, size-capped, downsampled and cut into a circle, and
 * initialsCircle gives an avatar that needs no network. Missed calls use id NOTIF_CALL + 1, and
 * messages use a hash of their tag or url.
 */
package app.dorvonix.webview

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Notificações de chamada e de mensagem do LANN. Se a foto não carrega, o
 * aro cai para um avatar gerado com a INICIAL do nome.
 *
 *   startRinging(data)  → CallRingService (foreground)
 *   cancelIncoming      → para o serviço e limpa a UI
 *   showMissed          → notificação de chamada perdida
 *   showMessage         → notificação de mensagem navegável
 */
object CallNotifier {

    const val NOTIF_CALL = 2001
    const val ACTION_ANSWER = "app.dorvonix.webview.CALL_ANSWER"
    const val ACTION_DECLINE = "app.dorvonix.webview.CALL_DECLINE"
    const val ACTION_OPEN = "app.dorvonix.webview.OPEN_URL"
    /**
     * FLAG_UPDATE_CURRENT makes a later PendingIntent with the same request code replace the
     * extras of the earlier one. Because the request codes here are fixed (10–13), each new call
     * overwrites the call data held by the previous call's buttons.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** Diretório onde as fotos baixadas são gravadas temporariamente. */
    @Volatile
    var appCacheDir: File? = null

    /** Ação opcional executada quando o usuário recusa a chamada. */
    @Volatile
    var onUserDecline: (() -> Unit)? = null

    /** Lê o stream inteiro; devolve null se passar de [limit] bytes. */
    private fun readLimited(input: InputStream, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n < 0) return out.toByteArray()
            total += n
            if (total > limit) return null
            out.write(buf, 0, n)
        }
    }

    /**
     * Download PARA ARQUIVO temporário (limite de 20 MB) e recorte circular.
     * Devolve null se a foto não puder ser baixada ou decodificada.
     */
    fun loadCircle(url: String, size: Int): Bitmap? {
        // The prefix check admits both http and https. An empty icon string stops here with null,
        // so showMessage then posts without a large icon.
        if (!url.startsWith("http")) return null
        // appCacheDir must be set first; startRinging, CallRingService and showMessage each assign
        // it before downloading.
        val dir = appCacheDir ?: return null
        // The file is created before the try, so the finally block always has a file to delete.
        val tmp = File.createTempFile("lann_photo", ".tmp", dir)
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            // Any non-2xx status returns null, and the finally block still removes the temp file.
            if (conn.responseCode !in 200..299) return null
            val ok = conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    var total = 0L
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The cap is 20 MiB. return@use targets the inner use lambda, so its false
                        // becomes the outer lambda's result, and both streams are closed.
                        if (total > 20L * 1024 * 1024) return@use false
                        out.write(buf, 0, n)
                    }
                    true
                }
            }
            if (!ok) return null
            return decodeCircle(tmp, size)
        } catch (_: Throwable) {
            return null
        } finally {
            tmp.delete()
        }
    }

    private fun decodeCircle(file: File, size: Int): Bitmap? {
        // The first pass only reads dimensions. For data that is not an image, outWidth and
        // outHeight stay non-positive, and the minSide check rejects it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val minSide = minOf(bounds.outWidth, bounds.outHeight)
        if (minSide <= 0) return null
        var sample = 1
        // The sample doubles while the sampled short side still reaches size, so the decoded
        // bitmap never falls below size. Example: minSide 1000, size 256: 1000/2=500 ≥ 256 gives
        // sample 2, then 1000/4=250 < 256 stops, so the image decodes at about 500 px.
        while (minSide / (sample * 2) >= size) sample *= 2
        val src = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        // This is a centre crop. Example: a 500×400 bitmap with size 256 gives crop 400 and scale
        // 0.64, and x shifts by −(100/2)·0.64 = −32. The middle 400×400 square therefore fills the
        // 256×256 output.
        val crop = minOf(src.width, src.height)
        val scale = size.toFloat() / crop
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                -(src.width - crop) / 2f * scale,
                -(src.height - crop) / 2f * scale
            )
        }
        val shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            .apply { setLocalMatrix(matrix) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The circle's radius is half the width and it is filled through the shader. The corners
        // of the ARGB_8888 bitmap stay transparent.
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    /** Avatar placeholder: primeira letra do nome sobre roxo. */
    fun initialsCircle(name: String, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6B4EFF") })
        // Takes the first letter or digit after trimming and uppercases it. " ana" gives "A", and
        // a name with no letters or digits (or an empty one) gives "L".
        val letter = name.trim().firstOrNull { it.isLetterOrDigit() }
            ?.uppercaseChar()?.toString() ?: "L"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Ascent is negative and descent positive, so subtracting half their sum places the
        // glyph's vertical middle at the circle's centre.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, paint)
        return out
    }

    private fun getNotificationManager(ctx: Context): NotificationManager =
        ctx.getSystemService(NotificationManager::class.java)

    fun buildIncoming(ctx: Context, d: CallData, photo: Bitmap?): Notification {
        // The same intent serves as the tap action and the full-screen intent, so a locked device
        // opens IncomingCallActivity directly.
        val fullIntent = PendingIntent.getActivity(
            ctx, 10,
            d.putInto(Intent(ctx, IncomingCallActivity::class.java))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            FLAGS
        )
        val answer = PendingIntent.getActivity(
            ctx, 11,
            d.putInto(Intent(ctx, MainActivity::class.java))
                .setAction(ACTION_ANSWER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            FLAGS
        )
        // Decline goes to a broadcast receiver rather than an activity, so refusing does not bring
        // the app forward.
        val decline = PendingIntent.getBroadcast(
            ctx, 12,
            d.putInto(Intent(ctx, CallActionReceiver::class.java)).setAction(ACTION_DECLINE),
            FLAGS
        )
        // alarm wins over video; a call with both flags shows the alert text.
        val text = when {
            d.alarm -> "ALERTA DO SISTEMA · toque para ver"
            d.video -> "Chamada de vídeo LANN"
            else -> "Chamada de voz LANN"
        }
        val builder = Notification.Builder(ctx, "lann_calls_v2")
        // API 31+ uses CallStyle, with the photo as the Person icon. Older versions get plain
        // actions whose labels switch for alarms.
        if (Build.VERSION.SDK_INT >= 31) {
            val caller = Person.Builder().setName(d.callerName).setImportant(true).apply {
                if (photo != null) setIcon(Icon.createWithBitmap(photo))
            }.build()
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer))
                .setContentText(text)
        } else {
            builder.setContentTitle(d.callerName)
                .setContentText(text)
                .apply { if (photo != null) setLargeIcon(photo) }
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_call_end),
                        if (d.alarm) "Silenciar" else "Recusar", decline).build()
                )
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_call),
                        if (d.alarm) "Abrir" else "Atender", answer).build()
                )
        }
        // FLAG_INSISTENT repeats the sound until the notification is cancelled. setOnlyAlertOnce
        // keeps reposts with the same id, such as the later photo update, from alerting again, and
        // setTimeoutAfter removes the notification after Config.CALL_TIMEOUT_MS.
        return builder
            .setSmallIcon(R.drawable.ic_stat_lann)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(fullIntent)
            .setFullScreenIntent(fullIntent, true)
            .setTimeoutAfter(Config.CALL_TIMEOUT_MS)
            .build()
            .apply { flags = flags or Notification.FLAG_INSISTENT }
    }

    /** Amarra o cache de disco e delega ao serviço de toque. */
    fun startRinging(ctx: Context, d: CallData) {
        val app = ctx.applicationContext
        // This is set before the service starts, so a photo download has a directory even on the
        // first call.
        appCacheDir = app.cacheDir
        Notifications.ensureChannels(app)
        val intent = d.putInto(Intent(app, CallRingService::class.java))
        try {
            // If starting the foreground service throws, the notification is posted without it,
            // and the call still shows (without a photo).
            app.startForegroundService(intent)
        } catch (_: Exception) {
            // O serviço não pôde subir: publica a notificação sem ele.
            postFallback(app, d)
        }
    }

    /** Notificação sem o serviço, cancelada pelo Handler principal após 60s. */
    fun postFallback(ctx: Context, d: CallData) {
        Notifications.ensureChannels(ctx)
        // The photo is null here, so the fallback shows no avatar.
        getNotificationManager(ctx).notify(NOTIF_CALL, buildIncoming(ctx, d, null))
        Handler(Looper.getMainLooper()).postDelayed({
            getNotificationManager(ctx).cancel(NOTIF_CALL)
        }, Config.CALL_TIMEOUT_MS)
    }

    fun cancelIncoming(ctx: Context) {
        // A failure to stop the service is ignored so that the notification cancel below always
        // runs. That cancel also clears a notification posted by postFallback.
        try { ctx.stopService(Intent(ctx, CallRingService::class.java)) } catch (_: Exception) {}
        getNotificationManager(ctx).cancel(NOTIF_CALL)
        IncomingCallActivity.finishCurrent()
    }

    /** Chamada perdida: o toque abre a URL da chamada no app. */
    fun showMissed(ctx: Context, d: CallData) {
        Notifications.ensureChannels(ctx)
        // Request code 13 is fixed, so with FLAG_UPDATE_CURRENT the latest missed call's URL
        // replaces the earlier one in the pending intent.
        val open = PendingIntent.getActivity(
            ctx, 13,
            Intent(ctx, MainActivity::class.java).setAction(ACTION_OPEN)
                .putExtra("lann_url", d.url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP), FLAGS)
        val n = Notification.Builder(ctx, "lann_messages_v2")
            .setSmallIcon(R.drawable.ic_stat_lann)
            .setContentTitle("Chamada perdida")
            .setContentText(d.callerName)
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(open).build()
        // NOTIF_CALL + 1 keeps this notification apart from the ringing one, which is cancelled
        // under NOTIF_CALL. Each new missed call replaces the previous missed-call notice.
        getNotificationManager(ctx).notify(NOTIF_CALL + 1, n)
    }

    /** Mensagem: a mesma tag substitui a notificação anterior; o toque abre a URL. */
    fun showMessage(ctx: Context, data: Map<String, String>) {
        Notifications.ensureChannels(ctx)
        // A blank title falls back to "LANN", and a blank url falls back to "/app/avisos".
        val title = data["title"].orEmpty().ifBlank { "LANN" }
        val body = data["body"].orEmpty()
        val url = data["url"].orEmpty().ifBlank { "/app/avisos" }
        val tag = data["tag"]
        // The id doubles as the notification id and the PendingIntent request code. Messages with
        // equal tags (or, without a tag, equal urls) replace each other and share one intent.
        // Example: untagged messages with blank urls all hash "/app/avisos" to one id.
        val id = (tag ?: url).hashCode()
        val open = PendingIntent.getActivity(
            ctx, id,
            Intent(ctx, MainActivity::class.java).setAction(ACTION_OPEN)
                .putExtra("lann_url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP), FLAGS)
        appCacheDir = ctx.applicationContext.cacheDir
        // The download runs on the calling thread and can block it for the connect and read
        // timeouts.
        val icon = loadCircle(data["icon"].orEmpty(), 192)
        val n = Notification.Builder(ctx, "lann_messages_v2")
            .setSmallIcon(R.drawable.ic_stat_lann)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .apply { if (icon != null) setLargeIcon(icon) }
            .build()
        getNotificationManager(ctx).notify(id, n)
    }
}
