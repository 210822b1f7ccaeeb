package de.brabevia.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.brabevia.android.database.LogDatabase;
import de.brabevia.android.profile.ProfileActivity;
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stored log (table AppLog of brabevia_logs.db, synced and unsynced rows) to a text
 * file and offers it to other apps through a share chooser, for example to mail it to support.
 * The file lies in cache/logs and is shared through the FileProvider.
 */
public class LogFileSharer {

    private static final String FILE_PROVIDER_AUTHORITY = "de.brabevia.android.fileprovider";
    private static final String LOG_DIR = "logs";
    private static final String LOG_FILE_NAME = "brabevia_log.txt";
    /**
     * Only the newest entries are written, which keeps the file small enough to mail.
     */
    private static final int MAX_ENTRIES = 5000;

    /**
     * Runs on the calling thread. Any failure is logged, and no chooser is shown then.
     */
    public static void createAndShareLogFile(ProfileActivity activity) {
        File logFile = createLogFile(activity.getApplicationContext());
        if (logFile == null) {
            return;
        }

        try {
            Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, logFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, logFile.getName());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            ZLog.e("Could not share log file: " + e.getMessage());
        }
    }

    /**
     * Returns the written file, or null if the log could not be read or written.
     */
    private static File createLogFile(Context context) {
        // Entries still waiting in the buffer are written to the database first.
        LogBuffer.getInstance(context).forceFlush();

        File dir = new File(context.getCacheDir(), LOG_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            ZLog.e("Could not create log directory " + dir.getAbsolutePath());
            return null;
        }
        File logFile = new File(dir, LOG_FILE_NAME);

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Cursor cursor = null;
        int entryCount;
        try (FileWriter writer = new FileWriter(logFile, false)) {
            writer.write("Brabevia Log\n"
                    + "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n"
                    + "Android Version: " + android.os.Build.VERSION.RELEASE + "\n"
                    + "App Version: " + "2.6.17" + "\n"
                    + "User ID: " + Session.userid + "\n"
                    + "Created: " + timeFormat.format(new Date()) + "\n"
                    + "------------------------------\n\n");

            SQLiteDatabase db = LogDatabase.getInstance(context).getReadableDatabase();
            // The newest rows are selected, then written from the last cursor row back, so the
            // file reads oldest first.
            cursor = db.query(LogDatabase.TABLE_APP_LOG,
                    new String[]{LogDatabase.COLUMN_TIMESTAMP, LogDatabase.COLUMN_LEVEL,
                            LogDatabase.COLUMN_TAG, LogDatabase.COLUMN_MESSAGE},
                    null, null, null, null,
                    LogDatabase.COLUMN_ID + " DESC",
                    String.valueOf(MAX_ENTRIES));

            if (cursor.moveToLast()) {
                do {
                    writer.write(String.format("%s %5s %s: %s\n",
                            timeFormat.format(new Date(cursor.getLong(0))),
                            cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                } while (cursor.moveToPrevious());
            }
            entryCount = cursor.getCount();
        } catch (IOException | SQLiteException e) {
            ZLog.e("Could not write log file: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ZLog.i("Log file written with " + entryCount + " entries: " + logFile.length() + " bytes");
        return logFile;
    }
}
