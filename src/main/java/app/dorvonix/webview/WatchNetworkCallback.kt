/*
 * Reports online when any network becomes available and offline only when the most recently
 * available network is lost.
 */
package app.dorvonix.webview

import android.net.ConnectivityManager
import android.net.Network

class WatchNetworkCallback(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    private var current: Network? = null
    override fun onAvailable(network: Network) { current = network; watchNetworkSetOnline(activity, true) }
    override fun onLost(network: Network) { if (network == current) { current = null; watchNetworkSetOnline(activity, false) } }
}
