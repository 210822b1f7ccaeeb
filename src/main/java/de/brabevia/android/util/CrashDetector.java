package de.brabevia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.brabevia.zlog.ZLog;

import java.util.Date;

/**
 * Keeps a crash mark in its own preferences file, so that a crash is reported on the next start.
 * Log entries written while the process dies are usually lost before the buffer flushes them; the
 * mark carries the stack trace over to the next session, where it is logged through ZLog.
 * Every method takes the context it is handed, because BrabeviaApplication.getContext() is still
 * null when they run.
 */
public class CrashDetector {

    private static final String PREFS_NAME = "de.brabevia.android.crash_detector";
    private static final String PREF_CRASH_OCCURRED = "crash_occurred";
    private static final String PREF_CRASH_TIME = "crash_time";
    private static final String PREF_CRASH_THREAD = "crash_thread";
    private static final String PREF_CRASH_TRACE = "crash_trace";
    private static final String PREF_SHUTDOWN_TIME = "shutdown_time";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Logs the crash marked by the previous session, if any, and clears all marks. Without a
     * crash mark the previous session either shut down (rare, see markAppAsShutdown) or was
     * ended by the system, which is not reported.
     */
    public static void checkForPreviousCrash(Context context) {
        SharedPreferences prefs = getPrefs(context);

        if (prefs.getBoolean(PREF_CRASH_OCCURRED, false)) {
            ZLog.e("PREVIOUS SESSION CRASHED at " + new Date(prefs.getLong(PREF_CRASH_TIME, 0))
                    + " - Thread: " + prefs.getString(PREF_CRASH_THREAD, "unknown")
                    + "\n" + prefs.getString(PREF_CRASH_TRACE, ""));
        } else if (prefs.contains(PREF_SHUTDOWN_TIME)) {
            ZLog.i("Previous session shut down at " + new Date(prefs.getLong(PREF_SHUTDOWN_TIME, 0)));
        }

        // Each mark is reported once.
        prefs.edit().clear().apply();
    }

    /**
     * Called from onTerminate, which Android does not call on real devices.
     */
    public static void markAppAsShutdown(Context context) {
        getPrefs(context).edit()
                .putLong(PREF_SHUTDOWN_TIME, System.currentTimeMillis())
                .commit();
    }

    /**
     * Called from the uncaught exception handler. commit() writes synchronously, because the
     * process ends right after the handler returns.
     */
    public static void markCrashOccurred(Context context, Thread thread, Throwable throwable) {
        getPrefs(context).edit()
                .putBoolean(PREF_CRASH_OCCURRED, true)
                .putLong(PREF_CRASH_TIME, System.currentTimeMillis())
                .putString(PREF_CRASH_THREAD, thread != null ? thread.getName() : "unknown")
                .putString(PREF_CRASH_TRACE, throwable != null ? ExceptionHelper.getExceptionMessageForLog(throwable) : "")
                .commit();
    }
}
