/*
 * Runs assignment network work on an IntentService worker thread and picks one of four operations
 * from the integer EXTRA_ACTION. These are a full download of assignments, an upload of unsaved
 * assignments and breaks, a periodic synchronize, or creating an assignment for a worker
 * identification. Requests go through downloaders from getSyncDownloader, and each callback
 * reports its outcome by posting an event on the schedule bus. saveLocalChanges stores updateTime
 * and breaks in fields that saveCallback later reads. A null error object registers an
 * AssignmentsSynchronizer with the synchronization helper, and synchronize unregisters it.
 */
package de.brabevia.android.schedule.updater.net;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestAssignments;
import de.brabevia.android.downloader.request.RequestCreateAssignment;
import de.brabevia.android.downloader.request.RequestSaveAssignments;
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

public class AssignmentUpdateService extends IntentService {

    /**
     * Holds one of the ACTION_ constants; a missing extra reads as 0 and matches no case, so
     * nothing happens.
     */
    public static final String EXTRA_ACTION = "de.brabevia.action";
    /**
     * Worker identification, read only for ACTION_CREATE_ASSIGNMENT.
     */
    public static final String EXTRA_IDENTIFICATION = "de.brabevia.identification";
    public static final int ACTION_UPDATE_ALL = 1;
    public static final int ACTION_SAVE_LOCAL_CHANGES = 2;
    public static final int ACTION_SYNCHRONIZE = 3;
    public static final int ACTION_CREATE_ASSIGNMENT = 4;

    private IDownloaderCallback<ResponseAssignments> updateAllCallback;
    private IDownloaderCallback<ResponseSaveAssignments> saveCallback;
    private IDownloaderCallback<ResponseCreateAssignment> createCallback;

    private AssignmentHelper assignmentHelper;
    /**
     * Time taken when the last upload started; saveCallback passes it in milliseconds to
     * markAllAssignmentsAsSaved.
     */
    private Date updateTime;
    /**
     * Breaks sent in the last upload, kept so saveCallback marks exactly these breaks as saved.
     */
    private List<ModelScheduleAssignmentBreak> breaks;

    @Override
    public void onCreate() {
        super.onCreate();

        // The helper needs the service context, so it is built here, before any callback below
        // uses it.
        assignmentHelper = new AssignmentHelper(this);

        updateAllCallback = new IDownloaderCallback<ResponseAssignments>() {
            @Override
            public void onDownloadSuccess(ResponseAssignments result) {
                AssignmentUpdatePreferences prefs = new AssignmentUpdatePreferences(AssignmentUpdateService.this);
                // A negative increment is not stored, and the preferences keep their previous
                // value.
                if(result.getLastUpdateIncrement()>-1) prefs.setLastUpdateIncrement(result.getLastUpdateIncrement());
                // Records the full-update time that synchronize compares against its 1300-minute
                // threshold.
                prefs.setFullUpdateDate(Calendar.getInstance().getTime());
                if(result.getJobSettings()!=null)
                    BrabeviaApplication.getScheduleBus().post(new AssignmentsJobService.JobSettingsEvent(result.getJobSettings()));
                BrabeviaApplication.getScheduleBus().post(new EventDatabaseUpdated(true));
            }

            @Override
            public void onDownloadError(ResponseAssignments error) {
                ZLog.e("ResponseAssignments onDownloadError");
                // Only a null error registers the synchronizer; a non-null error response only
                // posts the failure event.
                if(error == null) {
                    BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new AssignmentsSynchronizer());
                }
                BrabeviaApplication.getScheduleBus().post(new EventDatabaseUpdated(false));
            }
        };

