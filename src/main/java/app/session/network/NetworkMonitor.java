package app.session.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.session.SessionInstance;
import app.session.network.connection.ConnectionEvent;
import app.view.visibility.TrackedItem;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Watches the default network and adds a ConnectionEvent to the open session whenever the kind of
 * connection changes.
 */
public final class NetworkMonitor {

    /**
     * Looked up on first use from the application context. It may be null.
     */
    public final Lazy<ConnectivityManager> connectivityManager = LazyKt.lazy(() ->
            (ConnectivityManager) ContextHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * The callback registered for the default network, kept so it can be unregistered.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Registers the callback again for a new session, since closing a session unregisters it; a
     * callback that is still registered is rejected and left as it is.
     */
    public void registerCallback() {
        // registerDefaultNetworkCallback exists from API 24; below that no callback is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // A second registration of the same callback throws. Catching it keeps the first
                // registration in place.
                connectivityManager.getValue().registerDefaultNetworkCallback(networkCallback);
            } catch (Exception e) {
                // registration failures are ignored
            }
        }
    }

    /**
     * Re-reads the active network and records it unless the session's timeline already ends in the
     * same kind of connection.
     */
    public static void onConnectivityChanged(NetworkMonitor monitor) {
        SessionInstance session = ServiceLocator.getSessionHandler().currentSession;
        // A session that is being flushed gets no new connection events.
        if (session != null && !session.isFlushing.get()) {
            TrackedItem.addUnique(session.connectionEvents,
                    new ConnectionEvent(monitor.connectionType(), System.currentTimeMillis()));
        }
    }

    /**
     * "wifi", "cellular", "other" for any other transport, or "none" without an active network.
     */
    public String connectionType() {
        ConnectivityManager manager = connectivityManager.getValue();
        // Without a manager the type is "none".
        Network network = manager != null ? manager.getActiveNetwork() : null;
        // The network can drop between the two calls, which also leaves capabilities null.
        NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
        if (capabilities == null) {
            return "none";
        }
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular counts as "wifi".
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        return "other";
    }
}
