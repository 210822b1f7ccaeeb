/*
 * Builds a one-time WorkManager request for ServiceResourceSynchronize with no input data, tags or
 * constraints, returning a new request on each call.
 */
package de.brabevia.android.downloader.synchronize;

import androidx.work.OneTimeWorkRequest;

import de.brabevia.android.nfc.ServiceResourceSynchronize;

public class ResourceSynchronizator implements ISynchronizator {
    @Override
    public OneTimeWorkRequest getSyncronizationWorkRequest() {
        // Creates an instance of WorkRequest using WorkRequest.Builder
        return new OneTimeWorkRequest.Builder(ServiceResourceSynchronize.class)
                .build();
    }
}
