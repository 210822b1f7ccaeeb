/*
 * Passes network availability changes from ConnectivityManager on to a NetworkStateListener. The
 * constructor builds one callback object that startMonitoring registers and stopMonitoring
 * unregisters, so both calls must use this same instance. stopMonitoring logs instead of throwing
 * when the callback is not registered.
 */
package de.brabevia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import de.brabevia.zlog.ZLog;

public class NetworkConnectivityMonitor {

    private final ConnectivityManager connectivityManager;
    private final NetworkStateListener networkStateListener;
    private final NetworkCallback networkCallback;

    public NetworkConnectivityMonitor(Context context, NetworkStateListener listener) {
        this.networkStateListener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new NetworkCallback();
    }

    public void startMonitoring() {
        // Transport types added to one request are alternatives, so a Wi-Fi or a cellular network
        // with internet capability matches.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    public void stopMonitoring() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException e) {
            ZLog.e("Error unregistering network callback: " + e.getMessage());
        }
    }

    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Runs once for each matching network, so with Wi-Fi and cellular both up the listener can
         * hear onNetworkLost while another network is still available.
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // A null listener is accepted by the constructor; callbacks then do nothing.
            if (networkStateListener != null) {
                networkStateListener.onNetworkAvailable();
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            if (networkStateListener != null) {
                networkStateListener.onNetworkLost();
            }
        }
    }

    /**
     * Methods are called on ConnectivityManager's callback thread, not necessarily the main
     * thread.
     */
    public interface NetworkStateListener {
        void onNetworkAvailable();
        void onNetworkLost();
    }
}
