package de.brabevia.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.LogUploadRequest;
import de.brabevia.android.LogUploadResponse;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

/**
 * Worker class to collect local log entries and upload them to the Brabevia server.
 * It collects logs from the local database buffer.
 */
public class LogSyncWorker extends Worker {

    /**
     * 5 * 1024 * 1024 = 5,242,880. It is compared against String lengths (chars) in createLogFile.
     */
    private static final int MAX_LOG_SIZE = 5 * 1024 * 1024; // 5MB
    private static final String DEVICE_ID = "device_id";
    private static final String LAST_SYNC_TIME = "last_sync_time";
    private static final String LOG_PREFS = "de.brabevia.log.prefs";

    private final Context context;
    private String deviceId;
    /**
     * Filled by createLogFile and consumed by the upload callback. Only ids written to the file
     * are ever marked as synced.
     */
    private List<Long> processedLogIds = new ArrayList<>();

    public LogSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;

        // Get or create a device ID for this device
        SharedPreferences prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
        deviceId = prefs.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // The id is generated once and persisted, so every run reuses the same UUID prefix.
            prefs.edit().putString(DEVICE_ID, deviceId).apply();
        }

        // Append the terminal name to the device id, or "n/a" if unavailable
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext());
        String terminalName = preferences.getString("de.brabevia.prefs.TerminalName", null);
        // A missing or empty name, or one over 50 chars, becomes "n/a", giving for example
        // "<uuid>_n/a". The suffix is added fresh on each construction and is not persisted.
        String terminalNameTrimmed = (terminalName == null || terminalName.isEmpty() || terminalName.length() > 50) ? "n/a" : terminalName;
        deviceId += "_" + terminalNameTrimmed;
    }

    @NonNull
    @Override
    public Result doWork() {
        ZLog.i("Starting log synchronization");

        // Check if user is logged in fully (both userid and modelUser are needed)
        if (!Session.isLoggedIn() || Session.modelUser == null) {
            ZLog.w("User not fully logged in yet. Postponing log synchronization.");
            // retry() lets WorkManager run the work again later with backoff instead of dropping
            // this run.
            return Result.retry();
        }

        try {
            // Get the timestamp of the last successful sync
            SharedPreferences prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
            // This value only feeds the header and the diagnostics. Entries are selected by their
            // unsynced state, not by time.
            long lastSyncTime = prefs.getLong(LAST_SYNC_TIME, 0);
            long currentTime = System.currentTimeMillis();

            // SAFETY CHECK: Detect invalid lastSyncTime (0, negative, or unreasonably old/future)
            boolean needsReset = false;
            // 30L keeps the product in long arithmetic. 30 * 24 * 60 * 60 * 1000 = 2,592,000,000,
            // which exceeds Integer.MAX_VALUE. The initial default of 0 also falls into the "older
            // than 30 days" branch.
            if (lastSyncTime > currentTime) {
                // lastSyncTime is in the future - impossible, should be reset
                ZLog.w("Invalid lastSyncTime detected: " + new Date(lastSyncTime).toString() + 
                       " (current: " + new Date(currentTime).toString() + "). Resetting to 0.");
                needsReset = true;
            } else if (lastSyncTime < (currentTime - 30L * 24 * 60 * 60 * 1000)) {
                // lastSyncTime is older than 30 days - suspicious, should be reset
                ZLog.w("Invalid lastSyncTime detected: " + new Date(lastSyncTime).toString() + 
                       " (current: " + new Date(currentTime).toString() + "). Resetting to 0.");
                needsReset = true;
            }
            
            if (needsReset) {
                lastSyncTime = 0;
                prefs.edit().putLong(LAST_SYNC_TIME, 0).apply();
            }

            // Create log file with all logs - ensure we capture everything
            File logFile = createLogFile(lastSyncTime);
            // A null file means createLogFile hit an IOException. Returning success here avoids
            // endless retries when nothing can be built.
            if (logFile == null || !logFile.exists() || logFile.length() == 0) {
                ZLog.w("No logs to synchronize or failed to create log file");
                return Result.success();
            }

            // Upload log file to server
            boolean uploadSuccess = uploadLogFile(logFile);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1002);
            }

            // currentTime was taken before the file was built, so entries logged during the upload
            // fall after the stored mark.
            if (uploadSuccess) {
                // Update last sync time - use currentTime for consistency
                prefs.edit().putLong(LAST_SYNC_TIME, currentTime).apply();
            }

            // Clean up - log the failure but don't throw an exception
            if (!logFile.delete()) {
                // Deletion failure does not affect the result
                ZLog.w("Failed to delete temporary log file");
            }

            // A failed or timed-out upload is retried. The temporary file has already been deleted
            // and is rebuilt on the next run.
            return uploadSuccess ? Result.success() : Result.retry();

        } catch (Exception e) {
            ZLog.e("Error during log synchronization: " + e.getMessage());
            return Result.retry();
        }
    }

    /**
     * Create a log file containing the unsynced log entries
     */
    private File createLogFile(long lastSyncTime) {
        try {
            // The same cache file name is used on every run. It is removed first and removed again
            // by doWork after upload.
            File logFile = new File(context.getCacheDir(), "brabevia_sync_log.txt");

            // Delete the file if it exists
            if (logFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                logFile.delete();
            }

            // Create a summary header with device information
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String header = String.format(
                    "Brabevia Log Upload (SQLite)\n" +
                            "Device ID: %s\n" +
                            "Device: %s %s\n" +
                            "Android Version: %s\n" +
                            "App Version: %s\n" +
                            "User ID: %d\n" +
                            "Time Range: %s to %s\n" +
                            "------------------------------\n\n",
                    deviceId,
                    android.os.Build.MANUFACTURER,
                    android.os.Build.MODEL,
                    android.os.Build.VERSION.RELEASE,
                    "2.6.17",
                    Session.userid,
                    sdf.format(new Date(lastSyncTime)),
                    sdf.format(new Date())
            );

            // Create FileWriter for efficient writing
            FileWriter fileWriter = new FileWriter(logFile);
            fileWriter.write(header);

            // Get unsynced log entries directly from SQLite buffer
            LogBuffer logBuffer = LogBuffer.getInstance(context);
            
            // First, let's do a diagnostic check
            ZLog.d("Running database diagnostics...");
            logBuffer.diagnoseDatabase();
            
            // Get unsynced log entries - use high limit to ensure we capture all buffered logs
            List<LogBuffer.LogEntry> unsyncedLogs = logBuffer.getUnsyncedEntries(5000);
            
            ZLog.d("Found " + unsyncedLogs.size() + " unsynced log entries in database");
            // Let's also check what the last sync time is and what timestamp range we're looking for
            ZLog.d("Last sync time: " + new Date(lastSyncTime).toString() + " (" + lastSyncTime + "ms)");
            ZLog.d("Current time: " + new Date().toString() + " (" + System.currentTimeMillis() + "ms)");
            
            if (!unsyncedLogs.isEmpty()) {
                // The MAX/MIN sentinels are always replaced because this block runs only for a
                // non-empty list.
                long oldestTimestamp = Long.MAX_VALUE;
                long newestTimestamp = Long.MIN_VALUE;
                
                for (LogBuffer.LogEntry entry : unsyncedLogs) {
                    oldestTimestamp = Math.min(oldestTimestamp, entry.timestamp);
                    newestTimestamp = Math.max(newestTimestamp, entry.timestamp);
                }
                
                ZLog.d("Timestamp range - Oldest: " + new Date(oldestTimestamp).toString() + 
                       ", Newest: " + new Date(newestTimestamp).toString() + 
                       " (all " + unsyncedLogs.size() + " entries will be processed)");
            }

            // Track the total size of logs
            int totalSize = header.length();
            processedLogIds.clear();

            // Format for time display
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            
            // Write all unsynced log entries to the file (no timestamp filtering - get everything)
            int processedCount = 0;
            int writtenCount = 0;
            ZLog.i("Processing ALL " + unsyncedLogs.size() + " unsynced entries (no timestamp filtering)");
            
            for (LogBuffer.LogEntry entry : unsyncedLogs) {
                processedCount++;
                
                // Format log entry in standard format
                String logLine = String.format("%s %5s %s: %s",
                        timeFormat.format(new Date(entry.timestamp)),
                        entry.level, entry.tag, entry.message);

                // Check if adding this line would exceed maximum log size
                // MAX_LOG_SIZE is 5MB for the entire log file upload
                if (totalSize + logLine.length() + 2 > MAX_LOG_SIZE) {
                    // Entries after the cut-off are not added to processedLogIds, so they remain
                    // unsynced for the next run.
                    fileWriter.write("\n... Log truncated due to size limit ...\n");
                    break;
                }

                // Add log ID to processed list - will be marked as synced after successful upload
                processedLogIds.add(entry.id);
                
                // Write to file
                fileWriter.write(logLine);
                fileWriter.write("\n");
                // Counts one char for the newline actually written. The check above reserves two.
                totalSize += logLine.length() + 1;
                writtenCount++;
            }
            
            int logCount = writtenCount;
            ZLog.i("Log processing completed. Total entries: " + unsyncedLogs.size() + ", Processed: " + processedCount + ", Included in file: " + logCount + ", Size: " + totalSize + " bytes");

            // If no logs were written, add helpful diagnostic information
            if (logCount == 0) {
                ZLog.w("No logs captured from database. Adding diagnostic information.");
                StringBuilder diagnosticInfo = new StringBuilder();
                diagnosticInfo.append("No logs were captured from SQLite database.\n");
                diagnosticInfo.append("This could indicate no logging activity since last sync or database issues.\n");
                diagnosticInfo.append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("\n");
                diagnosticInfo.append("Android: ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
                diagnosticInfo.append("App version: ").append("2.6.17").append("\n");
                diagnosticInfo.append("Last sync time: ").append(new Date(lastSyncTime).toString()).append("\n");
                diagnosticInfo.append("Current time: ").append(new Date().toString()).append("\n");
                
                if (!unsyncedLogs.isEmpty()) {
                    diagnosticInfo.append("\nDatabase contains ").append(unsyncedLogs.size()).append(" unsynced entries,\n");
                    diagnosticInfo.append("but none were written to file. This indicates a processing error.\n");
                    diagnosticInfo.append("Check the logs above for details about the processing failure.\n");
                } else {
                    diagnosticInfo.append("\nDatabase query returned no unsynced entries.\n");
                    diagnosticInfo.append("This could indicate all logs are already synced or database corruption.\n");
                }
                
                fileWriter.write(diagnosticInfo.toString());
                
                // Also capture app and device state information
                String directLogs = collectDirectLogs();
                if (directLogs != null && !directLogs.isEmpty()) {
                    fileWriter.write("\n--- Direct app logs ---\n");
                    fileWriter.write(directLogs);
                    logCount = 16; // Count the diagnostic lines as entries
                }
            }

            // Close the file writer
            fileWriter.close();

            ZLog.i("Created log file of size " + logFile.length() + " bytes with " + logCount + " log entries");
            return logFile;

        } catch (IOException e) {
            ZLog.e("Error creating log file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Collect current app, device, memory and network state information
     */
    private String collectDirectLogs() {
        StringBuilder logsBuilder = new StringBuilder();
        
        // Add current system time
        logsBuilder.append("System time: ").append(new Date().toString()).append("\n");
        
        // Add current app state information
        logsBuilder.append("App state: User ID=").append(Session.userid).append("\n");
        
        // Add build information
        logsBuilder.append("App version: ").append("2.6.17").append("\n");
        logsBuilder.append("Build type: ").append("release").append("\n");
        logsBuilder.append("Android version: ").append(android.os.Build.VERSION.RELEASE)
                .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        logsBuilder.append("Device: ").append(android.os.Build.MANUFACTURER)
                .append(" ").append(android.os.Build.MODEL).append("\n");
        
        // Add available memory information
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory() / (1024 * 1024);
        final long totalMemory = runtime.totalMemory() / (1024 * 1024);
        final long freeMemory = runtime.freeMemory() / (1024 * 1024);
        logsBuilder.append("Memory - Max: ").append(maxMemory).append("MB, ")
                .append("Total: ").append(totalMemory).append("MB, ")
                .append("Free: ").append(freeMemory).append("MB\n");
        
        // Add network state information if possible
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            logsBuilder.append("Network connected: ").append(isConnected);
            if (isConnected && activeNetwork != null) {
                logsBuilder.append(" (").append(activeNetwork.getTypeName());
                if (activeNetwork.getSubtypeName() != null && !activeNetwork.getSubtypeName().isEmpty()) {
                    logsBuilder.append(", ").append(activeNetwork.getSubtypeName());
                }
                logsBuilder.append(")\n");
            } else {
                logsBuilder.append("\n");
            }
        } catch (Exception e) {
            // Network info could not be read
            logsBuilder.append("Network state: Error getting information\n");
        }
        
        // Add a direct log message
        logsBuilder.append("This is a direct log entry from LogSyncWorker\n");
        
        return logsBuilder.toString();
    }

    /**
     * Upload log file content to server
     */
    private boolean uploadLogFile(File logFile) {
        try {
            // Show sync notification
            showNotification(context, "Brabevia Log Sync", "Uploading logs to server...", 1002, false);
            
            ZLog.i("Starting log upload process");

            // Read log file content into a string
            StringBuilder logContent = new StringBuilder();
            FileReader fileReader = new FileReader(logFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            
            // Read the entire file content
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so every line, including the last, ends up
                // terminated by "\n".
                logContent.append(line).append("\n");
            }
            bufferedReader.close();
            
            // Compress the log content using GZIP
            String encodedLogData;
            boolean isCompressed = false;
            try
            {
                ZLog.d("Compressing log content with GZIP");
                String originalContent = logContent.toString();
                
                // Compress the data
                ByteArrayOutputStream baos = new ByteArrayOutputStream(originalContent.length());
                // Closing the GZIP stream writes the trailer; toByteArray must come after close()
                // to get a complete stream.
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                gzos.write(originalContent.getBytes("UTF-8"));
                gzos.close();
                
                // Base64 encode the compressed data
                byte[] compressed = baos.toByteArray();
                encodedLogData = Base64.encodeToString(compressed, Base64.NO_WRAP);
                
                // Log the compression stats
                int originalSize = originalContent.length();
                int compressedSize = encodedLogData.length();
                // Compares original chars with Base64 length. For example, 100,000 chars
                // compressed to 15,000 bytes encode to 20,000 chars, giving a ratio of 5.0.
                float ratio = (float)originalSize / compressedSize;
                ZLog.i("Compressed log content - Original: " + originalSize + " bytes, " +
                      "Compressed: " + compressedSize + " bytes, Ratio: " + ratio);
                
                isCompressed = true;
            }
            catch (Exception e)
            {
                ZLog.e("GZIP compression failed: " + e.getMessage() + ". Using regular encoding.");
                // The isCompressed flag travels with the request, so the receiver can tell plain
                // Base64 from gzip.
                encodedLogData = Base64.encodeToString(logContent.toString().getBytes(), Base64.NO_WRAP);
                isCompressed = false;
            }

            // Create upload request
            LogUploadRequest request = new LogUploadRequest(deviceId, encodedLogData, isCompressed);

            // Use a flag to track if the operation completed
            final AtomicBoolean uploadSuccess = new AtomicBoolean(false);
            final AtomicBoolean operationComplete = new AtomicBoolean(false);

            IDownloaderCallback<LogUploadResponse> callback = new IDownloaderCallback<LogUploadResponse>() {
                @Override
                public void onDownloadSuccess(LogUploadResponse response) {
                    ZLog.i("Log upload successful");

                    // Mark logs as synced for proper SQLite buffer management
                    if (!processedLogIds.isEmpty()) {
                        LogBuffer logBuffer = LogBuffer.getInstance(context);
                        logBuffer.markAsSynced(processedLogIds);
                        ZLog.i("Marked " + processedLogIds.size() + " log entries as synced");
                        processedLogIds.clear();
                    }

                    // Show success notification
                    showNotification(context, "Brabevia Log Sync", "Log upload completed successfully", 1003, true);

                    // Update operation status
                    uploadSuccess.set(true);
                    operationComplete.set(true);
                }

                @Override
                public void onDownloadError(LogUploadResponse response) {
                    ZLog.e("Log upload failed: " + (response != null ? response.getErrorMessage() : "Unknown error"));

                    // Show failure notification
                    showNotification(context, "Brabevia Log Sync", 
                                     "Log upload failed: " + (response != null ? response.getErrorMessage() : "Unknown error"), 
                                     1004, 
                                     true);

                    // A 404, 501 or 400 response means the endpoint doesn't exist or
                    // is not supported - disable the log sync
                    if (response != null && response.getError() != null) {
                        int errorCode = response.getError().getCode();
                        // These codes set the error flag, which blocks future enable and manual
                        // sync until it is cleared explicitly.
                        if (errorCode == 404 || errorCode == 501 || errorCode == 400) {
                            disableLogSyncAndNotifyUser(context);
                        }
                    }

                    // Update operation status
                    uploadSuccess.set(false);
                    operationComplete.set(true);
                }
            };

            // Upload log file
            ((BrabeviaApplication) BrabeviaApplication.getContext()).getDownloaderFactory()
                    .getAsyncDownloader(callback, LogUploadResponse.class).download(request);

            // Wait for operation to complete or timeout after 30 seconds
            long startTime = System.currentTimeMillis();
            // Blocks the worker thread for at most 30,000 ms, checking every 100 ms (up to 300
            // checks). A late callback after the timeout can still mark entries as synced.
            while (!operationComplete.get() && (System.currentTimeMillis() - startTime < 30000)) {
                Thread.sleep(100);
            }

            if (!operationComplete.get()) {
                ZLog.e("Log upload timed out");
                return false;
            }

            return uploadSuccess.get();

        } catch (Exception e) {
            ZLog.e("Error uploading log file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Show notification about log sync status
     */
    private void showNotification(Context context, String title, String message, int id, boolean autoCancel) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "brabevia_sync_channel_1")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(autoCancel);

            // Ids in use: 1001 disabled, 1002 uploading, 1003 success, 1004 failure. Reusing an id
            // replaces the earlier notification.
            manager.notify(id, builder.build());
        }
    }

    /**
     * Disable log sync and inform the user when server doesn't support the feature.
     * This prevents repeated attempts to use a feature that's not supported.
     */
    private void disableLogSyncAndNotifyUser(Context context) {
        // Disable log synchronization
        LogSyncHelper.disableLogSync(context, true);

        // Show notification to the user
        showNotification(
                context,
                "Brabevia Log Sync",
                "Log synchronization has been disabled as the server doesn't support this feature.",
                1001,
                true);

        ZLog.w("Log synchronization disabled - server does not support the feature");
    }


}
