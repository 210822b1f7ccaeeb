/*
 * Turns each assignment change into a one-time WorkManager request that runs
 * AssignmentDatabaseService in the background. Every method packs an action code plus its
 * arguments into input Data under the worker's keys and enqueues the request; the call returns
 * before the change is made, and the result arrives later as a bus event. Each method matches one
 * case in the worker's doWork. Dates are sent as Date.getTime() milliseconds, so a date argument
 * must not be null.
 */
package de.brabevia.android.schedule.updater.database;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Date;

public class AssignmentServiceStarter {

    /**
     * Used only to obtain the WorkManager instance.
     */
    private Context context;

    public AssignmentServiceStarter(Context context) {
        this.context = context;
    }

    /**
     * Sends CONFIRM_START_DATE for one assignment. Each call enqueues a separate request with no
     * constraints and no de-duplication.
     */
    public void confirmStartDate(int assignmentID, Date date) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(AssignmentDatabaseService.EXTRA_ACTION, AssignmentDatabaseService.CONFIRM_START_DATE)
                .putInt(AssignmentDatabaseService.EXTRA_ID, assignmentID)
                .putLong(AssignmentDatabaseService.EXTRA_DATE, date.getTime());

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AssignmentDatabaseService.class)
                .setInputData(builder.build())
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * Sends CONFIRM_END_DATE for one assignment, with the date in milliseconds under EXTRA_DATE.
     */
    public void confirmEndDate(int assignmentID, Date date) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(AssignmentDatabaseService.EXTRA_ACTION, AssignmentDatabaseService.CONFIRM_END_DATE)
                .putInt(AssignmentDatabaseService.EXTRA_ID, assignmentID)
                .putLong(AssignmentDatabaseService.EXTRA_DATE, date.getTime());

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AssignmentDatabaseService.class)
                .setInputData(builder.build())
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * The isStart flag is stored under the date key and read back as a boolean by the worker.
     */
    public void removeConfirmDate(int assignmentID, boolean isStart) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(AssignmentDatabaseService.EXTRA_ACTION, AssignmentDatabaseService.REMOVE_DATE)
                .putInt(AssignmentDatabaseService.EXTRA_ID, assignmentID)
                .putBoolean(AssignmentDatabaseService.EXTRA_DATE, isStart);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AssignmentDatabaseService.class)
                .setInputData(builder.build())
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * The user id goes under its own key; the worker reads -1 when it is absent.
     */
    public void changeAssignedUser(int assignmentID, int assignedUserId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(AssignmentDatabaseService.EXTRA_ACTION, AssignmentDatabaseService.CHANGE_USER)
                .putInt(AssignmentDatabaseService.EXTRA_ID, assignmentID)
                .putInt(AssignmentDatabaseService.EXTRA_USER_ID, assignedUserId);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AssignmentDatabaseService.class)
                .setInputData(builder.build())
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * The whole id array travels inside the input Data; Data has a serialized size limit, and
     * build() throws when a very large array exceeds it.
     */
    public void confirmMultipleStartDates(int[] ids, Date startDate) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(AssignmentDatabaseService.EXTRA_ACTION, AssignmentDatabaseService.CONFIRM_MULTIPLE_START_DATE)
                .putIntArray(AssignmentDatabaseService.EXTRA_ID, ids)
                .putLong(AssignmentDatabaseService.EXTRA_DATE, startDate.getTime());

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AssignmentDatabaseService.class)
                .setInputData(builder.build())
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * Sends CONFIRM_MULTIPLE_END_DATE with the same array layout as the start-date variant; the
     * worker reports how many ids it could not change.
     */
    public void confirmMultipleEndDates(int[] ids, Date endDate) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(AssignmentDatabaseService.EXTRA_ACTION, AssignmentDatabaseService.CONFIRM_MULTIPLE_END_DATE)
                .putIntArray(AssignmentDatabaseService.EXTRA_ID, ids)
                .putLong(AssignmentDatabaseService.EXTRA_DATE, endDate.getTime());

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AssignmentDatabaseService.class)
                .setInputData(builder.build())
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }
}
