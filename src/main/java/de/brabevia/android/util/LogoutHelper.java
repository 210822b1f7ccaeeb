/*
 * Resets the app to a logged-out state when onLogout is called, in a fixed order: the local
 * database is rebuilt, push registration and registered synchronizers are removed, the session and
 * assignment update preferences are cleared, and only then is a LogoutEvent posted.
 */
package de.brabevia.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.checkpoint.events.LogoutEvent;
import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.gcm.GcmRegistrationService;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;

public class LogoutHelper {

    private Context context;

	public LogoutHelper(Context context) {
		this.context = context;
	}

	public void onLogout() {
        // Reinitialize empty database
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Old and new versions are both 77, so no version change is involved; the reset relies on
        // what onUpgrade does for that pair.
        dbHelper.onUpgrade(db, 77, 77);
        db.close();

        // Unregister from GCM
        GcmRegistrationService.unregisterFromGcm(context);

        // Remove synchronizers
        BrabeviaApplication.getSynchronizationHelper().removeRegisteredSynchronizers();

        // Reset session
        Session.clearSession();

        // Remove all assignment update preferences
        new AssignmentUpdatePreferences(context).clear();

        // Posted last, so listeners run after the session and preferences are already cleared.
        BrabeviaApplication.getCheckpointBus().post(new LogoutEvent());
	}
}
