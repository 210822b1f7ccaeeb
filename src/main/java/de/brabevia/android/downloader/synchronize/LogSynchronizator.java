/*
 * Builds a one-time request for LogSyncWorker with an empty input Data object, so the worker
 * receives no input keys.
 */
package de.brabevia.android.downloader.synchronize;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;

import de.brabevia.android.util.LogSyncWorker;

public class LogSynchronizator implements ISynchronizator {
    @Override
    public OneTimeWorkRequest getSyncronizationWorkRequest() {
        Data inputData = new Data.Builder().build();
        return new OneTimeWorkRequest.Builder(LogSyncWorker.class)
                .setInputData(inputData)
                .build();
    }
}
