/*
 * Buffers log lines in memory, writes them in batches as unsynced rows of the AppLog table, then
 * hands those rows to an uploader and marks them synced. A single process-wide instance owns a
 * HandlerThread. addLogEntry appends to a list guarded by pendingLock and schedules flushRunnable
 * on that thread, which takes the batch under the lock and inserts it in one transaction. Callers
 * read rows with getUnsyncedEntries and pass their ids to markAsSynced, and a daily task deletes
 * synced rows older than seven days. After shutdown, new entries are dropped.
 */
package de.brabevia.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;

import de.brabevia.android.database.LogDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LogBuffer is responsible for temporarily buffering log entries in memory
 * and asynchronously writing them to the database in batches.
 */
public class LogBuffer {
    
    private static final String TAG = "LogBuffer";
    /**
     * When this many entries are pending, the delayed flush is replaced by an immediate one.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * Delay from the first entry in an empty buffer until the flush, so a burst within this window
     * shares one transaction.
     */
    private static final int BATCH_TIMEOUT_MS = 250;
    /**
     * Longer messages are cut to 3997 characters plus "...", which is exactly this length.
     */
    private static final int MAX_MESSAGE_LENGTH = 4000;

    private static LogBuffer instance;

    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private final Context context;
    private final LogDatabase logDatabase;
    private final HandlerThread backgroundThread;
    private final Handler backgroundHandler;

    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    /**
     * Guarded by pendingLock. addLogEntry fills it, flushPendingEntries drains it, and a failed
     * write puts its batch back at the front.
     */
    private final List<LogEntry> pendingEntries = new ArrayList<>();
    private final Object pendingLock = new Object();
    
