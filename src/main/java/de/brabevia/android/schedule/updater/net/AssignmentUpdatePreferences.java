/*
 * Persists two pieces of assignment sync state in a private SharedPreferences file: an integer
 * update increment and the time of the last full update. Every getter and setter reopens the
 * preferences through the stored Context, so the object itself caches no values. Writes use
 * commit, so they finish synchronously before the call returns.
 */
package de.brabevia.android.schedule.updater.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class AssignmentUpdatePreferences {
    private Context context;

    private static final String PREFS_NAME = "de.brabevia.assignment.update.prf_name";
    private static final String PREFS_LAST_UPDATE = "de.brabevia.assignment.update.last";
    private static final String PREFS_FULL_UPDATE_TIME = "de.brabevia.assignmnet.update.full";

    public AssignmentUpdatePreferences(Context context) {
        this.context = context;
    }
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getLastUpdateIncrement() {
        // A result of -1 means no increment has been stored yet.
        return getPrefs().getInt(PREFS_LAST_UPDATE, -1);
    }

    public void setLastUpdateIncrement(int value) {
        getPrefs().edit().putInt(PREFS_LAST_UPDATE, value).commit();
    }

    public Date getFullUpdateDate() {
        // With nothing stored the result is the epoch date, so any elapsed-time check treats the
        // last full update as long ago.
        long offset = getPrefs().getLong(PREFS_FULL_UPDATE_TIME, 0);
        return new Date(offset);
    }

    public void setFullUpdateDate(Date date) {
        getPrefs().edit().putLong(PREFS_FULL_UPDATE_TIME, date.getTime()).commit();
    }

    /**
     * Removes both values, so the getters fall back to -1 and the epoch again.
     */
    public void clear() {
        getPrefs().edit().clear().commit();
    }
}
