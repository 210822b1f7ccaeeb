/*
 * Builds one-time WorkManager requests for AssignmentUpdateWorker and enqueues them through the
 * stored Context. Each request carries an action code in its input data, which the worker's doWork
 * uses to choose a task. The tasks are a full download, an upload of local changes, a
 * synchronization, or creating an assignment from an identification. Every call builds a fresh
 * request, so repeated calls enqueue separate jobs rather than replacing a pending one. The
 * synchronization request is also exposed statically, so AssignmentsSynchronizer can obtain it
 * without a Context.
 */
package de.brabevia.android.schedule.updater.net;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AssignmentUpdateStarter {
    private Context context;

    public AssignmentUpdateStarter(Context context) {
        this.context = context;
    }

    public void forceUpdate() {
        Data.Builder builder = new Data.Builder()
                .putInt(AssignmentUpdateWorker.EXTRA_ACTION, AssignmentUpdateWorker.ACTION_UPDATE_ALL);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AssignmentUpdateWorker.class)
                .setInputData(builder.build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    public void saveLocalChangesToServer() {
        Data.Builder builder = new Data.Builder()
                .putInt(AssignmentUpdateWorker.EXTRA_ACTION, AssignmentUpdateWorker.ACTION_SAVE_LOCAL_CHANGES);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AssignmentUpdateWorker.class)
                .setInputData(builder.build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Static and free of enqueueing, so callers decide when the request runs.
     */
    public static OneTimeWorkRequest getSyncronizationWorkRequest() {
        Data.Builder builder = new Data.Builder()
                .putInt(AssignmentUpdateWorker.EXTRA_ACTION, AssignmentUpdateWorker.ACTION_SYNCHRONIZE);
        OneTimeWorkRequest result = new OneTimeWorkRequest.Builder(AssignmentUpdateWorker.class)
                .setInputData(builder.build())
                .build();
        return result;
    }

    public void synchronize() {
        OneTimeWorkRequest request = getSyncronizationWorkRequest();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * An empty or null identification is still enqueued; the worker then posts a failure event
     * with code 10 instead of contacting the server.
     */
    public void createAssignment(String identification, boolean takePhoto) {
        Data.Builder builder = new Data.Builder()
                .putInt(AssignmentUpdateWorker.EXTRA_ACTION, AssignmentUpdateWorker.ACTION_CREATE_ASSIGNMENT)
                .putString(AssignmentUpdateWorker.EXTRA_IDENTIFICATION, identification)
                .putBoolean(AssignmentUpdateWorker.EXTRA_TAKEPHOTO, takePhoto);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AssignmentUpdateWorker.class)
                .setInputData(builder.build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