    // Runnable for flushing pending entries
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flushPendingEntries();
        }
    };

    private LogBuffer(Context context) {
        this.context = context.getApplicationContext();
        this.logDatabase = LogDatabase.getInstance(this.context);

        // Background thread for database operations
        backgroundThread = new HandlerThread("LogBuffer-Thread");
        // The thread must be started before getLooper, which waits until the looper exists.
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // Schedule cleanup task
        scheduleCleanup();
    }

    public static synchronized LogBuffer getInstance(Context context) {
        if (instance == null) {
            instance = new LogBuffer(context);
        }
        return instance;
    }

    /**
     * Adds a log entry to the buffer.
     * The entry will be written to the database in the next batch or after timeout.
     */
    public void addLogEntry(String level, String tag, String message) {
        // After shutdown, entries are discarded without notice.
        if (isShuttingDown.get()) {
            return;
        }

        // Limit message length
        String safeMessage = message;
        // Example: a 5000-character message keeps its first 3997 characters plus "...". Null
        // messages pass through here and are stored as an empty string at insert time.
        if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
            safeMessage = message.substring(0, MAX_MESSAGE_LENGTH - 3) + "...";
        }

        LogEntry entry = new LogEntry(System.currentTimeMillis(), level, tag, safeMessage);

        synchronized (pendingLock) {
            // Only the first entry in an empty buffer posts the delayed flush, and entries 2 to 49
            // rely on it. At 50 the delayed post is removed and an immediate one is posted.
            // Entries added before the flush takes its snapshot join the same batch.
            pendingEntries.add(entry);
            
            // If we have enough entries, schedule immediate flush
            if (pendingEntries.size() >= BATCH_SIZE) {
                backgroundHandler.removeCallbacks(flushRunnable);
                backgroundHandler.post(flushRunnable);
            } else if (pendingEntries.size() == 1) {
                // Schedule flush after timeout for the first entry
                backgroundHandler.postDelayed(flushRunnable, BATCH_TIMEOUT_MS);
            }
        }
    }

    /**
     * Runs on the background thread when posted, but on the caller's thread when reached through
     * forceFlush or shutdown. The list is copied and cleared under the lock, so addLogEntry never
     * waits on disk I/O.
     */
    private void flushPendingEntries() {
        List<LogEntry> entriesToFlush;

        synchronized (pendingLock) {
            if (pendingEntries.isEmpty()) {
                return;
            }
            entriesToFlush = new ArrayList<>(pendingEntries);
            pendingEntries.clear();
        }

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;

        try {
            db = logDatabase.getWritableDatabase();
            // All inserts share one transaction, so a failure rolls back the whole batch and the
            // retry cannot duplicate rows.
            db.beginTransaction();

            stmt = db.compileStatement(
                "INSERT INTO AppLog " +
                "(timestamp, level, tag, message, synced) " +
                "VALUES (?,?,?,?,0)"
            );

            for (LogEntry entry : entriesToFlush) {
                stmt.clearBindings();
                stmt.bindLong(1, entry.timestamp);
                stmt.bindString(2, entry.level);
                stmt.bindString(3, entry.tag);
                stmt.bindString(4, entry.message != null ? entry.message : "");
                stmt.executeInsert();
            }

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            android.util.Log.e(TAG, "Failed to write log entries to database: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));

            // Put the batch back in front of newer entries and try again after the batch timeout.
            synchronized (pendingLock) {
                // Inserting at index 0 keeps the failed batch ahead of entries added in the
                // meantime, which preserves chronological order. While writes keep failing, the
                // retry repeats every BATCH_TIMEOUT_MS.
                pendingEntries.addAll(0, entriesToFlush);
                backgroundHandler.postDelayed(flushRunnable, BATCH_TIMEOUT_MS);
            }
            
            // Check for corruption and recreate if necessary
            if (e.getMessage() != null && e.getMessage().contains("corrupt")) {
                try {
                    // Get database file and attempt to recreate it
                    java.io.File dbFile = context.getDatabasePath("brabevia_logs.db");
                    if (dbFile != null && dbFile.exists()) {
                        // Backup the corrupted file just in case
                        java.io.File backupFile = new java.io.File(dbFile.getParent(), 
                            "corrupt_" + System.currentTimeMillis() + "_brabevia_logs.db");
                        boolean renamed = dbFile.renameTo(backupFile);
                        android.util.Log.w(TAG, "Corrupted database moved to " + backupFile.getAbsolutePath() + 
                            " (success=" + renamed + ")");
                    }
                    
                    // Create new database
                    logDatabase.getWritableDatabase();
                    android.util.Log.i(TAG, "Fresh log database created after corruption");
                } catch (Exception recreateEx) {
                    android.util.Log.e(TAG, "Failed to recreate database: " + recreateEx.getMessage());
                }
            }
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran and otherwise rolls
            // back. db stays null when opening the database failed, so there is no transaction to
            // end.
            if (db != null) {
                db.endTransaction();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Forces immediate flush of all pending entries.
     */
    public void forceFlush() {
        // Writes on the calling thread and blocks it; it does not check isShuttingDown.
        flushPendingEntries();
    }

    /**
     * Requests a flush of pending entries without blocking the calling thread.
     * The actual database write happens on the internal background thread.
     */
    public void requestFlushAsync() {
        if (isShuttingDown.get()) {
            return;
        }

        // Removing the delayed post first avoids a second, redundant run of flushRunnable.
        backgroundHandler.removeCallbacks(flushRunnable);
        backgroundHandler.post(flushRunnable);
    }

    /**
     * Retrieves unsynced log entries from the database.
     */
    public List<LogEntry> getUnsyncedEntries(int limit) {
        // Collects up to limit rows with synced = 0 in ascending id order, each with its id set so
        // the caller can pass the ids to markAsSynced. On SQLiteException the entries gathered so
        // far are returned.
        List<LogEntry> entries = new ArrayList<>();

        try {
            SQLiteDatabase db = logDatabase.getReadableDatabase();

            String[] columns = {
                "id",
                "timestamp",
                "level",
                "tag",
                "message"
            };

            Cursor cursor = db.query(
                "AppLog",
                columns,
                "synced = 0",
                null,
                null,
                null,
                "id",
                String.valueOf(limit)
            );

            // Debug logging
            android.util.Log.d(TAG, "Query executed: SELECT " + 
                "id,timestamp,level,tag,message FROM AppLog" + 
                " WHERE synced = 0 ORDER BY id LIMIT " + limit);
            android.util.Log.d(TAG, "Cursor returned " + cursor.getCount() + " rows");

            if (cursor.moveToFirst()) {
                int entryCount = 0;
                do {
                    long id = cursor.getLong(0);
                    long timestamp = cursor.getLong(1);
                    String level = cursor.getString(2);
                    String tag = cursor.getString(3);
                    String message = cursor.getString(4);

                    LogEntry entry = new LogEntry(timestamp, level, tag, message);
                    entry.id = id;
                    entries.add(entry);
                    
                    entryCount++;
                    // Debug: Log first 3 entries
                    if (entryCount <= 3) {
                        android.util.Log.d(TAG, "Entry " + entryCount + ": ID=" + id + 
                            ", Time=" + new java.util.Date(timestamp).toString() + 
                            ", Level=" + level + ", Tag=" + tag);
                    }
                } while (cursor.moveToNext());
                
                if (cursor.getCount() > 3) {
                    android.util.Log.d(TAG, "... and " + (cursor.getCount() - 3) + " more entries");
                }
            } else {
                android.util.Log.d(TAG, "No unsynced entries found in database");
            }

            cursor.close();

        } catch (SQLiteException e) {
            android.util.Log.e(TAG, "Failed to read unsynced entries: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }

        return entries;
    }

    /**
     * Diagnostic method to check database contents.
     */
    public void diagnoseDatabase() {
        // Logs the total, synced and unsynced counts and the timestamp range. Any exception is
        // logged and swallowed.
        try {
            SQLiteDatabase db = logDatabase.getReadableDatabase();
            
            // Count total entries
            long totalCount = DatabaseUtils.queryNumEntries(db, "AppLog");
            android.util.Log.d(TAG, "Database diagnostic - Total entries: " + totalCount);
            
            // Count unsynced entries
            long unsyncedCount = DatabaseUtils.queryNumEntries(db, "AppLog", 
                "synced = 0");
            long syncedCount = DatabaseUtils.queryNumEntries(db, "AppLog", 
                "synced = 1");
            android.util.Log.d(TAG, "Database diagnostic - Synced: " + syncedCount + ", Unsynced: " + unsyncedCount);
            
            // Get timestamp range
            Cursor cursor = db.query("AppLog", 
                new String[]{"MIN(timestamp)", "MAX(timestamp)"}, 
                null, null, null, null, null);
            if (cursor.moveToFirst()) {
                long minTime = cursor.getLong(0);
                long maxTime = cursor.getLong(1);
                android.util.Log.d(TAG, "Database diagnostic - Time range: " + new java.util.Date(minTime).toString() + 
                    " to " + new java.util.Date(maxTime).toString());
            }
            cursor.close();
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "Database diagnostic failed: " + e.getMessage());
        }
    }

    /**
     * Marks log entries as synced in batches.
     */
    public void markAsSynced(List<Long> entryIds) {
        // Splits the ids into chunks of 500, each sent as one UPDATE with an inline IN list. For
        // example, 1200 ids give chunks 0–499, 500–999 and 1000–1199, so three updates. The
        // updates share no transaction, so a failure leaves earlier chunks marked.
        if (entryIds.isEmpty()) {
            return;
        }

        try {
            SQLiteDatabase db = logDatabase.getWritableDatabase();

            // Process in chunks of 500 ids
            final int CHUNK_SIZE = 500;
            
            for (int i = 0; i < entryIds.size(); i += CHUNK_SIZE) {
                List<Long> chunk = entryIds.subList(i, Math.min(i + CHUNK_SIZE, entryIds.size()));
                
                // Create batch update query using IN clause
                StringBuilder whereClause = new StringBuilder();
                whereClause.append("id").append(" IN (");
                for (int j = 0; j < chunk.size(); j++) {
                    if (j > 0) whereClause.append(',');
                    // The ids are Long values, so they append as numeric literals without quoting.
                    whereClause.append(chunk.get(j));
                }
                whereClause.append(')');

                ContentValues values = new ContentValues();
                values.put("synced", 1);

                db.update("AppLog", values, whereClause.toString(), null);
            }

            android.util.Log.d(TAG, "Marked " + entryIds.size() + " entries as synced");
            
            // Debug: Verify the updates worked
            try {
                // Only the first five ids are rechecked; a count below min(size, 5) means some
                // rows were not updated.
                StringBuilder verifyClause = new StringBuilder();
                verifyClause.append("id").append(" IN (");
                for (int j = 0; j < Math.min(entryIds.size(), 5); j++) {
                    if (j > 0) verifyClause.append(',');
                    verifyClause.append(entryIds.get(j));
                }
                verifyClause.append(") AND ").append("synced").append(" = 1");
                
                Cursor verifyCursor = db.query("AppLog", 
                    new String[]{"id"}, 
                    verifyClause.toString(), null, null, null, null);
                android.util.Log.d(TAG, "Verification: " + verifyCursor.getCount() + " of " + 
                    Math.min(entryIds.size(), 5) + " checked entries are marked as synced");
                verifyCursor.close();
            } catch (Exception e) {
                android.util.Log.w(TAG, "Failed to verify sync status: " + e.getMessage());
            }

        } catch (SQLiteException e) {
            android.util.Log.e(TAG, "Failed to mark entries as synced: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Schedules periodic cleanup of old synced entries.
     */
    private void scheduleCleanup() {
        // Run cleanup daily
        final long CLEANUP_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours
        
        // The first cleanup runs one interval after construction, and each run re-posts itself
        // until shutdown begins.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cleanupOldEntries();
                
                // Schedule next cleanup
                if (!isShuttingDown.get()) {
                    backgroundHandler.postDelayed(this, CLEANUP_INTERVAL);
                }
            }
        }, CLEANUP_INTERVAL);
    }

    /**
     * Removes old synced log entries from the database.
     * Keeps only the last 7 days of synced entries.
     */
    private void cleanupOldEntries() {
        try {
            SQLiteDatabase db = logDatabase.getWritableDatabase();
            
            // Delete synced entries older than 7 days
            long cutoffTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000);
            
            // The cutoff is now minus 604,800,000 ms (7 × 24 × 60 × 60 × 1000, which fits in an
            // int). Unsynced rows are kept regardless of age.
            int deleted = db.delete(
                "AppLog",
                "synced = 1 AND timestamp < " + cutoffTime,
                null
            );

            if (deleted > 0) {
                android.util.Log.i(TAG, "Cleaned up " + deleted + " old log entries");
            }

            // Check if VACUUM is needed
            long dbSize = logDatabase.getReadableDatabase().getPageSize() * 
                         DatabaseUtils.longForQuery(db, "PRAGMA page_count", null);
            
            // Size is page size times page count. For example, 4096-byte pages × 3000 pages =
            // 12,288,000 bytes exceeds 10,485,760 and triggers VACUUM, as does any deletion.
            if (deleted > 0 || dbSize > 10 * 1024 * 1024) { // 10MB threshold
                try {
                    db.execSQL("VACUUM");
                } catch (SQLiteException e) {
                    // VACUUM can fail, but don't crash
                    android.util.Log.w(TAG, "VACUUM failed: " + e.getMessage());
                }
            }

        } catch (SQLiteException e) {
            android.util.Log.e(TAG, "Failed to cleanup old entries: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Shuts down the LogBuffer and flushes any remaining entries.
     */
    public void shutdown() {
        // getAndSet lets only the first call proceed, and from then on addLogEntry and
        // requestFlushAsync return early.
        if (isShuttingDown.getAndSet(true)) {
            return;
        }

        // Force final flush
        flushPendingEntries();

        // Shutdown background thread
        if (backgroundThread != null) {
            // The final flush has already run on the caller's thread because quitSafely drops
            // delayed messages such as a pending flushRunnable or the next cleanup. The join then
            // waits at most two seconds.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join(2000); // Wait max 2 seconds
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Represents a single log entry.
     */
    public static class LogEntry {
        public final long timestamp;
        public final String level;
        public final String tag;
        public final String message;
        /**
         * Zero for entries built by addLogEntry; getUnsyncedEntries sets it from the row id.
         */
        public long id; // Only set when read from database

        public LogEntry(long timestamp, String level, String tag, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }
}
