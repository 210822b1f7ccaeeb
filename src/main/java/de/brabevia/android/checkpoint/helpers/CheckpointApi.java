/*
 * Schedules background work for CheckpointIntentService through WorkManager, with one request per
 * call. Each method builds input Data holding an integer action code: downloadTours sends 1,
 * saveOccasions 2, saveEvents 3 and saveTimeTags 5. The request is enqueued as unique work under
 * one shared name. APPEND_OR_REPLACE runs requests one after another in enqueue order, and a
 * failed or cancelled chain is replaced rather than blocking new work.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.brabevia.android.checkpoint.models.ModelOccasion;

public class CheckpointApi {

    private final Context context;

    public CheckpointApi(Context context) {
        this.context = context;
    }

    public void downloadTours(ModelOccasion occasion) {
        // Only the id travels in the work Data, so the full occasion goes into the static cache
        // under that same id first. A second call with the same id overwrites the cached entry.
        CheckpointIntentService.occasionCache.put(occasion.getOccasionId(), occasion);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("action", 1);
        dataBuilder.putInt("occasion", occasion.getOccasionId());

        OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(CheckpointIntentService.class).setInputData(dataBuilder.build()).build();
        // All four methods use this unique name, so downloads and saves queue behind one another
        // instead of running in parallel.
        WorkManager.getInstance(context).enqueueUniqueWork("CheckpointIntentService_unique", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWorkRequest);
    }

    public void saveOccasions() {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("action", 2);

        OneTimeWorkRequest saveOccasionsWorkRequest = new OneTimeWorkRequest.Builder(CheckpointIntentService.class).setInputData(dataBuilder.build()).build();
        WorkManager.getInstance(context).enqueueUniqueWork("CheckpointIntentService_unique", ExistingWorkPolicy.APPEND_OR_REPLACE, saveOccasionsWorkRequest);
    }

    public void saveEvents() {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("action", 3);

        OneTimeWorkRequest saveEventsWorkRequest = new OneTimeWorkRequest.Builder(CheckpointIntentService.class).setInputData(dataBuilder.build()).build();
        WorkManager.getInstance(context).enqueueUniqueWork("CheckpointIntentService_unique", ExistingWorkPolicy.APPEND_OR_REPLACE, saveEventsWorkRequest);
    }

    public void saveTimeTags() {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("action", 5);

        OneTimeWorkRequest saveTimeTagsWorkRequest = new OneTimeWorkRequest.Builder(CheckpointIntentService.class).setInputData(dataBuilder.build()).build();
        WorkManager.getInstance(context).enqueueUniqueWork("CheckpointIntentService_unique", ExistingWorkPolicy.APPEND_OR_REPLACE, saveTimeTagsWorkRequest);
    }
}
