/*
 * Supplies the one-time WorkManager request that runs CheckpointIntentService, passing the integer
 * 4 under the "action" input key; SynchronizationHelper enqueues it as unique work appended after
 * earlier checkpoint requests.
 */
package de.brabevia.android.downloader.synchronize;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;

import de.brabevia.android.checkpoint.helpers.CheckpointIntentService;

public class CheckpointSynchronizator implements ISynchronizator {
    @Override
    public OneTimeWorkRequest getSyncronizationWorkRequest() {
        // Creates an instance of WorkRequest using WorkRequest.Builder
        Data.Builder builder = new Data.Builder();
        builder.putInt("action", 4);

        return new OneTimeWorkRequest.Builder(CheckpointIntentService.class)
                .setInputData(builder.build())
                .build();
    }
}
