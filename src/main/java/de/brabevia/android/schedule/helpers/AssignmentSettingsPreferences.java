/*
 * Stores nine integer job-time settings in a private SharedPreferences file and reads them back as
 * a positional array. setJobTimeSettings and getJobTimeSettings share one index order: slots 0 to
 * 3 hold the begin thresholds, 4 to 7 the end thresholds and 8 the photo-scan flag.
 * getJobTimeSettings falls back to a built-in default for any key that was never written. Each
 * call reopens the file through the stored Context, and clear removes every key so later reads
 * return the defaults again.
 */
package de.brabevia.android.schedule.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class AssignmentSettingsPreferences
{
    private Context context;
    public static final String PREFS_NAME = "de.brabevia.android.assignments_job_settings";
    public static final String BEGIN_WAY_TOO_EARLY = "begin_way_too_early";
    public static final String BEGIN_TOO_EARLY = "begin_too_early";
    public static final String BEGIN_TOO_LATE = "begin_too_late";
    public static final String BEGIN_WAY_TOO_LATE = "begin_way_too_late";
    public static final String END_WAY_TOO_EARLY = "end_way_too_early";
    public static final String END_TOO_EARLY = "end_too_early";
    public static final String END_TOO_LATE = "end_too_late";
    public static final String END_WAY_TOO_LATE = "end_way_too_late";
    public static final String USE_PHOTO_SCAN = "use_photo_scan";

    public AssignmentSettingsPreferences(Context context)
    {
        this.context = context;
    }

    /**
     * settings needs at least nine non-null entries: a shorter array throws
     * ArrayIndexOutOfBoundsException and a null entry throws NullPointerException on unboxing, and
     * either happens before commit, so nothing is stored. commit writes synchronously.
     */
    public void setJobTimeSettings(Integer[] settings)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(BEGIN_WAY_TOO_EARLY, settings[0])
                .putInt(BEGIN_TOO_EARLY, settings[1])
                .putInt(BEGIN_TOO_LATE, settings[2])
                .putInt(BEGIN_WAY_TOO_LATE, settings[3])
                .putInt(END_WAY_TOO_EARLY, settings[4])
                .putInt(END_TOO_EARLY, settings[5])
                .putInt(END_TOO_LATE, settings[6])
                .putInt(END_WAY_TOO_LATE, settings[7])
                .putInt(USE_PHOTO_SCAN, settings[8])
                .commit();
    }

    public Integer[] getJobTimeSettings()
    {
        SharedPreferences prefs = getPrefs();
        // Defaults apply per key: if only BEGIN_TOO_EARLY was stored as 10, the result is {60, 10,
        // 5, 15, 15, 5, 15, 60, 0}.
        Integer[] ret = new Integer[9];
        ret[0] = prefs.getInt(BEGIN_WAY_TOO_EARLY, 60);
        ret[1] = prefs.getInt(BEGIN_TOO_EARLY, 15);
        ret[2] = prefs.getInt(BEGIN_TOO_LATE, 5);
        ret[3] = prefs.getInt(BEGIN_WAY_TOO_LATE, 15);
        ret[4] = prefs.getInt(END_WAY_TOO_EARLY, 15);
        ret[5] = prefs.getInt(END_TOO_EARLY, 5);
        ret[6] = prefs.getInt(END_TOO_LATE, 15);
        ret[7] = prefs.getInt(END_WAY_TOO_LATE, 60);
        ret[8] = prefs.getInt(USE_PHOTO_SCAN, 0);
        return ret;
    }

    /**
     * After this, getJobTimeSettings returns only the defaults.
     */
    public void clear()
    {
        getPrefs().edit().clear().commit();
    }

    private SharedPreferences getPrefs()
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
