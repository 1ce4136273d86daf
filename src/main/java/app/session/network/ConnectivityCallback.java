/*
 * Sends both network-available and network-lost callbacks through the same static NetworkMonitor
 * handler, passing the monitor given at construction, so either change takes one path.
 */
package app.session.network;

import android.net.ConnectivityManager;
import android.net.Network;

public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

    public final NetworkMonitor monitor;

    public ConnectivityCallback(NetworkMonitor monitor_) {
        this.monitor = monitor_;
    }

    @Override
    public void onAvailable(Network network) {
        NetworkMonitor.onConnectivityChanged(this.monitor);
    }

    @Override
    public void onLost(Network network) {
        NetworkMonitor.onConnectivityChanged(this.monitor);
    }
}
