/*
 * Runs the schedule job screen: a CursorLoader feeds the assignment list to the fragment, and each
 * identification scan is carried from lock to photo upload. A scan takes an atomic lock guarded by
 * a 30 s watchdog and starts a front-camera capture. It then forces an assignment refresh and
 * sends a worker lookup. When the bus delivers EventDatabaseUpdated, the stored
 * pendingUpdateRunnable chooses the check-in, check-out, break, picker or creation path. Most
 * paths end in sendPicture, whose background thread waits for the captured bytes, resizes them and
 * then uploads or queues them; that thread or its upload callbacks release the lock. onViewCreate
 * must run before a scan, and onParentStart and onParentStop bracket bus registration.
 */
package de.brabevia.android.schedule.presenters;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.FacebookSdk;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.CameraSurfaceViewDecorator;
import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.request.RequestFindWorker;
import de.brabevia.android.downloader.request.RequestUploadScanPicture;
import de.brabevia.android.downloader.response.ResponseFindWorker;
import de.brabevia.android.downloader.response.ResponseScanPicture;
import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.android.models.ModelScanPicture;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.schedule.ScheduleJobMainFragment;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.helpers.AssignmentsJobService;
import de.brabevia.android.schedule.helpers.CallbackUploadScanPicture;
import de.brabevia.android.schedule.updater.net.event.EventAssignmentCreated;
import de.brabevia.android.schedule.updater.net.event.EventDatabaseUpdated;
import de.brabevia.android.util.Session;
import de.brabevia.android.writer.helpers.WriterScanPictures;
import de.brabevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Main presenter for the schedule job view.
 */
