/*
 * Shows a full-screen incoming call or system alert above the lock screen, with the screen kept
 * on. onCreate registers the instance in a weak static reference, then reads CallData from the
 * launching intent. It builds the layout in code and shows the caller's initials until a
 * background thread loads the photo. The reject button cancels the notification and sends the
 * decline off the UI thread, while the answer button opens MainActivity with ACTION_ANSWER.
 * finishCurrent lets other code close whichever instance is registered.
 */
package app.dorvonix.webview

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Tela de chamada recebida em tela cheia — acima da tela de bloqueio, similar à
 * chamada nativa do Android.
 */
class IncomingCallActivity : Activity() {
  /**
   * Set once in onCreate and left null until then, so answer() returns early and decline() skips
   * the server decline when it is absent.
   */
  private var data: CallData? = null
  private lateinit var photoView: ImageView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered first so finishCurrent can close this screen; the weak reference does not keep a
    // destroyed activity in memory.
    current = WeakReference(this)

    // acima da tela de bloqueio e liga a tela (sem exigir destrancar)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // API 27+ uses the Activity methods; older versions fall back to the equivalent window
      // flags.
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // deixa a tela ligada enquanto a tela de chamada/alerta está aberta
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    data = CallData.from(intent)
    setContentView(buildUi(data!!))
    loadPhoto(data!!)
  }

  /**
   * Only swaps the stored intent; data and the layout stay as parsed in onCreate.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
  }

  /**
   * Converts dp to pixels, truncating; at density 2.75, dp(72) gives 198.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  private fun circle(color: Int): GradientDrawable =
    GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

  /**
   * A 72dp circular icon with its label underneath; the label also serves as the content
   * description for accessibility.
   */
  private fun roundButton(icon: Int, color: Int, label: String, onClick: () -> Unit): LinearLayout {
    val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    val btn = ImageView(this).apply {
      setImageResource(icon)
      setColorFilter(Color.WHITE)
      background = circle(color)
      setPadding(dp(20), dp(20), dp(20), dp(20))
      contentDescription = label
      setOnClickListener { onClick() }
    }
    wrap.addView(btn, LinearLayout.LayoutParams(dp(72), dp(72)))
    wrap.addView(TextView(this).apply {
      text = label; setTextColor(Color.WHITE); textSize = 13f; gravity = Gravity.CENTER
      setPadding(0, dp(8), 0, 0)
    })
    return wrap
  }

  private fun buildUi(d: CallData): View {
    val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#14102B")) }

    val col = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(24), dp(64), dp(24), dp(48))
    }

    col.addView(TextView(this).apply {
      // Alarm is checked first, so a message flagged as both alarm and video shows the alert
      // header.
      text = when {
        d.alarm -> "ALERTA DO SISTEMA LANN"
        d.video -> "Chamada de vídeo LANN"
        else -> "Chamada de voz LANN"
      }
      setTextColor(Color.parseColor("#B8B2D6")); textSize = 15f; gravity = Gravity.CENTER
    })

    photoView = ImageView(this).apply {
      background = circle(Color.parseColor("#3A3170"))
      scaleType = ImageView.ScaleType.CENTER_CROP
      setImageResource(R.drawable.ic_call)
      setColorFilter(Color.parseColor("#B8B2D6"))
      setPadding(dp(48), dp(48), dp(48), dp(48))
    }
    col.addView(photoView, LinearLayout.LayoutParams(dp(180), dp(180)).apply { topMargin = dp(48) })

    col.addView(TextView(this).apply {
      text = d.callerName
      setTextColor(Color.WHITE); textSize = 28f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
      setPadding(0, dp(28), 0, 0)
    })
    col.addView(TextView(this).apply {
      text = if (d.alarm) "precisa da sua atenção agora" else "está ligando para você…"
      setTextColor(Color.parseColor("#B8B2D6")); textSize = 16f; gravity = Gravity.CENTER
      setPadding(0, dp(8), 0, 0)
    })

    // A zero-size spacer with weight 1 takes up the free height and pushes the button row to the
    // bottom.
    col.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f))

    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    // Both buttons have width 0 and weight 1, so each gets half of the row.
    row.addView(
      roundButton(R.drawable.ic_call_end, Color.parseColor("#E5484D"),
        if (d.alarm) "Silenciar" else "Recusar") { decline() },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    row.addView(
      roundButton(R.drawable.ic_call, Color.parseColor("#2FB65F"), if (d.alarm) "Abrir" else "Atender") { answer() },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    col.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    root.addView(col, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    return root
  }

  private fun loadPhoto(d: CallData) {
    CallNotifier.appCacheDir = applicationContext.cacheDir
    // Removes the placeholder tint, padding and circle so the 360px initials bitmap fills the
    // view.
    photoView.clearColorFilter(); photoView.setPadding(0, 0, 0, 0); photoView.background = null
    photoView.setImageBitmap(CallNotifier.initialsCircle(d.callerName, 360))
    Thread {
      // If no photo loads, the initials stay on screen.
      val bmp = CallNotifier.loadCircle(d.photo, 360) ?: return@Thread
      runOnUiThread {
        // Skips the update once the activity is finishing.
        if (!isFinishing) {
          photoView.clearColorFilter(); photoView.setPadding(0, 0, 0, 0)
          photoView.background = null
          photoView.setImageBitmap(bmp)
        }
      }
    }.start()
  }

  private fun answer() {
    val d = data ?: return
    CallNotifier.cancelIncoming(this)
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    val launch = d.putInto(Intent(this, MainActivity::class.java))
      .setAction(CallNotifier.ACTION_ANSWER)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // tela de bloqueio acima desta Activity (showWhenLocked): pede para dispensá-la
    // antes de abrir a tela principal
    getSystemService(KeyguardManager::class.java)
      ?.requestDismissKeyguard(this, null)
    startActivity(launch)
    finish()
  }

  private fun decline() {
    val d = data
    CallNotifier.cancelIncoming(this)
    // Errors from the callback are swallowed so finish() still runs.
    try { CallNotifier.onUserDecline?.invoke() } catch (_: Exception) {}
    if (d != null) Thread { CallActionReceiver.decline(d) }.start()
    finish()
  }

  /**
   * Back sends the task to the background instead of closing the call screen.
   */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() { moveTaskToBack(true) }

  /**
   * Clears only if still registered, so a newer instance is not unset by an older one's destroy.
   */
  override fun onDestroy() { if (current?.get() === this) current = null; super.onDestroy() }

  companion object {
    /**
     * Written on the UI thread and read from whatever thread calls finishCurrent.
     */
    @Volatile
    private var current: WeakReference<IncomingCallActivity>? = null

    /** Fecha a tela de chamada recebida, se estiver aberta. */
    fun finishCurrent() {
      val act = current?.get() ?: return
      // Posted to the UI thread because callers may be on any thread.
      act.runOnUiThread { if (!act.isFinishing) act.finish() }
    }
  }
}