        saveCallback = new IDownloaderCallback<ResponseSaveAssignments>() {
            @Override
            public void onDownloadSuccess(ResponseSaveAssignments result) {
                // Relies on the updateTime and breaks fields set by the saveLocalChanges call that
                // issued this request.
                assignmentHelper.markAllAssignmentsAsSaved(updateTime.getTime());
                assignmentHelper.markAllBreaksAsSaved(breaks);
                BrabeviaApplication.getScheduleBus().post(new EventAssignmentsSaved(true));
            }

            @Override
            public void onDownloadError(ResponseSaveAssignments error) {
                ZLog.e("ResponseSaveAssignments onDownloadError");
                if(error == null) {
                    BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new AssignmentsSynchronizer());
                }
                BrabeviaApplication.getScheduleBus().post(new EventAssignmentsSaved(false));
            }
        };

        createCallback = new IDownloaderCallback<ResponseCreateAssignment>() {
            @Override
            public void onDownloadSuccess(ResponseCreateAssignment result) {
                // Success event carries the created assignment and its worker's identification.
                BrabeviaApplication.getScheduleBus().post(new EventAssignmentCreated(result.getAssignment(), result.getAssignment().getWorker().getIdentification()));
            }

            @Override
            public void onDownloadError(ResponseCreateAssignment error) {
                // Failure event carries the server's error code, or the fixed code 1 when no error
                // object came back.
                BrabeviaApplication.getScheduleBus().post(new EventAssignmentCreated((error != null) ? error.getError().getCode() : 1));
            }
        };
    }

    public AssignmentUpdateService() {
        // The name given to super is the name of the IntentService worker thread.
        super("AssignmentUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ZLog.e("onHandleIntent");
        // A null intent is ignored and no event is posted.
        if (intent == null) {
            return;
        }
        int action = intent.getIntExtra(EXTRA_ACTION, 0);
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
                // A missing identification arrives here as null and is rejected inside
                // createNewAssignment.
                createNewAssignment(intent.getStringExtra(EXTRA_IDENTIFICATION));
        }
    }

    private void updateAllAssignments() {
        ZLog.e("updateAllAssignments");
        // Pending local edits are uploaded before the full download request is sent.
        if (assignmentHelper.hasUnsavedAssignments() || assignmentHelper.hasUnsavedBreaks()) {
            ZLog.e("has unsaved changes inside updateAllAssignments");
            saveLocalChanges();
        }
        ((BrabeviaApplication) getApplication()).getDownloaderFactory()
                .getSyncDownloader(updateAllCallback, ResponseAssignments.class)
                .download(new RequestAssignments());
    }

    private void saveLocalChanges() {
        ZLog.e("saveLocalChanges");
        // The timestamp is taken before the unsaved items are read.
        updateTime = Calendar.getInstance().getTime();

        List<ModelScheduleAssignment> assignments = assignmentHelper.getUnsavedAssignments();
        breaks = assignmentHelper.getUnsavedBreaks();
        // When nothing is unsaved, no request is sent and no EventAssignmentsSaved is posted.
        if (assignments.size() > 0 || breaks.size() > 0) {
            ((BrabeviaApplication) getApplication()).getDownloaderFactory()
                    .getSyncDownloader(saveCallback, ResponseSaveAssignments.class)
                    .download(new RequestSaveAssignments(assignments, breaks));
        }
    }

    private void synchronize() {
        ZLog.e("synchronize");
        // remove the pending assignments synchronizer
        BrabeviaApplication.getSynchronizationHelper().unregisterSynchronizer(new AssignmentsSynchronizer());

        // Checks only assignments; unsaved breaks on their own are uploaded only if the full
        // update below runs, because updateAllAssignments also checks breaks.
        if (assignmentHelper.hasUnsavedAssignments()) saveLocalChanges();
        AssignmentUpdatePreferences prefs = new AssignmentUpdatePreferences(this);
        // full update only when the last one is older than 1300 minutes
        if (DateHelper.getDateDiff(prefs.getFullUpdateDate(), Calendar.getInstance().getTime(), TimeUnit.MINUTES) > 1300) {
            // For example, a last full update 1400 minutes ago gives 1400 > 1300 and downloads,
            // while exactly 1300 minutes does not.
            updateAllAssignments();
        }
        // Called whether or not any request ran above.
        BrabeviaApplication.getSynchronizationHelper().onServiceFinished();
    }

    private void createNewAssignment(String identification) {
        // A null or empty identification posts code 10 and sends no request.
        if(TextUtils.isEmpty(identification)) {
            BrabeviaApplication.getScheduleBus().post(new EventAssignmentCreated(10));
            return;
        }
        ((BrabeviaApplication) getApplication()).getDownloaderFactory()
                .getSyncDownloader(createCallback, ResponseCreateAssignment.class)
                .download(new RequestCreateAssignment(identification));
    }
}