public class ScheduleJobMainPresenter implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id passed to initLoader in onViewCreate and checked in onCreateLoader and
     * onLoadFinished; only this id gets the job sort order.
     */
    public static final int LOADER_JOB = 101;

    /**
     * Tracks bus registration so onParentStart and onParentStop register and unregister at most
     * once each, however often the lifecycle calls repeat.
     */
    private boolean isRegisteredToBus = false;
    /**
     * Makes onParentStop run its cleanup once per start; onParentStart clears it again.
     */
    private boolean isPresenterStopped = false;

    private Bus communicationBus;
    private AssignmentsJobService assignmentsJobService;

    /**
     * Created in onViewCreate; takePicture dereferences it without a null check, so a scan needs
     * onViewCreate to have run first.
     */
    private CameraSurfaceViewDecorator cameraSurfaceViewDecorator;
    /**
     * Holds the latest captured JPEG after the settings rotation. The camera callback writes it
     * and the upload thread reads it, both under the presenter's monitor; an empty array means no
     * picture.
     */
    private volatile byte[] takenPicture = new byte[0];
    /**
     * Set together with takenPicture; getImageContent hands out the stored bytes only while this
     * is true.
     */
    private volatile boolean isPictureTaken = false;
    /**
     * Read when the camera callback fires; if it is true at that moment, the picture is discarded
     * instead of stored.
     */
    private volatile boolean cancelTakePicture = false;

    private WriterScanPictures writerScanPictures;
    private IDownloaderCallback<ResponseScanPicture> writeCallback;
    private IDownloader<ResponseScanPicture> writeDownloader;

    /**
     * Set from outside through setHasCameraPermission; while it is false, takePicture skips the
     * camera entirely.
     */
    private boolean hasCameraPermission = false;
    private boolean initialized = false;

    /**
     * Created on the constructing thread, so the presenter must be built on a thread with a
     * Looper; onParentStop and onDatabaseUpdate remove pendingUpdateRunnable from it.
     */
    private final android.os.Handler updateDelayHandler = new android.os.Handler();
    /**
     * The single slot for work that must wait for the next EventDatabaseUpdated. The scan flow
     * stores a runnable here and calls updateAssignments, then onDatabaseUpdate runs and clears
     * it. Storing a new value replaces whatever was there.
     */
    private Runnable pendingUpdateRunnable = null;
    private IDownloaderFactory downloadFactory;

    private ScheduleJobMainFragment parent;
    /**
     * Source of kiosk state for isKioskModeEnabled and triggerKioskMode.
     */
    private KioskManager kioskManager;
    
    // Scan operation in-flight tracking to prevent duplicate scans
    private final AtomicBoolean scanOperationInProgress = new AtomicBoolean(false);
    /**
     * Identifies the scan that owns the lock. It is set right after the lock is taken and cleared
     * by releaseScanLock. Callbacks read it to tag their log lines and fall back to UNKNOWN when
     * it is empty.
     */
    private final AtomicReference<ScanSession> currentScanSession = new AtomicReference<>();

    /**
     * Serves both as the watchdog delay and as the age above which checkAndReleaseStuckLock treats
     * a held lock as stuck.
     */
    private static final long SCAN_WATCHDOG_TIMEOUT_MS = 30000;
    /**
     * Posts watchdogRunnable, which releases the scan lock when no other path has done so within
     * the timeout.
     */
    private final android.os.Handler watchdogHandler = new android.os.Handler();
    private Runnable watchdogRunnable = null;

    /**
     * Container for tracking a single scan session.
     * Includes scanId for comprehensive logging and timestamp for duration tracking.
     */
    private static class ScanSession {
        /**
         * Correlates every log line of one scan; the identification below is the raw scanned
         * string that the worker error dialog shows, and acquiredTime is the wall-clock ms used
         * for lock age.
         */
        final String scanId;
        final String identification;
        final long acquiredTime;
        
        ScanSession(String scanId, String identification, long acquiredTime) {
            this.scanId = scanId;
            this.identification = identification;
            this.acquiredTime = acquiredTime;
        }
        
        @Override
        public String toString() {
            // Leaves out the identification; this is the form the stuck-lock and watchdog logs
            // print.
            return "ScanSession{scanId='" + scanId + "', acquiredTime=" + acquiredTime + "}";
        }
    }

    /**
     * Check if a scan operation is currently in progress.
     * 
     * @return true if a scan operation is in progress
     */
    public boolean isScanInProgress() {
        // Reads the atomic flag without locking, so a true result can be stale by the time the
        // caller acts on it.
        return scanOperationInProgress.get();
    }

    /**
     * Safely call a method on the parent fragment with null checking and exception handling.
     * Used for UI updates that should continue even if the fragment is being destroyed.
     * 
     * @param operationName Name of the operation for logging
     * @param operation Runnable containing the operation to execute
     * @return true if the operation was executed, false if parent was null or an exception occurred
     */
    private boolean safeParentCall(String operationName, Runnable operation) {
        // Runs the operation only when parent is set; any exception it throws is logged and
        // swallowed, and none of the callers here use the returned boolean.
        if (parent != null) {
            try {
                operation.run();
                return true;
            } catch (Exception e) {
                ZLog.e("Error in safe parent call '" + operationName + "': " + e.getMessage());
                return false;
            }
        } else {
            ZLog.w("Parent fragment unavailable for operation: " + operationName);
            return false;
        }
    }

    /**
     * Only stores references; no bus registration or loader start happens until onParentStart and
     * onViewCreate are called.
     */
    public ScheduleJobMainPresenter(ScheduleJobMainFragment parent, AssignmentsJobService service,
                                    Bus bus, KioskManager manager) {
        this.parent = parent;
        this.communicationBus = bus;
        this.assignmentsJobService = service;
        this.kioskManager = manager;
    }

    public void onViewCreate(View view) {
        // Starts or reconnects the assignment CursorLoader with this presenter as its callbacks,
        // so onCreateLoader and onLoadFinished feed the fragment list.
        parent.getLoaderManager().initLoader(LOADER_JOB, null, this);
        // Wraps the view's surfaceView; takePicture later opens the camera through this wrapper.
        cameraSurfaceViewDecorator = new CameraSurfaceViewDecorator(view.findViewById(R.id.surfaceView));
    }

    public void onParentStart() {
        // Reset stopped flag when parent starts
        isPresenterStopped = false;
        
        // Log the current state before modifying
        ZLog.d("onParentStart called - resetting presenter state");

        // Register with event bus if not already registered
        try {
            // A failed registration leaves the flag false, so the next onParentStart tries again
            // instead of assuming it is registered.
            if (!isRegisteredToBus) {
                communicationBus.register(this);
                isRegisteredToBus = true;
                ZLog.d("Successfully registered to communication bus");
            } else {
                ZLog.w("Already registered to communication bus, skipping");
            }
        } catch (Exception e) {
            ZLog.w("Failed to register to communication bus: " + e.getMessage());
            isRegisteredToBus = false; // Reset flag on error
        }
    }

    /**
     * Cleanup runs in this order: camera, bus, watchdog, deferred update, then writer references;
     * the scan lock itself is deliberately left held.
     */
    public void onParentStop() {
        // Early return if already stopped
        if (isPresenterStopped) {
            ZLog.d("onParentStop already called, skipping duplicate call");
            return;
        }
        
        // Set the stopped flag first
        isPresenterStopped = true;
        ZLog.d("onParentStop called - beginning cleanup");

        // Ensure camera resources are released
        if (cameraSurfaceViewDecorator != null) {
            try {
                // Frees the camera for other users; a failure is only logged so the rest of the
                // cleanup still runs.
                cameraSurfaceViewDecorator.releaseCamera();
                ZLog.d("Camera explicitly released in onParentStop");
            } catch (Exception e) {
                ZLog.w("Error releasing camera in onParentStop: " + e.getMessage());
            }
        }

        // Unregister from event bus safely
        try {
            if (isRegisteredToBus) {
                communicationBus.unregister(this);
                isRegisteredToBus = false;
                ZLog.d("Successfully unregistered from communication bus");
            } else {
                ZLog.d("Not registered to communication bus, skipping unregister");
            }
        } catch (Exception e) {
            ZLog.w("Failed to unregister from communication bus: " + e.getMessage());
            isRegisteredToBus = false; // Reset flag even on error
        }

        // Clean up any pending UI operations
        // DO NOT release scan lock here - the scan continues in the background
        if (scanOperationInProgress.get()) {
            // The lock stays held here; the upload callbacks or, on the next scan,
            // checkAndReleaseStuckLock release it.
            ScanSession session = currentScanSession.get();
            ZLog.i("Presenter stopping with active scan | ID: " + (session != null ? session.scanId : "UNKNOWN") + 
                  " | allowing scan to continue in background");
        }
        
        // Cancel any pending watchdog timer but keep the scan session alive
        if (watchdogRunnable != null) {
            // With the watchdog removed, a scan that no callback finishes is released only by
            // checkAndReleaseStuckLock once a new scan arrives more than 30 s after it began.
            watchdogHandler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
            ZLog.d("Watchdog handler cleaned up on presenter stop");
        }
        
        // Cancel any pending update operations
        if (pendingUpdateRunnable != null) {
            // Drops the deferred assignment step, so an EventDatabaseUpdated arriving after a
            // restart finds no pending work.
            updateDelayHandler.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
            ZLog.d("Pending update handler cleaned up on presenter stop");
        }
        
        // Clear presenter references but keep operations running
        writeCallback = null;
        // sendPicture and savePicture both recreate the writer when this is null, so the next scan
        // after a restart gets a fresh one.
        writerScanPictures = null;
        
        ZLog.d("Downloader references cleaned up on presenter stop (operations continue in background)");
    }

    /**
     * Fallback for the refresh indicator: if no EventDatabaseUpdated arrives within 5 s of
     * onLayoutRefresh, the indicator is hidden anyway.
     */
    private final Handler refreshWatchdogHandler = new Handler();
    private Runnable refreshWatchdogRunnable = null;

    /**
     * Replaces any earlier timer so only the last refresh counts; two refreshes 3 s apart hide the
     * indicator 5 s after the second, unless onDatabaseUpdate cancels the timer first.
     */
    public void onLayoutRefresh() {
        if (refreshWatchdogRunnable != null) {
            refreshWatchdogHandler.removeCallbacks(refreshWatchdogRunnable);
        }
        refreshWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                ZLog.w("Refresh watchdog: forcibly hiding refresh indicator after 5s");
                if (parent != null) {
                    parent.cancelRefreshing();
                }
            }
        };
        refreshWatchdogHandler.postDelayed(refreshWatchdogRunnable, 5000);
        // Forced refresh; its EventDatabaseUpdated reaches onDatabaseUpdate, which cancels the
        // timer above and runs any pendingUpdateRunnable a scan stored.
        assignmentsJobService.updateAssignments(true);
    }

    /**
     * Handle an identification scan with comprehensive state tracking and logging.
     * Prevents duplicate scans by serializing access using a lock.
     * Includes enhanced logging to trace the full scan flow from start to finish.
     */
    public void onUserIdentificationScanned(String identification) {
        // Generate unique scan ID for correlation across all log statements
        long scanStartTime = System.currentTimeMillis();
        // The id has the form SCAN_<HH:mm:ss.SSS>_<identification hash>, or NULL in place of the
        // hash; two scans of the same tag within the same millisecond would share an id.
        String scanId = "SCAN_" + new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date(scanStartTime)) + "_" + (identification != null ? identification.hashCode() : "NULL");
        
        // Step 1: Log scan initiation with comprehensive context
        ZLog.i("=== SCAN START === ID: " + scanId + " | identification=" + identification);
        ZLog.i("=== SCAN FLOW OVERVIEW === " + scanId + " | Step 1/8: Validate input, acquire scan lock, and start photo capture");
        ZLog.i("=== SCAN STATE CHECK === " + scanId + " | Presenter stopped: " + isPresenterStopped + 
               " | Bus registered: " + isRegisteredToBus);
        ZLog.i("Reset of old scan schedule list.");

        // Called before any check, so parent must be non-null here even though later UI calls go
        // through safeParentCall.
        parent.restViewWithScheduleList();

        // Safety check: Release lock if it's been held too long (indicates previous error)
        checkAndReleaseStuckLock();
        
        // Step 2: Reject if another scan is already in progress
        if (!scanOperationInProgress.compareAndSet(false, true)) {
            // Reached when compareAndSet found the flag already true. A second scan while the
            // first still runs is turned away with a toast and leaves the running session
            // untouched. The stuck-lock check just before has already freed any lock older than 30
            // s.
            ScanSession currentSession = currentScanSession.get();
            String currentScanId = currentSession != null ? currentSession.scanId : "UNKNOWN";
            // Example: a session acquired 12000 ms ago logs a lock age of 12000ms against the
            // 30000 ms maximum; a missing session logs 0.
            long lockAge = currentSession != null ? System.currentTimeMillis() - currentSession.acquiredTime : 0;
            
            ZLog.w("=== SCAN BLOCKED === ID: " + scanId + " | Reason: Another scan already in progress" +
                   " (currentScanId=" + currentScanId + ")");
            ZLog.w("=== SCAN LOCK FAILURE === " + scanId + " | Lock age: " + lockAge + "ms" +
                   " | Max allowed: " + SCAN_WATCHDOG_TIMEOUT_MS + "ms");
            ZLog.w("=== SCAN CONCURRENCY === " + scanId + " | Lock prevents race conditions in: Worker lookup, Camera access, Photo upload");
            // Use safe parent call to avoid fragment detachment crashes
            safeParentCall("showErrorToast(scan_please_wait)", () -> parent.showErrorToast(R.string.scan_please_wait));
            return;
        }
        
        // Step 3: Track this scan session with start timestamp and unique ID
        long acquiredTime = System.currentTimeMillis();
        // The session is stored only after the lock is won, so from here until releaseScanLock
        // clears it, callbacks reading currentScanSession see this scan's id.
        ScanSession session = new ScanSession(scanId, identification, acquiredTime);
        currentScanSession.set(session);
        
        // Step 4: Log lock acquisition and show progress to user
        ZLog.i("=== SCAN LOCK ACQUIRED === ID: " + scanId + " | timestamp=" + acquiredTime);
        
        // Show scan lock overlay
        if (parent != null) {
            // Only releaseScanLock hides this overlay again, so every way out of the scan has to
            // pass through a release.
            parent.showScanLockOverlay(true);
        }
        
        // Use safe parent call to avoid fragment detachment crashes
        safeParentCall("showScanProgress(scan_processing_id)", () -> parent.showScanProgress(R.string.scan_processing_id));
        
        // Step 5: Initialize watchdog timer to auto-release lock after timeout
        startWatchdogTimer(scanId);
        
        // Step 6: Start taking picture immediately (runs in parallel with worker validation)
        ZLog.i("=== SCAN EARLY PHOTO CAPTURE === " + scanId + " | Step 1.5/8: Starting photo capture immediately after lock acquisition");
        // Capture starts before the identification is checked, so the camera runs in parallel with
        // validation and lookup; takePicture calls releaseScanLock itself on camera failure or
        // when the camera is not used.
        takePicture();
        
        // Early return checks after lock is acquired
        if (identification == null) {
            ZLog.e("=== SCAN ERROR === ID: " + scanId + " | Reason: Null identification");
            // The null check comes after takePicture, so a capture may already be pending; its
            // bytes are stored and the next takePicture resets them.
            releaseScanLock(scanId, "null identification");
            // Use safe parent call to avoid fragment detachment crashes
            safeParentCall("showTagInvalidDialog(null)", () -> parent.showTagInvalidDialog(null));
            return;
        }
        
        int stfId;
        try {
            // Strips every run of non-digits: "AB-0123" becomes "0123" and parses to 123. "ABC"
            // becomes "" and throws NumberFormatException, as does a digit string beyond int range
            // such as "99999999999".
            stfId = Integer.parseInt(identification.replaceAll("\\D+", ""));
            ZLog.i("Staff ID extracted | ID: " + scanId + " | stfId=" + stfId);
        } catch (NumberFormatException e) {
            ZLog.e("=== SCAN ERROR === ID: " + scanId + " | Reason: Failed to parse staff ID" +
                   " | error=" + e.getMessage());
            releaseScanLock(scanId, "invalid staff ID format");
            // Use safe parent call to avoid fragment detachment crashes
            safeParentCall("showTagInvalidDialog(invalid_staff_id)", () -> parent.showTagInvalidDialog(identification));
            return;
        }
        
        ZLog.i("=== SCAN WORKER LOOKUP SETUP === " + scanId + " | Step 2/8: Prepare async worker validation (photo capture running in parallel)");
        ZLog.i("=== SCAN PARALLEL PROCESSING === " + scanId + " | Photo capture and worker lookup running simultaneously");
        ZLog.i("=== SCAN RACE CONDITION PREVENTION === " + scanId + " | Using EventDatabaseUpdated to synchronize assignment updates");

        // The deferred step captures identification, stfId and scanId and runs inside
        // onDatabaseUpdate once the refresh below finishes, so assignments are searched only on
        // refreshed data.
        pendingUpdateRunnable = new Runnable() {
            public void run() {
                ZLog.i("=== SCAN WORKER LOOKUP TRIGGER === " + scanId + " | Step 3/8: Assignment update completed, starting worker lookup (photo capture already running)");
                try {
                    // Calls the private overload; any exception it throws is caught here and ends
                    // the scan with a lock release.
                    onUserIdentificationScanned(identification, stfId);
                    ZLog.i("=== SCAN WORKER REQUEST === " + scanId + " | RequestFindWorker sent | stfId=" + stfId);
                } catch (Exception ex) {
                    ZLog.e("=== SCAN ERROR === ID: " + scanId + " | Unexpected error in handleWorkerExists: " + ex.getMessage());
                    ex.printStackTrace();
                    releaseScanLock(scanId, "handleWorkerExists exception: " + ex.getMessage());
                }
                // Clears the slot after the step; onDatabaseUpdate also sets it to null after run
                // returns.
                pendingUpdateRunnable = null;
            }
        };
        
        // The forced refresh started next and the worker lookup started after it both run
        // asynchronously. Whichever callback arrives first decides whether the assignment step
        // still runs (see WorkerCallback).
        ZLog.i("Set pendingUpdateRunnable for initial scan - waiting for EventDatabaseUpdated");
        
        // This will trigger an asynchronous update that will get an EventDatabaseUpdated event later
        assignmentsJobService.updateAssignments(true);
        
        // Note: pendingUpdateRunnable will be executed in onDatabaseUpdate() when EventDatabaseUpdated is received
        
        IDownloader<ResponseFindWorker> downloader = ((BrabeviaApplication) FacebookSdk.getApplicationContext())
                    .getDownloaderFactory()
                    .getAsyncDownloader(new WorkerCallback(), ResponseFindWorker.class);
            
        // Start the download immediately
        downloader.download(new RequestFindWorker(identification));
    }
    
    /**
     * Inner class to handle worker lookup responses.
     * Manages the asynchronous result from worker identification.
     */
    class WorkerCallback implements IDownloaderCallback<ResponseFindWorker> {
        /**
         * Success only logs; the assignment step is driven by pendingUpdateRunnable in
         * onDatabaseUpdate, not by this response.
         */
        @Override
        public void onDownloadSuccess(ResponseFindWorker response) {
            ScanSession session = currentScanSession.get();
            String currentScanId = session != null ? session.scanId : "UNKNOWN";
            ZLog.i("=== SCAN WORKER FOUND === " + currentScanId + " | Step 4/8: Worker validation successful, proceeding to assignment search");
            ZLog.i("=== SCAN DEPENDENCY RESOLVED === " + currentScanId + " | Worker exists, photo capture already initiated, now checking assignments");
            // Photo capture should already be running in parallel from the initial scan request
            ZLog.i("Worker lookup successful | ID: " + currentScanId + " | proceeding to handleWorkerExists");
        }

        /**
         * Clearing pendingUpdateRunnable stops the assignment step only if EventDatabaseUpdated
         * has not already run it. The lock release and invalid-tag dialog follow in either case.
         * The dialog shows the scanned identification while the session exists, otherwise the scan
         * id.
         */
        @Override
        public void onDownloadError(ResponseFindWorker response) {
            ScanSession session = currentScanSession.get();
            String currentScanId = session != null ? session.scanId : "UNKNOWN";
            ZLog.e("=== SCAN WORKER NOT FOUND === " + currentScanId + " | Worker lookup failed, terminating scan");
            // The logged message falls back to "Unknown error" when the response or its error is
            // null.
            ZLog.e("=== SCAN ERROR === ID: " + currentScanId + " | Worker lookup failed" +
                   " | error=" + (response != null && response.getError() != null ? response.getError().getMessage() : "Unknown error"));
            ZLog.e("=== SCAN FAILURE REASON === " + currentScanId + " | Possible causes: Invalid ID, Network error, Server unavailable");
            // Also stops a pending assignment check if one is still waiting for
            // EventDatabaseUpdated.
            pendingUpdateRunnable = null;
            releaseScanLock(currentScanId, "worker lookup failed");
            if (parent != null) {
                parent.showTagInvalidDialog(session != null ? session.identification : currentScanId);
                ZLog.i("=== SCAN UI UPDATE === " + currentScanId + " | Showing invalid tag dialog to user");
            } else {
                ZLog.w("Parent fragment unavailable for showTagInvalidDialog | ID: " + currentScanId);
            }
        }
    }

    /**
     * Process validated user identification.
     */
    private void onUserIdentificationScanned(String identification, int stfId) {
        // Reached only through the initial scan's pendingUpdateRunnable after a refresh, so it
        // runs on whichever thread posted EventDatabaseUpdated.
        ScanSession session = currentScanSession.get();
        String scanId = session != null ? session.scanId : "UNKNOWN";
        ZLog.i("=== WORKER EXISTS - PROCESSING SCAN === ID: " + scanId + " | identification=" + identification + " | stfId=" + stfId);
        
        // Photo is already being taken in parallel (started earlier in the scan flow)
        // Use safe parent call to avoid fragment detachment crashes
        safeParentCall("updateScanProgress(scan_taking_photo)", () -> parent.updateScanProgress(R.string.scan_taking_photo));
        ZLog.i("=== SCAN PHOTO READY === " + scanId + " | Photo should be available in background processing thread");
        ZLog.d("PERF handleWorkerExists after takePicture, timestamp=" + System.currentTimeMillis());
        
        // Add semicolon to identification
        String modifiedIdentification = identification + ";";
        // Only the semicolon form is passed on; every lookup, dialog and upload below receives it
        // instead of the raw string.
        ZLog.i("Modified identification with semicolon: " + modifiedIdentification);
        
        // Get settings to check if photo is enabled (index 8 is the photo scan setting)
        Integer[] jobTimeSettings = assignmentsJobService.settingsPreferences.getJobTimeSettings();
        // Element 8 must exist and is compared by value, so only an Integer equal to 1 enables
        // photos for assignments created below; a null element throws NullPointerException.
        final boolean doTakePicture = jobTimeSettings[8].equals(1);
        ZLog.i("Retrieved job time settings, photo scan setting: " + (doTakePicture ? "Enabled" : "Disabled"));
        
        // Enhanced safety checks
        if (TextUtils.isEmpty(modifiedIdentification)) {
            ZLog.e("Empty identification after processing");
            parent.showErrorToast(R.string.scan_tag_invalid);
            setCancelTakePicture(true);
            return;
        }
        
        // Step 5: Search for available assignments
        ZLog.i("=== SCAN ASSIGNMENT SEARCH === " + scanId + " | Step 5/8: Searching for available assignments (photo capture running in parallel)");
        ZLog.i("=== SCAN TIME WINDOW === " + scanId + " | Assignment search depends on: Current time, Job settings, Assignment margins");
        ZLog.i("Getting available assignments for identification: " + modifiedIdentification);
        // true asks the service for start assignments; the fallback case later asks with false for
        // end ones.
        List<ModelScheduleAssignment> assignments = assignmentsJobService.getAvailableAssignments(modifiedIdentification, true);
        
        ZLog.i("=== SCAN ASSIGNMENTS FOUND === " + scanId + " | Count: " + assignments.size() + " | Type: START assignments");
        
        // Case 1: Exactly one assignment found - proceed with it
        if (assignments.size() == 1) {
            ModelScheduleAssignment assignment = assignments.get(0);
            ZLog.i("Single assignment found (ID=" + assignment.getId() + "), proceeding with check-in");
            proceedAssignment(assignment, modifiedIdentification);
        } 
        // Case 2: No assignments but we can create a new one
        else if (Session.userid != 0 && assignments.size() == 0 && assignmentsJobService.canCreateAssignment(modifiedIdentification)) {
            // Cases are tried in order. With zero start assignments this branch needs a session
            // user id other than 0 and permission to create; canCreateAssignment is asked only
            // when both earlier conditions hold.
            ZLog.i("No assignments found but can create new assignment (Session ID=" + Session.userid + "), searching asynchronously");
            parent.showProgressDialog(R.string.time_schedule_info_searching);
            
            // Create a runnable to execute after database update
            final long updateStartTime = System.currentTimeMillis();
            // Runs after the extra refresh: a single start assignment now found is checked in;
            // otherwise creation starts, and onAssignmentCreated later reacts to
            // EventAssignmentCreated.
            Runnable createAssignmentRunnable = new Runnable() {
                @Override
                public void run() {
                    ZLog.d("PERF handler createAssignment async update completed in " + (System.currentTimeMillis() - updateStartTime) + " ms");
                    ZLog.i("Assignment update completed asynchronously, checking for assignments again");
                    parent.dismissProgressDialog();
                    // Check again for assignments
                    List<ModelScheduleAssignment> assignmentsAfterRefresh = 
                            assignmentsJobService.getAvailableAssignments(modifiedIdentification, true);
                    ZLog.i("Found " + assignmentsAfterRefresh.size() + " available assignments after refresh");
                    
                    // If a single assignment is now available after refresh
                    if (assignmentsAfterRefresh.size() == 1) {
                        ModelScheduleAssignment refreshedAssignment = assignmentsAfterRefresh.get(0);
                        ZLog.i("Single assignment found after refresh, proceeding with assignment ID=" + 
                               refreshedAssignment.getId());
                        proceedAssignment(refreshedAssignment, modifiedIdentification);
                    } else {
                        // Create new assignment
                        ZLog.i("Creating new assignment for identification: " + modifiedIdentification);
                        parent.showProgressDialog(R.string.time_schedule_creating_assignment);
                        // The photo flag is re-read from the same settings array, so it matches
                        // doTakePicture as captured above.
                        assignmentsJobService.createAssignment(modifiedIdentification,
                                jobTimeSettings[8].equals(1));
                    }
                    // Clear the pending update
                    pendingUpdateRunnable = null;
                }
            };
            
            // Check if an update is already pending (e.g. from previous scan)
            if (pendingUpdateRunnable != null) {
                // When this overload runs from the initial scan's runnable, the slot still holds
                // that runnable, so this branch runs and reuses the data its refresh just loaded
                // instead of starting a second refresh.
                ZLog.w("Another update is already pending, using existing data instead of triggering additional update");
                parent.dismissProgressDialog();
                List<ModelScheduleAssignment> assignmentsAfterRefresh = 
                        assignmentsJobService.getAvailableAssignments(modifiedIdentification, true);
                if (assignmentsAfterRefresh.size() == 1) {
                    ModelScheduleAssignment refreshedAssignment = assignmentsAfterRefresh.get(0);
                    ZLog.i("Using existing assignment data, proceeding with assignment ID=" + refreshedAssignment.getId());
                    proceedAssignment(refreshedAssignment, modifiedIdentification);
                } else {
                    ZLog.i("No existing assignments suitable, creating new assignment for identification: " + modifiedIdentification);
                    parent.showProgressDialog(R.string.time_schedule_creating_assignment);
                    assignmentsJobService.createAssignment(modifiedIdentification,
                            jobTimeSettings[8].equals(1));
                }
                return;
            }
            
            // Set the pending update and trigger update
            pendingUpdateRunnable = createAssignmentRunnable;
            // Otherwise the new runnable waits in the slot for the EventDatabaseUpdated of this
            // forced refresh.
            assignmentsJobService.updateAssignments(true);
        }
        // Case 3: Not in multi-user mode and no assignments - show new assignment dialog
        else if (!Session.isMultiOrGlobalMode() && assignments.size() == 0) {
            // Reached with zero start assignments outside multi or global mode when case 2 did not
            // apply; the dialog carries stfId and the photo flag for startNewAssignment.
            ZLog.i("Not in MultiOrGlobalMode and no assignments found, showing new assignment dialog.");
            parent.showStartNewAssignmentDialog(modifiedIdentification, stfId,
                    jobTimeSettings[8].equals(1));
        } 
        // Case 4: Multiple assignments found - show picker dialog
        else if (assignments.size() > 1) {
            ZLog.i("assignments.size() > 1, showing assignment picker.");
            // The choice comes back through onListItemChosen with isStart true, or through
            // onAssignmentPickerCancelled.
            parent.showAssignmentPicker(assignments, true, modifiedIdentification);
        }
        // Case 5: Default/fallback case
        else {
            // Only zero start assignments reach this branch, since one and several are handled
            // above, so it means multi or global mode with no session user or no permission to
            // create.
            ZLog.i("Either in MultiOrGlobalMode or assignments found, skipping new assignment dialog. MultiOrGlobalMode=" 
                   + Session.isMultiOrGlobalMode() + ", assignments.size()=" + assignments.size());
            
            // Try end assignments if no start assignments are available
            ZLog.i("No start assignments found, checking for end assignments");
            List<ModelScheduleAssignment> endAssignments = assignmentsJobService.getAvailableAssignments(modifiedIdentification, false);
            ZLog.i("Found " + endAssignments.size() + " available end assignments");
            
            // Case 5a: Exactly one end assignment - proceed with it
            if (endAssignments.size() == 1) {
                ModelScheduleAssignment endAssignment = endAssignments.get(0);
                String scanType;
                // An end assignment that can finish a break is tagged checkin for the upload; any
                // other is tagged checkout.
                if (endAssignment.canFinishBreak()) {
                    ZLog.i("Single end assignment can finish break, doing check-in");
                    scanType = "checkin";
                } else {
                    ZLog.i("Single end assignment found, doing check-out");
                    scanType = "checkout";
                }
                
                // The result is whatever showEndDialog returns; true counts as an end action done.
                boolean isCheckoutPerformed = proceedEndAssignment(endAssignment, modifiedIdentification);
                ZLog.i("End assignment processing " + (isCheckoutPerformed ? "succeeded" : "failed") + 
                       " for ID=" + endAssignment.getId());
                
                // Short-circuit: the time check runs only when the dialog returned false, with its
                // error list suppressed, and it may itself send an attempt picture before
                // returning false.
                if (isCheckoutPerformed || handleTooEarlyTooLate(modifiedIdentification, stfId, true)) {
                    ZLog.i("=== SCAN PHOTO UPLOAD TRIGGER === " + scanId + " | Step 7/8: Initiating photo upload for assignment ID=" + endAssignment.getId());
                    ZLog.i("=== SCAN UPLOAD DEPENDENCIES === " + scanId + " | Upload depends on: Photo taken, Network available, Server responsive");
                    sendPicture(endAssignment.getId(), modifiedIdentification, scanType, null, null);
                }
            } 
            // Case 5b: Multiple end assignments found - show picker
            else if (endAssignments.size() > 1) {
                ZLog.i("Multiple end assignments found (" + endAssignments.size() + "), showing assignment picker");
                // isStart false makes onListItemChosen send the choice to the end dialog.
                parent.showAssignmentPicker(endAssignments, false, modifiedIdentification);
            } 
            // Case 5c: No end assignments but the early/late check passed
            else if (handleTooEarlyTooLate(modifiedIdentification, stfId)) {
                // Reached only when the time check passed; when it fails, the check has already
                // shown the error and sent an attempt picture whose upload ends the scan.
                ZLog.i("No assignments but passed early/late check, searching for assignments asynchronously");
                parent.showProgressDialog(R.string.time_schedule_info_searching);
                
                // Create a runnable to execute after database update
                final long earlyLateUpdateStartTime = System.currentTimeMillis();
                // After the refresh the window is checked again. A single start assignment is
                // checked in; anything else sends an attempt picture with no assignment id and
                // shows the no-shift list.
                Runnable earlyLateUpdateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ZLog.d("PERF handler earlyLate async update completed in " + (System.currentTimeMillis() - earlyLateUpdateStartTime) + " ms");
                        ZLog.i("Assignment update completed asynchronously for early/late case");
                        parent.dismissProgressDialog();
                        // Check again for assignments
                        if (handleTooEarlyTooLate(modifiedIdentification, stfId)) {
                            ZLog.i("Still passed early/late check, checking for assignments again");
                            List<ModelScheduleAssignment> refreshedList = 
                                    assignmentsJobService.getAvailableAssignments(modifiedIdentification, true);
                            ZLog.i("Found " + refreshedList.size() + " available assignments after refresh");
                            if (refreshedList.size() == 1) {
                                ModelScheduleAssignment refreshedItem = refreshedList.get(0);
                                ZLog.i("Single assignment found after refresh, proceeding");
                                proceedAssignment(refreshedItem, modifiedIdentification);
                            } else {
                                ZLog.i("No valid assignments found, sending attempt picture");
                                sendPicture(null, modifiedIdentification, "attempt", null, null);
                                handleNoShifts(modifiedIdentification);
                            }
                        }
                        // Clear the pending update
                        pendingUpdateRunnable = null;
                    }
                };
                
                // Check if an update is already pending (e.g. from previous scan)
                if (pendingUpdateRunnable != null) {
                    // Same situation as in case 2: called from the initial scan's runnable, the
                    // slot is still occupied, so the existing refreshed data is used
                    // synchronously.
                    ZLog.w("Another update is already pending, using existing data instead of triggering additional update");
                    parent.dismissProgressDialog();
                    if (handleTooEarlyTooLate(modifiedIdentification, stfId)) {
                        ZLog.i("Still passed early/late check with existing data, checking for assignments");
                        List<ModelScheduleAssignment> existingList = 
                                assignmentsJobService.getAvailableAssignments(modifiedIdentification, true);
                        ZLog.i("Found " + existingList.size() + " existing available assignments");
                        if (existingList.size() == 1) {
                            ModelScheduleAssignment existingItem = existingList.get(0);
                            ZLog.i("Using existing assignment data, proceeding with assignment ID=" + existingItem.getId());
                            proceedAssignment(existingItem, modifiedIdentification);
                        } else {
                            ZLog.i("No existing valid assignments found, sending attempt picture");
                            sendPicture(null, modifiedIdentification, "attempt", null, null);
                            handleNoShifts(modifiedIdentification);
                        }
                    }
                    return;
                }
                
                // Set the pending update and trigger update
                pendingUpdateRunnable = earlyLateUpdateRunnable;
                assignmentsJobService.updateAssignments(true);
            }
        }
    }

    /**
     * Handle too early/too late assignments with enhanced logging.
     * Checks if scan is outside allowed time windows.
     * Returns true if scan passes the time validation check.
     */
    private boolean handleTooEarlyTooLate(String identification, int stfId) {
        ZLog.i("Checking too early/late for identification: " + identification + ", stfId: " + stfId);
        return handleTooEarlyTooLate(identification, stfId, false);
    }
    
    /**
     * Maps the service status to an attempt upload. The first code is 0 for begin and 1 for end;
     * the second is -1 for too early and 1 for too late, so EndTooEarly sends (1, -1). Each known
     * status returns false; a null assignment id or any other status returns true. disableError
     * suppresses only the error list, not the picture; a non-null id with a null status throws at
     * equals.
     */
    private boolean handleTooEarlyTooLate(String identification, int stfId, boolean disableError) {
        ZLog.i("Checking too early/late with suppressError=" + disableError);
        Pair<Integer, String> result = assignmentsJobService.getTooEarlyTooLate(identification);
        
        Integer assignmentId = result.first;
        String status = result.second;
        
        if (assignmentId != null) {
            ZLog.i("Got early/late result: assignmentId=" + assignmentId + ", status=" + status);
            
            if (status.equals("BeginTooEarly")) {
                ZLog.w("Check-in too early for assignment ID=" + assignmentId);
                sendPicture(assignmentId, identification, "attempt", 0, -1);
                if (!disableError) {
                    parent.showScheduleList(null, "Error",
                            BrabeviaApplication.getContext().getResources().getText(R.string.time_schedule_error_begin_too_early).toString(), identification);
                }
                return false;
            } else if (status.equals("BeginTooLate")) {
                ZLog.w("Check-in too late for assignment ID=" + assignmentId);
                sendPicture(assignmentId, identification, "attempt", 0, 1);
                if (!disableError) {
                    parent.showScheduleList(null, "Error",
                            BrabeviaApplication.getContext().getResources().getText(R.string.time_schedule_error_begin_too_late).toString(), identification);
                }
                return false;
            } else if (status.equals("EndTooEarly")) {
                ZLog.w("Check-out too early for assignment ID=" + assignmentId);
                sendPicture(assignmentId, identification, "attempt", 1, -1);
                if (!disableError) {
                    parent.showScheduleList(null, "Error",
                            BrabeviaApplication.getContext().getResources().getText(R.string.time_schedule_error_end_too_early).toString(), identification);
                }
                return false;
            } else if (status.equals("EndTooLate")) {
                ZLog.w("Check-out too late for assignment ID=" + assignmentId);
                sendPicture(assignmentId, identification, "attempt", 1, 1);
                if (!disableError) {
                    parent.showScheduleList(null, "Error",
                            BrabeviaApplication.getContext().getResources().getText(R.string.time_schedule_error_end_too_late).toString(), identification);
                }
                return false;
            }
        } else {
            ZLog.i("No early/late restrictions detected");
        }
        
        return true;
    }

    /**
     * Shows the schedule list in its Nothing state with the global no-assignment message; it does
     * not release the lock itself.
     */
    private void handleNoShifts(String identification) {
        ZLog.i("No shifts found for identification: " + identification);
        parent.showScheduleList(null, "Nothing",
                BrabeviaApplication.getContext().getResources().getText(R.string.time_schedule_error_no_assignment_global).toString(), identification);
    }

    /**
     * Asks for a non-forced refresh, unlike the forced ones the scan flow and onLayoutRefresh use.
     */
    public void checkAssignmentsUpdate() {
        assignmentsJobService.updateAssignments(false);
    }

    /**
     * Takes one front-camera picture asynchronously: it clears old bytes and the cancel flag,
     * opens the camera, starts the preview and stores the result in the picture callback. The
     * three gate conditions are the photo setting, the permission flag and the front-camera
     * feature.
     */
    public void takePicture() {
        ScanSession session = currentScanSession.get();
        String scanId = session != null ? session.scanId : "UNKNOWN";
        ZLog.i("Camera operation starting | ID: " + scanId);
        
        if (doTakePicture() && isHasCameraPermission() &&
                FacebookSdk.getApplicationContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            try {
                // The reset comes first so an upload thread cannot pick up the previous scan's
                // bytes while this capture is pending.
                resetPictureContent();
                setCancelTakePicture(false);
                
                ZLog.d("Camera setup complete | ID: " + scanId + " | opening camera");
                cameraSurfaceViewDecorator.openCamera();
                
                // The camera field is filled by openCamera, and the Camera API needs a running
                // preview before takePicture is accepted.
                cameraSurfaceViewDecorator.camera.startPreview();
                cameraSurfaceViewDecorator.camera.takePicture(null, null, new Camera.PictureCallback() {
                    public void onPictureTaken(byte[] picture, Camera camera) {
                        ZLog.d("Picture taken successfully | ID: " + scanId + " | dataSize=" + 
                               (picture != null ? picture.length : 0) + " bytes");
                        try {
                            // The flag is read when the picture arrives, so a cancel set any time
                            // before then discards this picture.
                            if (!isCancelTakePicture()) {
                                setNewPictureContent(picture);
                                ZLog.d("Picture content set | ID: " + scanId);
                            } else {
                                ZLog.w("Picture cancelled | ID: " + scanId);
                                releaseScanLock(scanId, "photo cancelled");
                            }
                            // The camera is stopped and released in the callback whether the
                            // picture was stored or cancelled.
                            cameraSurfaceViewDecorator.camera.stopPreview();
                            cameraSurfaceViewDecorator.camera.release();
                            ZLog.d("Camera resources released | ID: " + scanId);
                        } catch (Exception e) {
                            ZLog.e("Error in onPictureTaken callback | ID: " + scanId + " | error: " + e.getMessage());
                            e.printStackTrace();
                            releaseScanLock(scanId, "error in onPictureTaken: " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                ZLog.e("Camera operation failed | ID: " + scanId + " | error: " + e.getMessage());
                e.printStackTrace();
                // With isPictureTaken already false from the reset, an upload thread reads empty
                // bytes and keeps polling until its limit.
                takenPicture = new byte[0];
                // Release camera resources on error
                try {
                    if (cameraSurfaceViewDecorator.camera != null) {
                        cameraSurfaceViewDecorator.camera.release();
                    }
                } catch (Exception releaseEx) {
                    ZLog.e("Error releasing camera after failure | ID: " + scanId + " | error: " + releaseEx.getMessage());
                }
                releaseScanLock(scanId, "camera operation failed: " + e.getMessage());
            }
        } else {
            ZLog.w("Camera not available | ID: " + scanId + " | doTakePicture=" + doTakePicture() +
                   " | hasPermission=" + isHasCameraPermission() + 
                   " | hasFrontCamera=" + FacebookSdk.getApplicationContext().getPackageManager()
                       .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
            takenPicture = new byte[0];
            releaseScanLock(scanId, "camera not available");
        }
    }
    
    /**
     * Safe helper method to get image content with proper synchronization
     */
    private byte[] getImageContent() {
        // Returns the shared array itself rather than a copy, so callers must not modify it;
        // without a picture, a new empty array is returned.
        synchronized(this) {
            if (isPictureTaken) {
                return takenPicture;
            } else {
                return new byte[0];
            }
        }
    }
    
    /**
     * Safe helper method to set image content with proper synchronization
     */
    private void setNewPictureContent(byte[] content) {
        // Rotation runs while the monitor is held, so a reader blocks until the rotated bytes are
        // in place and never sees the unrotated ones.
        synchronized (this) {
            takenPicture = getRotatedPictureBasedOnAppSettings(content);
            isPictureTaken = true;
        }
    }

    private byte[] getRotatedPictureBasedOnAppSettings(byte[] originalData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext());
        // The preference is stored as a string such as "90" and must parse as an int. A bad value
        // throws here, before the try, and the camera callback's catch handles it.
        int degrees = Integer.parseInt(prefs.getString("de.brabevia.prefs.globallogin.pictureOrientation", "0"));
        if (degrees == 0) {
            ZLog.d("getRotatedPictureBasedOnAppSettings - no rotation requested");
            return originalData;
        }
        try {
            ZLog.d("getRotatedPictureBasedOnAppSettings - rotating image by " + degrees + "° (input " + originalData.length + " bytes)");
            Bitmap bmp = BitmapFactory.decodeByteArray(originalData, 0, originalData.length);
            if (bmp == null) {
                ZLog.e("Failed to decode bitmap, returning original data");
                return originalData;
            }
            Matrix matrix = new Matrix();
            // For 90 or 270 the output swaps width and height, so 1280x720 becomes 720x1280.
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // The input length is only the initial capacity; the stream grows as the JPEG is
            // written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(originalData.length);
            // The picture is re-encoded at quality 100, so the output length differs from the
            // input even for the same pixels.
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] result = baos.toByteArray();
            // free resources
            bmp.recycle();
            rotated.recycle();
            ZLog.d("Image rotation finished (output " + result.length + " bytes)");
            return result;
        } catch (Exception e) {
            ZLog.e("Error rotating picture: " + e.getMessage());
            // On any failure the unrotated bytes are kept, so a rotation error never loses the
            // picture.
            return originalData;
        }
    }

    /**
     * Safe helper method to reset picture content with proper synchronization
     */
    private void resetPictureContent() {
        // Both fields change under one monitor hold, so getImageContent never sees the flag and
        // the bytes out of step.
        synchronized (this) {
                takenPicture = new byte[0];
                isPictureTaken = false;
        }
    }

    /**
     * Safe helper method to get cancel state with proper synchronization
     */
    public boolean isCancelTakePicture() {
        synchronized (this) {
            return cancelTakePicture;
        }
    }

    /**
     * Safe helper method to set cancel state with proper synchronization
     * and release scan lock if cancelled.
     */
    public void setCancelTakePicture(boolean cancelTakePicture) {
        // Setting true also ends the scan, because releaseScanLock runs under the same monitor;
        // setting false, as takePicture does, only clears the flag.
        synchronized (this) {
            ScanSession session = currentScanSession.get();
            String scanId = session != null ? session.scanId : "UNKNOWN";
            ZLog.i("Cancel picture flag set | ID: " + scanId + " | cancelled=" + cancelTakePicture);
            this.cancelTakePicture = cancelTakePicture;
            // Release scan lock if scan is cancelled
            if (cancelTakePicture) {
                releaseScanLock(scanId, "user cancelled picture");
            }
        }
    }

    public boolean isHasCameraPermission() {
        return hasCameraPermission;
    }

    public void setHasCameraPermission(boolean hasCameraPermission) {
        this.hasCameraPermission = hasCameraPermission;
    }

    /**
     * Starts one upload thread per call. A null assignmentId marks an attempt without an
     * assignment, and checkinCheckout and tooEarlyTooLate are non-null only for early or late
     * attempts. The thread waits for the camera picture only when the photo setting is on and the
     * device has a front camera.
     */
    public void sendPicture(Integer assignmentId, String identification, String scanType, Integer checkinCheckout, Integer tooEarlyTooLate) {
        ScanSession session = currentScanSession.get();
        String scanId = session != null ? session.scanId : "UNKNOWN";
        ZLog.i("=== SCAN PHOTO UPLOAD START === " + scanId + " | Step 7/8: Final upload phase - CRITICAL for lock release");
        ZLog.i("sendPicture with scanType=" + scanType + ", AssignmentId=" + assignmentId + 
               ", checkinCheckout=" + checkinCheckout + ", tooEarlyTooLate=" + tooEarlyTooLate);
        // The Exception is created only to log the caller chain and is never thrown.
        ZLog.i("sendPicture stacktrace:\n" + Log.getStackTraceString(new Exception()));
        
        ZLog.i("=== SENDING PICTURE === ID: " + scanId + " | assignmentId=" + assignmentId + " | scanType=" + scanType);
        
        // Use safe parent call to avoid fragment detachment crashes
        safeParentCall("updateScanProgress(scan_uploading_photo)", () -> parent.updateScanProgress(R.string.scan_uploading_photo));

        // Created lazily because onParentStop sets the field to null.
        if (writerScanPictures == null) {
            writerScanPictures = new WriterScanPictures(FacebookSdk.getApplicationContext());
        }

        startBackgroundThread(doTakePicture() && FacebookSdk.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT), assignmentId, scanType, identification,
                checkinCheckout, tooEarlyTooLate);
    }

    public boolean doTakePicture() {
        // Index 8 of the job time settings is the photo scan setting
        Integer[] times = assignmentsJobService.settingsPreferences.getJobTimeSettings();
        // Read fresh on each call, so a settings change applies from the next call; element 8 must
        // exist and be non-null.
        return times[8].intValue() == 1;
    }

    /**
     * Carries one sendPicture request onto a background thread: it waits for the picture, shrinks
     * it, then uploads or queues it. The queue path and the exception path release the scan lock
     * here, and the upload path releases it in its callbacks.
     */
    class RunImageResize implements Runnable {
        private final boolean waitForPicture;
        private final String scanType;
        private final Integer assignmentId;
        private final String identification;
        private final Integer checkinCheckout;
        private final Integer tooEarlyTooLate;

        public RunImageResize(boolean waitForPicture, String scanType, Integer assignmentId, String identification,
                              Integer checkinCheckout, Integer tooEarlyTooLate) {
            this.waitForPicture = waitForPicture;
            this.scanType = scanType;
            this.assignmentId = assignmentId;
            this.identification = identification;
            this.checkinCheckout = checkinCheckout;
            this.tooEarlyTooLate = tooEarlyTooLate;
        }

        public void run() {
            ZLog.i("=== SCAN PHOTO BACKGROUND THREAD === Background processing started for photo upload");
            // Perform heavy work in background thread
            savePicture();
        }

        /**
         * Each step below checks only its own condition, and every path that leaves early releases
         * the lock first.
         */
        private void savePicture() {
            // Create final references for use in inner classes
            ScanSession session = currentScanSession.get();
            // Read once when the thread starts. The callbacks release the lock under this id, or
            // under UNKNOWN if the session was already gone.
            final String scanId = session != null ? session.scanId : "UNKNOWN";
            final long startTime = System.currentTimeMillis();
            
            ZLog.i("=== SCAN PHOTO PROCESSING === " + scanId + " | Starting background photo processing" +
                  " | waitForPicture=" + waitForPicture);
            ZLog.i("Picture upload process starting | ID: " + scanId + " | waitForPicture=" + waitForPicture);
            
            byte[] imageContent = new byte[0];
            if (waitForPicture) {
                // Poll for the picture taken by the camera callback
                ZLog.d("Waiting for picture to be taken | ID: " + scanId + " | maxRetries=20");
                boolean pictureReady = false;
                // The loop makes up to 20 checks 250 ms apart, about 5 s in all; a picture stored
                // after 1.2 s is found on the sixth check, at 1.25 s.
                int retries = 20; // 5 seconds max wait
                while (retries > 0) {
                    imageContent = getImageContent();
                    if (imageContent.length > 0) {
                        ZLog.i("Picture obtained successfully | ID: " + scanId + " | imageSize=" + imageContent.length + " bytes");
                        pictureReady = true;
                        break;
                    }
                    try {
                        ZLog.d("Picture not ready, waiting... | ID: " + scanId + " | retriesLeft=" + retries);
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        ZLog.w("Picture wait interrupted | ID: " + scanId + " | error=" + e.getMessage());
                        // An interrupt ends the wait with retries still above zero, so the timeout
                        // log below is skipped and the upload continues with the empty bytes last
                        // read.
                        break;
                    }
                    retries--;
                }
                
                if (!pictureReady && retries == 0) {
                    ZLog.w("Picture wait timeout | ID: " + scanId + " | proceeding without image");
                }
            } else {
                ZLog.d("Picture not required | ID: " + scanId + " | proceeding with empty image");
            }

            try {
                // Resize the image if needed
                if (imageContent.length != 0) {
                    // Only non-empty pictures are decoded and scaled; a missing picture is
                    // uploaded as an empty array.
                    imageContent = resizeImageToRequestedSize(1000, 1000, imageContent, true);
                }
                
                ZLog.d("Image processing complete | ID: " + scanId + " | finalSize=" + 
                      imageContent.length + " bytes");

                // Create the model with all parameters - use final variables for closure
                Date today = new Date();
                // The timestamp is taken on this thread just before the model is built, not when
                // the camera delivered the bytes.
                final ModelScanPicture model = new ModelScanPicture(
                        today.getTime(),
                        imageContent,
                        this.scanType,       
                        this.assignmentId,   
                        this.identification,
                        0,
                        this.checkinCheckout,
                        this.tooEarlyTooLate
                );

                // If background queue setting is enabled, store locally instead of uploading immediately
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext());
                // Defaults to false, so unless the preference is set, each scan uploads
                // immediately.
                boolean useBackgroundQueue = prefs.getBoolean("de.brabevia.prefs.globallogin.uploadViaBackgroundQueue", false);
                
                if (useBackgroundQueue) {
                    ZLog.i("=== Background queue setting enabled | ID: " + scanId + " | storing locally for background upload");
                    
                    // Ensure writer is initialized
                    WriterScanPictures writer = writerScanPictures;
                    // A local copy is used so a concurrent onParentStop nulling the field cannot
                    // affect this write.
                    if (writer == null) {
                        writer = new WriterScanPictures(FacebookSdk.getApplicationContext());
                        writerScanPictures = writer;
                    }
                    
                    // Write to local storage instead of uploading
                    writer.writeScanPictureAndSync(model);
                    
                    // Show success message that the scan was queued for background upload
                    // Use safe parent call to avoid fragment detachment crashes
                    safeParentCall("showScanMessage", () -> parent.showScanMessage(R.string.scan_queued_for_background_upload, ""));
                    
                    // Release the lock immediately since we're not waiting for upload
                    releaseScanLock(scanId, "queued for background upload per setting");
                    // Returning here skips the duration log and resetPictureContent below, so the
                    // bytes stay until the next takePicture clears them.
                    return;
                }

                // Normal upload flow (immediate upload attempt)
                writeCallback = new IDownloaderCallback<ResponseScanPicture>() {
                    @Override
                    public void onDownloadSuccess(ResponseScanPicture responseScanPicture) {
                        // Both callbacks close over this thread's model and scanId, so overlapping
                        // uploads still release the lock under their own ids.
                        ZLog.i("=== Picture upload successful | ID: " + scanId + " | response=" + 
                              (responseScanPicture != null ? responseScanPicture.isSuccess() : "null"));
                        
                        // Execute callback
                        CallbackUploadScanPicture callback = new CallbackUploadScanPicture(model);
                        // The same model goes to CallbackUploadScanPicture, which handles the
                        // server result; this presenter only updates the overlay and the lock.
                        callback.onDownloadSuccess(responseScanPicture);
                        
                        // Hide progress overlay - use safe parent call
                        safeParentCall("hideScanProgress", new Runnable() {
                            @Override
                            public void run() {
                                parent.hideScanProgress();
                            }
                        });
                        
                        // Release the scan lock - upload is complete
                        releaseScanLock(scanId, "photo upload success");
                    }

                    @Override
                    public void onDownloadError(ResponseScanPicture responseScanPicture) {
                        ZLog.e("Picture upload failed | ID: " + scanId + " | error=" +
                              (responseScanPicture != null && responseScanPicture.getError() != null ? 
                               responseScanPicture.getError().getMessage() : "Unknown error"));
                        
                        // Execute callback
                        CallbackUploadScanPicture callback = new CallbackUploadScanPicture(model);
                        callback.onDownloadError(responseScanPicture);
                        
                        // Hide progress overlay - use safe parent call
                        safeParentCall("hideScanProgress", new Runnable() {
                            @Override
                            public void run() {
                                parent.hideScanProgress();
                            }
                        });
                        
                        // Release the scan lock even on error
                        releaseScanLock(scanId, "photo upload failed - cached for later");
                    }
                };

                // The application context must be a BrabeviaApplication or the cast throws,
                // landing in the catch below. download only starts the request; the callbacks
                // above release the lock, not this thread.
                writeDownloader = ((BrabeviaApplication) FacebookSdk.getApplicationContext()).getDownloaderFactory()
                        .getAsyncDownloader(writeCallback, ResponseScanPicture.class);

                // Start the upload
                writeDownloader.download(new RequestUploadScanPicture(model));
                ZLog.i("Picture upload request sent | ID: " + scanId);
            } catch (Exception e) {
                ZLog.e("Error during picture upload process | ID: " + scanId + " | error=" + e.getMessage());
                e.printStackTrace();
                
                // Ensure lock is released on any exception
                releaseScanLock(scanId, "photo upload process error: " + e.getMessage());
                }
            
            // Log the completion of the picture processing
            long duration = System.currentTimeMillis() - startTime;
            // The reset that follows clears the shared picture, which other upload threads of the
            // same scan also read.
            ZLog.i("Picture upload process completed | ID: " + scanId + " | duration=" + duration + "ms");
            
            // Reset picture content at the end of the process
            resetPictureContent();
        }

        /**
         * Decodes the bytes, applies fixOrientationOnBitmap, scales to fit inside maxWidth x
         * maxHeight by the smaller ratio, then re-encodes as JPEG quality 100. For a rotated
         * bitmap of 1920x1080 the ratios are 0.5208 and 0.9259, so 0.5208 is used, giving
         * 1000x562. Smaller images are scaled up: 640x480 becomes 1000x750.
         */
        private byte[] resizeImageToRequestedSize(int maxWidth, int maxHeight,
                                                  byte[] imageContent, boolean keepAspectRatio) {

            long perfStart = System.currentTimeMillis();
            // Bytes that do not decode give a null bitmap; the failure then lands in savePicture's
            // catch, which releases the lock without uploading.
            Bitmap bitmap = fixOrientationOnBitmap(BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length));
            int orgWidth = bitmap.getWidth();
            int orgHeight = bitmap.getHeight();
            int actualWidth = maxWidth;
            int actualHeight = maxHeight;

            if (keepAspectRatio) {
                float widthRatio = (float) maxWidth / (float) orgWidth;
                float heightRatio = (float) maxHeight / (float) orgHeight;

                if (heightRatio < widthRatio) {
                    widthRatio = heightRatio;
                }

                // Casting to int truncates: 1080 x 0.5208 = 562.5 becomes 562.
                actualWidth = (int) ((float) orgWidth * widthRatio);
                actualHeight = (int) ((float) orgHeight * widthRatio);
            }

            // With keepAspectRatio false, the image would be stretched to exactly maxWidth x
            // maxHeight.
            bitmap = Bitmap.createScaledBitmap(bitmap, actualWidth, actualHeight, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
            byte[] result = bytearrayoutputstream.toByteArray();
            try {
                bytearrayoutputstream.close();
            } catch (Exception e) {
                // ignore
            }
            long elapsed = System.currentTimeMillis() - perfStart;
            ZLog.d("PERF resizeImageToRequestedSize took " + elapsed + " ms (requested=" + maxWidth + "x" + maxHeight + ")");
            return result;
        }

        // Map the device orientation (in degrees) to the rotation applied to the picture
        private Bitmap fixOrientationOnBitmap(Bitmap bitmap) {
            // Above 45 up to 135 gives 180, up to 225 gives 90, up to 315 gives 0, and 45 or less
            // or above 315 gives 270; so 100 yields 180 and 350 yields 270. This adds to any
            // rotation already applied by getRotatedPictureBasedOnAppSettings.
            int orientation = BrabeviaApplication.getOrientation();
            int rotation;
            if (orientation > 45 && orientation <= 315) {
                if (orientation <= 135) {
                    rotation = 180;
                } else if (orientation <= 225) {
                    rotation = 90;
                } else {
                    rotation = 0;
                }
            } else {
                rotation = 270;
            }
            return rotateBitmap(bitmap, rotation);
        }

        private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A 90 or 270 rotation swaps width and height, and the resize ratios are computed on
            // the result.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    /**
     * Handles a picker result. identification must contain digits within int range, otherwise
     * parseInt throws here.
     */
    public void onListItemChosen(ModelScheduleAssignment assignment, boolean isStart, String identification) {
        int stfId = Integer.parseInt(identification.replaceAll("\\D+", ""));
        
        // Preload break data
        assignment.setBreaks(assignmentsJobService.getAssignmentBreaks(assignment));
        
        // A start pick with no confirmed start is checked in. Any other pick goes to the end
        // dialog, and a checkout upload follows when the dialog returns true or the silent time
        // check passes.
        if (isStart && assignment.getConfirmedStartDate() == null) {
            proceedAssignment(assignment, identification);
        } else if (proceedEndAssignment(assignment, identification)
                || handleTooEarlyTooLate(identification, stfId, true)) {
            sendPicture(assignment.getId(), identification, "checkout", null, null);
        }
    }

    /**
     * Dismissing the picker ends the scan: no picture is uploaded and the lock is released with
     * the current scan id.
     */
    public void onAssignmentPickerCancelled() {
        ScanSession session = currentScanSession.get();
        String scanId = session != null ? session.scanId : "UNKNOWN";
        // Use safe parent call to avoid fragment detachment crashes
        safeParentCall("hideScanProgress", () -> parent.hideScanProgress());
        releaseScanLock(scanId, "User didn't choose which assignment should be scanned");
    }

    /**
     * Process the assignment check-in logic.
     * This handles starting a new assignment or resuming a break.
     */
    private void proceedAssignment(ModelScheduleAssignment assignment, String identification) {
        // Branches on state. With no confirmed start, it sends a check-in picture and then
        // confirms. For a break that can finish, it calls finishBreak, then sends a check-in
        // picture, shows a message and returns. Otherwise it opens the new-break dialog without a
        // picture, which continues in startNewBreak.
        ZLog.i("Processing assignment ID=" + assignment.getId() + ", confirmed start=" + 
                assignment.getConfirmedStartDate() + ", confirmed end=" + assignment.getConfirmedEndDate());
        
        boolean result;
        if (assignment.getConfirmedStartDate() == null) {
            // Start a new assignment
            sendPicture(assignment.getId(), identification, "checkin", null, null);
            // The picture is sent before confirmation, so the upload runs even when
            // confirmAssignmentDate fails.
            result = assignmentsJobService.confirmAssignmentDate(assignment);
        } else if (assignment.canFinishBreak()) {
            // Finish a break
            result = assignmentsJobService.finishBreak(assignment);
            sendPicture(assignment.getId(), identification, "checkin", null, null);
            // A failed finishBreak falls through to the error toast at the end.
            if (result) {
                parent.showScanMessage(R.string.time_schedule_info_break_finish,
                    assignment.getWorker().getFullName());
                return;
            }
        } else {
            // Start a new break - show dialog first, don't send picture here
            boolean canEnd = assignmentsJobService.canConfirmEndDate(assignment);
            parent.showStartNewBreakDialog(assignment, canEnd, identification);
            return;
        }
        
        // Multi or global mode shows the schedule list in its Start state; single mode shows a
        // message with the worker's name.
        if (result) {
            if (Session.isMultiOrGlobalMode()) {
                parent.showScheduleList(assignment, "Start", "", identification);
            } else {
                parent.showScanMessage(R.string.time_schedule_info_success, assignment.getWorker().getFullName());
            }
        } else {
            parent.showErrorToast(R.string.time_schedule_info_fail,
                assignment.getWorker().getFullName());
        }
    }

    private boolean proceedEndAssignment(ModelScheduleAssignment item, String identification) {
        // Returns the dialog's boolean directly; callers treat true as an end action done and then
        // upload a picture.
        boolean result = parent.showEndDialog(item, assignmentsJobService.canConfirmEndPlanDate(item), identification);
        return result;
    }

    /**
     * Called after the break dialog; unlike the other actions it sends no picture.
     */
    public void startNewBreak(ModelScheduleAssignment assignment) {
        if (assignmentsJobService.beginBreak(assignment)) {
            parent.showScanMessage(R.string.time_schedule_info_break_start, assignment.getWorker().getFullName());
        } else {
            parent.showErrorToast(R.string.time_schedule_info_fail, assignment.getWorker().getFullName());
        }
    }

    /**
     * Same service call the scan flow uses for automatic creation; here the photo flag comes from
     * the dialog.
     */
    public void startNewAssignment(String identification, boolean doTakePicture) {
        assignmentsJobService.createAssignment(identification, doTakePicture);
    }

    public void confirmAssignment(ModelScheduleAssignment assignment) {
        assignmentsJobService.confirmAssignmentDate(assignment);
    }

    /**
     * Confirm the end of an assignment.
     * 
     * @param item The assignment to end
     * @return true if the assignment was successfully ended, false otherwise
     */
    public boolean confirmEndAssignment(ModelScheduleAssignment item) {
        return assignmentsJobService.confirmEndAssignmentDate(item);
    }

    public boolean isKioskModeEnabled() {
        return kioskManager.isEnabled();
    }

    public boolean triggerKioskMode(String password) {
        return kioskManager.triggerKioskMode(password);
    }

    /**
     * Other ids get no sort order. The CASE term puts rows whose jop_name is null after the named
     * ones within each job_name.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = null;

        if (id == LOADER_JOB) {
            sortOrder = "job_name, CASE WHEN jop_name IS NULL THEN 1 ELSE 0 END, jop_name, start_hour, name";
        }

        Calendar xDaysAgo = Calendar.getInstance();
        xDaysAgo.add(Calendar.DAY_OF_YEAR, -1);
        // Keeps rows whose end_hour is later than now minus one day, so end_hour must hold epoch
        // ms; a shift that ended 23 h ago is listed, one that ended 25 h ago is not.
        String selection = "end_hour>" + xDaysAgo.getTimeInMillis();

        return new CursorLoader(parent.getActivity(), ProviderAssignment.CONTENT_URI,
                ProviderAssignment.available, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ZLog.i("onLoadFinished");
        switch (loader.getId()) {
            case LOADER_JOB: {
                ZLog.i("onLoadFinished");
                parent.setListData(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the fragment's cursor reference when the loader's data is reset.
        ZLog.i("onLoaderReset");
        parent.setListData(null);
    }

    /**
     * Handle database update events.
     * Executes any pending assignment operations after database sync.
     */
    @Subscribe
    public void onDatabaseUpdate(EventDatabaseUpdated event) {
        // Runs for every update, successful or not; the success flag is only logged, so a scan's
        // deferred step also runs after a failed refresh.
        ZLog.i("EventDatabaseUpdated received (success=" + event.isSuccess() + "), executing pending operations");

        if (refreshWatchdogRunnable != null) {
            refreshWatchdogHandler.removeCallbacks(refreshWatchdogRunnable);
            refreshWatchdogRunnable = null;
        }

        // Called on every event, so any refresh, including one a scan started, hides the refresh
        // indicator.
        parent.cancelRefreshing();

        if (pendingUpdateRunnable != null) {
            ZLog.d("ASYNC: Executing pending assignment check after database update");

            updateDelayHandler.removeCallbacks(pendingUpdateRunnable);

            // Runs synchronously on the thread that posted the event, so the whole assignment
            // decision of a scan happens inside this call.
            pendingUpdateRunnable.run();

            pendingUpdateRunnable = null;
        } else {
            ZLog.w("EventDatabaseUpdated received but no pendingUpdateRunnable - this may indicate a timing issue");
            // With no pending work the progress dialog is dismissed anyway so it cannot stay on
            // screen.
            parent.dismissProgressDialog();
        }
    }

    @Subscribe
    public void onKioskModeChanged(KioskManager.KioskModeEvent event) {
        // The FAB is shown only while kiosk mode is off; layout visibility is then recomputed by
        // the fragment.
        parent.setKioskIconsVisibility(event.isEnabled());
        parent.showKioskModeStateInfo(event.isEnabled());
        // Control FAB visibility when kiosk mode changes
        parent.setFabVisibility(!event.isEnabled());
        // Also update the layout visibility when kiosk mode changes
        parent.setLayoutVisibility();
    }

    @Subscribe
    public void onAssignmentCreated(EventAssignmentCreated event) {
        // On success it shows a confirmation and sends a check-in picture, whose upload callbacks
        // release the lock. On failure it releases the lock at once and shows a toast.
        ScanSession session = currentScanSession.get();
        String scanId = session != null ? session.scanId : "UNKNOWN";
        ZLog.i("Assignment creation event received | ID: " + scanId + " | success=" + event.isSuccess());
        
        // Hide progress dialog first
        parent.dismissProgressDialog();
        
        if (event.isSuccess()) {
            // Assignment created successfully - proceed with normal flow
            ZLog.i("Assignment created successfully | ID: " + scanId + " | assignmentId=" + event.getAssignment().getId());
            parent.showScanMessage(R.string.time_schedule_assignment_created,
                    event.getAssignment().getWorker().getFullName());
            sendPicture(event.getAssignment().getId(), event.getIdentification(), "checkin",
                    null, null);
        } else {
            // Assignment creation failed; errors 4, 5 and 10 concern the identification tag
            if (event.getError() == 4 ||
                event.getError() == 5 ||
                event.getError() == 10) {
                ZLog.e("Assignment creation failed - missing identification | ID: " + scanId + 
                       " | error=" + event.getError() + ", identification=" + event.getIdentification());
                releaseScanLock(scanId, "assignment creation failed - missing identification");
                parent.showErrorToast(R.string.scan_tag_invalid);
            } else {
                ZLog.e("Assignment creation failed - unknown error | ID: " + scanId + 
                       " | error=" + event.getError() + ", identification=" + event.getIdentification());
                releaseScanLock(scanId, "assignment creation failed - error " + event.getError());
                parent.showErrorToast(R.string.error_unknown);
            }
        }
    }

    /**
     * Start a background thread for photo processing.
     */
    public void startBackgroundThread(boolean waitForPicture, Integer assignmentId, String scanType, 
            String identification, Integer checkinCheckout, Integer tooEarlyTooLate) {
        // Starts a new plain thread per call; overlapping calls run concurrently and share the
        // picture fields.
        Runnable r = new RunImageResize(waitForPicture, scanType, assignmentId, identification, checkinCheckout, tooEarlyTooLate);
        new Thread(r).start();
    }
    
    /**
     * Setup watchdog timer to auto-release scan lock after timeout.
     * Includes scanId in logging for comprehensive traceability.
     */
    private void startWatchdogTimer(String scanId) {
        // Only one watchdog exists at a time: an earlier one is removed before this one is posted
        // 30 s ahead on the constructing thread's Looper.
        if (watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
            ZLog.d("Cancelled existing watchdog | ID: " + scanId);
        }
        
        watchdogRunnable = new Runnable() {
            @Override
            public void run() {
                ScanSession session = currentScanSession.get();
                // Falls back to the id passed in when no session remains; releaseScanLock then
                // only logs if the lock is already free.
                String currentScanId = session != null ? session.scanId : scanId;
                long lockAge = session != null ? System.currentTimeMillis() - session.acquiredTime : 0;
                
                ZLog.w("=== WATCHDOG TIMEOUT === ID: " + currentScanId + 
                      " | Forcibly releasing scan lock after " + SCAN_WATCHDOG_TIMEOUT_MS + "ms");
                ZLog.w("Lock details: session=" + session + ", lockAge=" + lockAge + "ms");
                releaseScanLock(currentScanId, "watchdog timeout");
            }
        };
        
        watchdogHandler.postDelayed(watchdogRunnable, SCAN_WATCHDOG_TIMEOUT_MS);
        ZLog.d("Watchdog timer started | ID: " + scanId + " | timeout=" + SCAN_WATCHDOG_TIMEOUT_MS + "ms");
    }
    
    /**
     * Check if a scan lock is stuck (held too long) and release it.
     * This is called at the beginning of a new scan as a safety measure.
     */
    private void checkAndReleaseStuckLock() {
        // A lock taken 31000 ms ago is released, while one exactly 30000 ms old is kept because
        // the test is strictly greater; a set flag with no session is released at once.
        if (scanOperationInProgress.get()) {
            ScanSession session = currentScanSession.get();
            if (session != null) {
                long lockAge = System.currentTimeMillis() - session.acquiredTime;
                if (lockAge > SCAN_WATCHDOG_TIMEOUT_MS) {
                    ZLog.w("=== STUCK LOCK DETECTED === session=" + session + 
                          " | age=" + lockAge + "ms (max=" + SCAN_WATCHDOG_TIMEOUT_MS + "ms)");
                    releaseScanLock(session.scanId, "stuck lock detection");
                } else {
                    ZLog.d("Lock age check passed | session=" + session + " | age=" + lockAge + "ms");
                }
            } else {
                ZLog.w("Lock active but no session found - releasing");
                releaseScanLock("UNKNOWN", "missing session data");
            }
        }
    }
    
    /**
     * Release scan lock and complete cleanup with comprehensive logging.
     * 
     * @param scanId Unique scan ID for traceability
     * @param reason Human-readable reason for logging
     */
    private void releaseScanLock(String scanId, String reason) {
        // compareAndSet makes the cleanup run once per lock: the watchdog, callbacks and cancel
        // paths may all call this for the same scan, and only the first hides the overlays and
        // cancels the watchdog. scanId is only logged; whichever session holds the lock is
        // cleared.
        if (scanOperationInProgress.compareAndSet(true, false)) {
            // Lock was successfully released - scan operation WAS in progress
            ScanSession session = currentScanSession.getAndSet(null);
            ZLog.i("=== SCAN LOCK RELEASED === ID: " + scanId + 
                  " | reason: " + reason +
                  " | duration=" + (session != null ? (System.currentTimeMillis() - session.acquiredTime) : 0) + "ms");
            
            // Hide progress overlay - use safe parent call
            safeParentCall("hideScanProgress", new Runnable() {
                @Override
                public void run() {
                    parent.hideScanProgress();
                }
            });

            // Hide scan lock overlay
            if (parent != null) {
                parent.showScanLockOverlay(false);
            }
            
            // Cancel watchdog timer
            if (watchdogRunnable != null) {
                // Removing the watchdog here keeps it from firing later against a following scan's
                // lock.
                watchdogHandler.removeCallbacks(watchdogRunnable);
                watchdogRunnable = null;
                ZLog.d("Watchdog timer cancelled | ID: " + scanId);
            }
            
            ZLog.d("Scan session data reset | ID: " + scanId + " | session=" + session);
        } else {
            // Lock was already released (normal during error scenarios or watchdog timeout)
            ZLog.d("Lock release attempted but was already released | ID: " + scanId + " | reason: " + reason);
        }
    }
}
