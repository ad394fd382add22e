package app.dorvonix.webview

import android.net.ConnectivityManager
import android.net.Network
import kotlin.jvm.internal.Ref

class WatchNetworkCallback(private val current: Ref.ObjectRef<Network?>, private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { current.element = network; watchNetworkSetOnline(activity, true) }
    /**
     * Only the tracked network going away marks the watch offline. Losing an older network after a
     * newer one arrived leaves it online.
     */
    override fun onLost(network: Network) { if (network == current.element) { current.element = null; watchNetworkSetOnline(activity, false) } }
}
