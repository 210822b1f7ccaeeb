/*
 * Static utilities that report whether an active network connection exists and whether the local
 * checkpoint database still holds unsaved occasions.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;
import android.net.ConnectivityManager;

public class CheckpointsHelper {
	public static boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; both flags must be true.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
    }
	
	public static boolean isUnsavedCheckpoint(Context context) {
		// A new database helper is created on each call.
		CheckpointDatabase db = new CheckpointDatabase(context);
		return db.getUnsavedOccasions().size() != 0;
	}
}
