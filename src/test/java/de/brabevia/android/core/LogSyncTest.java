package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;
import de.brabevia.android.TestHost;
import de.brabevia.android.database.LogDatabase;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.util.CrashDetector;
import de.brabevia.android.util.LogBuffer;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

/**
 * J8 log capture and upload: ZLog entries and a crash mark reach brabevia_logs.db, and
 * LogSyncWorker uploads the unsynced rows.
 */
@RunWith(RobolectricTestRunner.class)
public class LogSyncTest {

    @Test
    public void entriesAndCrashMarkAreUploadedOnceTheServerTakesThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestHost.startBackend();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("de.brabevia.prefs.TerminalName", "Desk 1").commit();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        ZLog.i("first entry");
        ZLog.w("second entry");
        // A crash marked by the last session is reported as the app starts again.
        CrashDetector.markCrashOccurred(app, Thread.currentThread(), new IllegalStateException("boom"));
        CrashDetector.checkForPreviousCrash(app);
        LogBuffer.getInstance(app).forceFlush();
        assertEquals(3, unsynced("first entry", "second entry", "PREVIOUS SESSION CRASHED"));

        // A refused upload (wrong password) leaves the rows for the next run.
        Session.password = "wrong";
        syncAndWait(app, 1004);
        assertEquals(3, unsynced("first entry", "second entry", "PREVIOUS SESSION CRASHED"));
        assertFalse(LogSyncHelper.isSyncDisabledDueToServerError(app));
        assertNull(upload("first entry"));

        Session.password = "secret";
        syncAndWait(app, 1003);
        assertEquals(0, unsynced("first entry", "second entry", "PREVIOUS SESSION CRASHED"));
        // The periodic sync the app start enables may run at the same time and upload them too.
        JSONObject upload = upload("first entry");
        assertTrue(upload.getBoolean("isCompressed"));
        assertTrue(upload.getString("deviceId").endsWith("_Desk 1"));
        assertEquals("2.6.17", upload.getString("appVersion"));
        String text = upload.getString("text");
        assertTrue(text.contains("second entry"));
        assertTrue(text.contains("IllegalStateException: boom"));
    }

    /**
     * Starts the upload the profile's button starts and waits for the notification that tells
     * its outcome (1003 uploaded, 1004 failed).
     */
    private static void syncAndWait(Context app, int notification) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        LogSyncHelper.syncLogsNow(app);
        TestHost.waitFor(() -> shadowOf(manager).getNotification(notification) != null);
    }

    private static JSONObject upload(String text) throws Exception {
        JSONObject found = null;
        JSONArray uploads = BackendStandIn.data().getJSONArray("logUploads");
        for (int i = 0; i < uploads.length(); i++) {
            if (uploads.getJSONObject(i).getString("text").contains(text)) {
                found = uploads.getJSONObject(i);
            }
        }
        return found;
    }

    private static int unsynced(String... messages) {
        int count = 0;
        for (String message : messages) {
            try (Cursor cursor = LogDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().query(
                    LogDatabase.TABLE_APP_LOG, null, LogDatabase.COLUMN_SYNCED + " = 0 AND " + LogDatabase.COLUMN_MESSAGE + " LIKE ?",
                    new String[]{"%" + message + "%"}, null, null, null)) {
                count += cursor.getCount();
            }
        }
        return count;
    }
}
