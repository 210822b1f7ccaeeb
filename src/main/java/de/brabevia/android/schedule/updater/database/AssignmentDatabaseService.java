/*
 * Background work that applies one assignment change to the local data, chosen by an integer
 * action code in its input, then pushes local changes to the server and posts the result on the
 * schedule bus. The input keys and action codes are shared with AssignmentServiceStarter, which
 * builds the requests. Each private method reads its own inputs, calls AssignmentHelper and wraps
 * the result in an event. The work always reports success; the outcome travels only in the event.
 */
package de.brabevia.android.schedule.updater.database;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.updater.database.events.EventConfirmMultipleAssignments;
import de.brabevia.android.schedule.updater.database.events.EventDateRemoved;
import de.brabevia.android.schedule.updater.database.events.EventEndDateChanged;
import de.brabevia.android.schedule.updater.database.events.EventStartDateChanged;
import de.brabevia.android.schedule.updater.database.events.EventUserChanged;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.zlog.ZLog;

import java.util.Date;

public class AssignmentDatabaseService extends Worker {

    /**
     * Input keys. EXTRA_DATE holds a millisecond timestamp for the confirm actions but a boolean
     * start flag for REMOVE_DATE.
     */
    public static final String EXTRA_ACTION = "de.brabevia.assignmentupdateservice.action";
    public static final String EXTRA_ID = "de.brabevia.assignmentupdateservice.id";
    public static final String EXTRA_DATE = "de.brabevia.assignmentupdateservice.date";
    public static final String EXTRA_USER_ID = "de.brabevia.assignmentupdateservice.user_id";

    /**
     * Action codes matched in doWork; any other value runs no handler.
     */
    public static final int CONFIRM_START_DATE = 0;
    public static final int CONFIRM_END_DATE = 1;
    public static final int REMOVE_DATE = 2;
    public static final int CHANGE_USER = 3;
    public static final int CONFIRM_MULTIPLE_START_DATE = 4;
    public static final int CONFIRM_MULTIPLE_END_DATE = 5;

    private final AssignmentHelper assignmentHelper;
    private final AssignmentUpdateStarter updateHelper;

    public AssignmentDatabaseService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Both helpers are built from the application context, not the worker's own context.
        assignmentHelper = new AssignmentHelper(getApplicationContext());
        updateHelper = new AssignmentUpdateStarter(getApplicationContext());
    }

    @Override
    public ListenableWorker.Result doWork() {
        // A missing action reads as -1, so no case matches and the event stays null, yet syncing
        // and posting below still run.
        int action = getInputData().getInt(EXTRA_ACTION, -1);

        Object event = null;

        switch (action) {
            case CONFIRM_START_DATE:
                event = confirmStartDate();
                break;

            case CONFIRM_END_DATE:
                event = confirmEndDate();
                break;

            case REMOVE_DATE:
                event = removeConfirmDate();
                break;

            case CHANGE_USER:
                event = changeAssignedUser();
                break;

            case CONFIRM_MULTIPLE_START_DATE:
                event = confirmMultipleStartDates();
                break;

            case CONFIRM_MULTIPLE_END_DATE:
                event = confirmMultipleEndDates();
                break;
        }

        // Runs after every action, before the event is posted.
        updateHelper.saveLocalChangesToServer();
        BrabeviaApplication.getScheduleBus().post(event);
        return ListenableWorker.Result.success();
    }

    private EventStartDateChanged confirmStartDate() {
        int id = getInputData().getInt(EXTRA_ID, -1);
        // The value is the Date.getTime() millisecond count written by AssignmentServiceStarter; a
        // missing value reads as 0, the epoch.
        long startDateInSec = getInputData().getLong(EXTRA_DATE, 0);

        Date startDate = new Date(startDateInSec);

        boolean isConfirmed = assignmentHelper.setUserArrived(id, startDate);

        return new EventStartDateChanged(isConfirmed);
    }

    private EventEndDateChanged confirmEndDate() {
        int id = getInputData().getInt(EXTRA_ID, -1);
        long endDateInSec = getInputData().getLong(EXTRA_DATE, 0);

        Date endDate = new Date(endDateInSec);

        boolean isSuccess = assignmentHelper.setUserLeft(id, endDate);

        return new EventEndDateChanged(isSuccess);
    }

    private EventDateRemoved removeConfirmDate() {
        int id = getInputData().getInt(EXTRA_ID, -1);
        // Here EXTRA_DATE is read as a boolean and defaults to true, the start date.
        boolean isStart = getInputData().getBoolean(EXTRA_DATE, true);

        boolean isSuccess = assignmentHelper.removeUserDate(id, isStart);

        return new EventDateRemoved(isSuccess);
    }

    private EventUserChanged changeAssignedUser() {
        int id = getInputData().getInt(EXTRA_ID, -1);
        int userID = getInputData().getInt(EXTRA_USER_ID, -1);

        assignmentHelper.getAssignment(id);
        boolean isChanged = assignmentHelper.changeAssignedUser(id, userID);

        return new EventUserChanged(isChanged);
    }

    private EventConfirmMultipleAssignments confirmMultipleStartDates() {
        // The id array must be present; ids.length is used right away. Unchanged rows are the
        // requested count minus the changed count, so 5 ids with 3 changed reports 2.
        int[] ids = getInputData().getIntArray(EXTRA_ID);
        long startDateInSec = getInputData().getLong(EXTRA_DATE, 0);

        Date startDate = new Date(startDateInSec);

        int changedCount = assignmentHelper.setNewStartDate(ids, startDate);
        int notChangedCount = ids.length - changedCount;

        return new EventConfirmMultipleAssignments(notChangedCount);
    }

    private EventConfirmMultipleAssignments confirmMultipleEndDates() {
        int[] ids = getInputData().getIntArray(EXTRA_ID);
        // Same millisecond value as for start dates, applied to the end date of each id.
        long startDateInSec = getInputData().getLong(EXTRA_DATE, 0);

        Date endDate = new Date(startDateInSec);

        ZLog.e("ids size to change: " + ids.length);

        int changedCount = assignmentHelper.setNewEndDate(ids, endDate);
        int notChangedCount = ids.length - changedCount;

        return new EventConfirmMultipleAssignments(notChangedCount);
    }
}
