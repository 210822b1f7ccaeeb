package de.brabevia.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.brabevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for managing log synchronization with the Brabevia server.
 * Provides methods to enable/disable periodic log synchronization and trigger immediate sync.
 * Logs are collected from the local database buffer at the configured interval.
 */
public class LogSyncHelper {

    /**
     * Unique name for the periodic work only; syncLogsNow enqueues unnamed one-time requests, so
     * cancelUniqueWork with this name never cancels those.
     */
    private static final String WORK_NAME = "LogSyncWorker";
    /**
     * Kept apart from the worker's LOG_PREFS file, which stores the device id and last sync time.
     */
    private static final String PREFS_NAME = "de.brabevia.log.sync.prefs";
    private static final String PREF_ENABLED = "sync_enabled";
    /**
     * Once true, enableLogSync and syncLogsNow refuse to run. Only disableLogSync(context, false)
     * sets it back to false.
     */
    private static final String PREF_SYNC_DISABLED_BY_ERROR = "sync_disabled_by_error";

    /**
     * Enable periodic log synchronization to the Brabevia server.
     * The sync will run at the minimum periodic interval (15 minutes) by default and requires a network connection.
     * If sync was previously disabled due to server error, it will not be enabled.
     *
     * @param context Application context
     */
    public static void enableLogSync(Context context) {
        // Default interval is the minimum periodic interval, passed through the same clamping as any other caller.
        enableLogSync(context,
                (int) TimeUnit.MILLISECONDS.toMinutes(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS),
                TimeUnit.MINUTES);
    }

    /**
     * Enable periodic log synchronization with an interval given in hours.
     *
     * @param context Application context
     * @param intervalHours Interval in hours
     */
    public static void enableLogSync(Context context, int intervalHours) {
        enableLogSync(context, intervalHours, TimeUnit.HOURS);
    }

    /**
     * Enable periodic log synchronization with custom interval.
     * Logs are collected from the local database buffer at the specified interval.
     * If sync was previously disabled due to server error, it will not be enabled.
     *
     * @param context Application context
     * @param interval Interval value for sync (minimum 1)
     * @param timeUnit Time unit for the interval
     */
    public static void enableLogSync(Context context, int interval, TimeUnit timeUnit) {
        // Only MINUTES and HOURS are clamped; other units pass through unchanged. For example, (0,
        // MINUTES) becomes 5 minutes and (-3, HOURS) becomes 1 hour.
        if (timeUnit == TimeUnit.MINUTES && interval < 1) {
            // Fall back to 5 minutes for invalid values
            interval = 5;
        } else if (timeUnit == TimeUnit.HOURS && interval < 1) {
            // Fall back to 1 hour for invalid values
            interval = 1;
        }

        // Check if sync was previously disabled due to server error
        if (isSyncDisabledDueToServerError(context)) {
            // The error flag takes precedence over any request to enable. The user is notified
            // instead of silently ignored.
            ZLog.w("Log sync was previously disabled due to server error. Not enabling.");
            showErrorNotification(context, "Log synchronization cannot be enabled because the server doesn't support this feature.");
            return;
        }

        // Save preference
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The enabled flag is stored before scheduling, so it reads true even if the flush below
        // throws.
        prefs.edit().putBoolean(PREF_ENABLED, true).apply();
        
        // Make sure the buffer is initialized and try to flush any pending logs
        try {
            // Any exception from the buffer is swallowed so the periodic work is still scheduled.
            LogBuffer.getInstance(context).requestFlushAsync();
        } catch (Exception e) {
            // Ignore - will be handled by the sync worker
        }

        // Create network constraint
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Create periodic work request that runs at the given interval
        PeriodicWorkRequest syncWorkRequest =
                new PeriodicWorkRequest.Builder(LogSyncWorker.class, interval, timeUnit)
                        .setConstraints(constraints)
                        .build();

        // Schedule the work request, replacing any existing work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                syncWorkRequest);

        // By this point, any earlier schedule under WORK_NAME has been replaced, so calling this
        // again only changes the interval. The message reads like "5 minutes".
        String intervalStr = interval + " " + timeUnit.toString().toLowerCase();
        ZLog.i("Log synchronization enabled, running every " + intervalStr);
    }

    /**
     * Disable periodic log synchronization.
     *
     * @param context Application context
     */
    public static void disableLogSync(Context context) {
        // This overload also writes false to the error flag, which clears a previous server-error
        // block.
        disableLogSync(context, false);
    }

    /**
     * Disable periodic log synchronization and record whether it was disabled due to error.
     *
     * @param context Application context
     * @param disabledDueToError Whether the sync is being disabled due to a server error
     */
    public static void disableLogSync(Context context, boolean disabledDueToError) {
        // Save preference
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both flags go through one editor and one apply(), so they are written together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ENABLED, false);
        editor.putBoolean(PREF_SYNC_DISABLED_BY_ERROR, disabledDueToError);

        editor.apply();

        // Cancel the work
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);

        ZLog.i("Log synchronization disabled" + (disabledDueToError ? " due to server error" : ""));
    }

    /**
     * Check if periodic log synchronization is enabled.
     *
     * @param context Application context
     * @return true if log sync is enabled, false otherwise
     */
    public static boolean isLogSyncEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is true, so this reports enabled until the first enable or disable call
        // stores a value.
        return prefs.getBoolean(PREF_ENABLED, true);
    }

    /**
     * Check if log sync was previously disabled due to a server error.
     *
     * @param context Application context
     * @return true if sync was disabled due to server error, false otherwise
     */
    public static boolean isSyncDisabledDueToServerError(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_SYNC_DISABLED_BY_ERROR, false);
    }

    /**
     * Trigger an immediate log synchronization.
     * This function collects all log entries from the local database buffer and uploads them to the server.
     * Use this method when user explicitly requests logs to be synced.
     *
     * @param context Application context
     */
    public static void syncLogsNow(Context context) {
        // This checks only the error flag, not PREF_ENABLED, so a manual sync runs even when
        // periodic sync is disabled.
        ZLog.i("Triggering immediate log synchronization");

        // Check if sync was previously disabled due to server error
        if (isSyncDisabledDueToServerError(context)) {
            ZLog.w("Log sync was previously disabled due to server error. Not syncing.");
            showErrorNotification(context, "Log synchronization cannot be performed because the server doesn't support this feature.");
            return;
        }

        // Create network constraint
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Create one-time work request
        OneTimeWorkRequest syncWorkRequest =
                new OneTimeWorkRequest.Builder(LogSyncWorker.class)
                        .setConstraints(constraints)
                        .build();

        // Enqueue the work request
        WorkManager.getInstance(context).enqueue(syncWorkRequest);
    }

    /**
     * Show error notification to inform the user about the issue.
     *
     * @param context Application context
     * @param message Error message to display
     */
    private static void showErrorNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            // On Android 8 and later, the notification appears only if this channel id has already
            // been created. The worker posts to the same channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "brabevia_sync_channel_1")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Log Sync Error")
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            // Id 1002 is also used by the worker's "Uploading logs" notification, so each replaces
            // the other.
            manager.notify(1002, builder.build());
        }
    }
}
