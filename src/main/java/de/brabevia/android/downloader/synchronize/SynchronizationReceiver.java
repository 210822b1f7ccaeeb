/*
 * Starts an unforced sync of the application's shared SynchronizationHelper when a broadcast
 * arrives and Wi-Fi or mobile is available; the helper enables or disables this receiver as
 * registrations change.
 */
package de.brabevia.android.downloader.synchronize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.zlog.ZLog;

public class SynchronizationReceiver extends BroadcastReceiver {

    public SynchronizationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean internetAvailable = hasInternetAvailable(context);
        if (internetAvailable) {
            ZLog.e("connection available");
            BrabeviaApplication.getSynchronizationHelper().synchronize(false);
        }
    }

    /**
     * isAvailable reports that connecting is possible, not that a connection exists; a null info
     * for a missing network type counts as unavailable.
     */
    public static boolean hasInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((wifiInfo != null && wifiInfo.isAvailable()) || (mobileInfo != null && mobileInfo.isAvailable()));
    }
}
