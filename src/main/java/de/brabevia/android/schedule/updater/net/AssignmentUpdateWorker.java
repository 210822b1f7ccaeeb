/*
 * Background job that keeps the local assignment data in step with the server. It picks its task
 * from the action code in its input data: download everything, upload unsaved assignments and
 * breaks, run a throttled synchronization, or create an assignment from an identification. Each
 * server call goes through the application's downloader factory with one of three callbacks built
 * in the constructor. The callbacks store results locally, update AssignmentUpdatePreferences and
 * announce the outcome as schedule bus events posted on the main looper. Failed uploads, and
 * downloads that return no response, register an AssignmentsSynchronizer, whose work request is
 * another synchronization run.
 */
package de.brabevia.android.schedule.updater.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestAssignments;
import de.brabevia.android.downloader.request.RequestCreateAssignment;
import de.brabevia.android.downloader.request.RequestSaveAssignments;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.android.downloader.response.ResponseCreateAssignment;
import de.brabevia.android.downloader.response.ResponseSaveAssignments;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.helpers.AssignmentsJobService;
import de.brabevia.android.schedule.updater.net.event.EventAssignmentCreated;
import de.brabevia.android.schedule.updater.net.event.EventAssignmentsSaved;
import de.brabevia.android.schedule.updater.net.event.EventDatabaseUpdated;
import de.brabevia.android.util.DateHelper;
import de.brabevia.zlog.ZLog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AssignmentUpdateWorker extends Worker {

    public final static String EXTRA_ACTION = "de.brabevia.action";
    public final static int ACTION_UPDATE_ALL = 1;
    public final static int ACTION_SAVE_LOCAL_CHANGES = 2;
    public final static int ACTION_SYNCHRONIZE = 3;
    public final static int ACTION_CREATE_ASSIGNMENT = 4;

    public final static String EXTRA_IDENTIFICATION = "de.brabevia.identification";
    public static String EXTRA_TAKEPHOTO = "takephoto";

    private IDownloaderCallback<ResponseAssignments> callback;
    private IDownloaderCallback<ResponseSaveAssignments> saveCallback;
    private IDownloaderCallback<ResponseCreateAssignment> createCallback;
    /**
     * Shared between saveLocalChanges and the save callback; it stays null until a save has run.
     */
    private Date updateTime;
    /**
     * The exact breaks list sent in the last save request, kept so the success callback marks only
     * those breaks as saved.
     */
    private List<ModelScheduleAssignmentBreak> breaks;
    private AssignmentHelper assignmentHelper;
    /**
     * Set in doWork for the create action and read by the create success callback when it builds
     * its event.
     */
    private String identification = "";

    private Context context;

    public AssignmentUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.assignmentHelper = new AssignmentHelper(context);
        // The callbacks are built once here and reused; they read the fields above, which the
        // action methods fill before each request.
        setupCallbacks();
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing or unknown action (default 0) matches no case, so the worker does nothing yet
        // still reports success.
        int action = getInputData().getInt(EXTRA_ACTION, 0);
        ZLog.w("AssignmentUpdateWorker|doWork start -> action = " + action);
        switch (action) {
            case ACTION_UPDATE_ALL:
                updateAllAssignments();
                break;
            case ACTION_SAVE_LOCAL_CHANGES:
                saveLocalChanges();
                break;
            case ACTION_SYNCHRONIZE:
                synchronize();
                break;
            case ACTION_CREATE_ASSIGNMENT:
                this.identification = getInputData().getString(EXTRA_IDENTIFICATION);
                createNewAssignment(this.identification);
                break;
        }
        ZLog.w("AssignmentUpdateWorker|doWork finish");
        // Success is returned whatever the server answered; results reach the app only through the
        // bus events the callbacks post.
        return Result.success();
    }

    private void updateAllAssignments() {
        ZLog.w("AssignmentUpdateWorker|updateAllAssignments");
        // Pending local edits are uploaded before the download request is issued.
        if (assignmentHelper.hasUnsavedAssignments() || assignmentHelper.hasUnsavedBreaks()) {
            ZLog.e("AssignmentUpdateWorker|has unsaved changes inside updateAllAssignments");
            saveLocalChanges();
        }
        ((BrabeviaApplication)getApplicationContext()).getDownloaderFactory().getSyncDownloader(callback, ResponseAssignments.class).download(new RequestAssignments());
    }

    private void saveLocalChanges() {
        ZLog.w("AssignmentUpdateWorker|saveLocalChanges");
        // Taken before the unsaved rows are read; the success callback passes it to
        // markAllAssignmentsAsSaved.
        updateTime = Calendar.getInstance().getTime();
        List<ModelScheduleAssignment> assignments = assignmentHelper.getUnsavedAssignments();
        breaks = assignmentHelper.getUnsavedBreaks();
        // With nothing unsaved, no request is made, so neither save callback runs and no
        // EventAssignmentsSaved is posted.
        if (assignments.size() > 0 || breaks.size() > 0) {
            ((BrabeviaApplication)getApplicationContext()).getDownloaderFactory().getSyncDownloader(saveCallback, ResponseSaveAssignments.class).download(new RequestSaveAssignments(assignments, breaks));
        }
    }

    private void synchronize() {
        ZLog.w("AssignmentUpdateWorker|synchronize");
        // remove the pending assignments synchronizer; a failed save registers it again
        BrabeviaApplication.getSynchronizationHelper().unregisterSynchronizer(new AssignmentsSynchronizer());
        if (assignmentHelper.hasUnsavedAssignments()) {
            saveLocalChanges();
        }
        AssignmentUpdatePreferences prefs = new AssignmentUpdatePreferences(context);
        Date now = Calendar.getInstance().getTime();
        // Minutes since the last successful full download; the stored default is the epoch, so a
        // device that never downloaded always qualifies.
        long diff = DateHelper.getDateDiff(prefs.getFullUpdateDate(), now, TimeUnit.MINUTES);
        // Throttles full downloads: a difference of 1 skips the download, while 2 or more runs it.
        if (diff >= 2)
            updateAllAssignments();
        // Called whether or not a save or a download took place.
        BrabeviaApplication.getSynchronizationHelper().onServiceFinished();
    }

    private void createNewAssignment(String identification) {
        // An empty or null identification never reaches the server; a failure event with code 10
        // is posted on the main thread instead.
        if (TextUtils.isEmpty(identification)) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> BrabeviaApplication.getScheduleBus().post(new EventAssignmentCreated(10)));
        }
        else {
            ((BrabeviaApplication)getApplicationContext()).getDownloaderFactory().getSyncDownloader(createCallback, ResponseCreateAssignment.class).download(new RequestCreateAssignment(identification));
        }

    }

    private void setupCallbacks() {
        callback = new IDownloaderCallback<ResponseAssignments>() {
            @Override
            public void onDownloadSuccess(ResponseAssignments assignments) {
                ZLog.w("AssignmentUpdateWorker|ResponseAssignments onDownloadSuccess");
                ZLog.i("Saving assignment data to local database");
                RequestAssignments req = new RequestAssignments();
                // The downloaded data is written locally before any preference changes, so the
                // stored dates only advance after the data is in place.
                req.writeResponseToCache(assignments);
                ZLog.i("Assignment data saved successfully - assignments: " + assignments.getAssignments().size() + ", jops: " + assignments.getJops().size() + ", workers: " + assignments.getWorkers().size());
                AssignmentUpdatePreferences prefs = new AssignmentUpdatePreferences(context);
                // Values below zero leave the stored increment as it was; e.g. 57 replaces it,
                // while -1 does not.
                if (assignments.getLastUpdateIncrement() > -1) {
                    prefs.setLastUpdateIncrement(assignments.getLastUpdateIncrement());
                }
                // Refreshing this date restarts the two-minute throttle in synchronize.
                prefs.setFullUpdateDate(Calendar.getInstance().getTime());
                Handler mainThread = new Handler(Looper.getMainLooper());
                // When job settings are present, they are posted before
                // EventDatabaseUpdated(true), and both posts run on the main thread rather than
                // the worker thread.
                mainThread.post(() -> {
                    if (assignments.getJobSettings() != null)
                        BrabeviaApplication.getScheduleBus().post(new AssignmentsJobService.JobSettingsEvent(assignments.getJobSettings()));
                    ZLog.i("Posting EventDatabaseUpdated(true) on main thread");
                    BrabeviaApplication.getScheduleBus().post(new EventDatabaseUpdated(true));
                });

            }

            @Override
            public void onDownloadError(ResponseAssignments assignments) {
                ZLog.e("AssignmentUpdateWorker|ResponseAssignments onDownloadError: " + IHttpResponse.getErrorMessageForLog(assignments));
                // Only a missing response registers a retry; an error response is logged and
                // reported but not rescheduled here, and in both cases the full update date stays
                // unchanged.
                if (assignments == null) {
                    BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new AssignmentsSynchronizer());
                }
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(() -> {
                    ZLog.i("Posting EventDatabaseUpdated(false) on main thread");
                    BrabeviaApplication.getScheduleBus().post(new EventDatabaseUpdated(false));
                });
            }
        };

        saveCallback = new IDownloaderCallback<ResponseSaveAssignments>() {
            @Override
            public void onDownloadSuccess(ResponseSaveAssignments assignments) {
                ZLog.w("AssignmentUpdateWorker|ResponseSaveAssignments onDownloadSuccess");
                // updateTime comes from the saveLocalChanges call that started this request.
                assignmentHelper.markAllAssignmentsAsSaved(updateTime.getTime());
                assignmentHelper.markAllBreaksAsSaved(breaks);
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(() ->
                        BrabeviaApplication.getScheduleBus().post(new EventAssignmentsSaved(true)));
            }

            @Override
            public void onDownloadError(ResponseSaveAssignments assignments) {
                ZLog.e("AssignmentUpdateWorker|ResponseSaveAssignments onDownloadError: " + IHttpResponse.getErrorMessageForLog(assignments));
                // Every failed save registers the synchronizer; the rows stay unmarked, so a later
                // save reads them again as unsaved.
                BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new AssignmentsSynchronizer());
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(() ->
                        BrabeviaApplication.getScheduleBus().post(new EventAssignmentsSaved(false)));
            }
        };

        createCallback = new IDownloaderCallback<ResponseCreateAssignment>() {
            @Override
            public void onDownloadSuccess(ResponseCreateAssignment response) {
                ZLog.w("AssignmentUpdateWorker|ResponseCreateAssignment onDownloadSuccess");
                Handler mainThread = new Handler(Looper.getMainLooper());
                // Returns the identification from the input data together with the created
                // assignment.
                mainThread.post(() -> BrabeviaApplication.getScheduleBus().post(new EventAssignmentCreated(response.getAssignment(), identification)));
            }

            @Override
            public void onDownloadError(ResponseCreateAssignment response) {
                // The error code falls back to 1 when the response or its error is null, and the
                // posted event uses the same rule.
                ZLog.e("AssignmentUpdateWorker|" + "ResponseCreateAssignments onDownloadError: " + ((response != null && response.getError() != null) ? response.getError().getCode() : 1));
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(() -> BrabeviaApplication.getScheduleBus().post(new EventAssignmentCreated((response != null && response.getError() != null) ? response.getError().getCode() : 1)));
            }
        };
    }
}
