/*
 * The app's start on its host here, Robolectric (not a test): runs the stand-in home site, opens
 * MainActivity as the launcher does and prints what the app shows.
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package app.dorvonix.webview.stubs

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.dorvonix.webview.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        HomeSite.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf(activity.web)
        println("MainActivity started; the WebView loaded ${web.lastLoadedUrl}")
        println("JavaScript bridge: window.${MainActivity.BRIDGE}")
        val posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
        println("Notifications posted: ${posted.size}")
        posted.forEach { println("  ${it.channelId}: ${it.extras.getCharSequence("android.title")}") }
    }
}
