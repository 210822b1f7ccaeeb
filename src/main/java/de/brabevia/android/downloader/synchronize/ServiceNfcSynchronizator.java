/*
 * Builds a one-time request for ServiceNfcSynchronize without input data; the helper enqueues it
 * with plain enqueue, so repeated sync runs add separate requests.
 */
package de.brabevia.android.downloader.synchronize;

import androidx.work.OneTimeWorkRequest;

import de.brabevia.android.writer.ServiceNfcSynchronize;

public class ServiceNfcSynchronizator implements ISynchronizator {
    @Override
    public OneTimeWorkRequest getSyncronizationWorkRequest() {
        // Creates an instance of WorkRequest using WorkRequest.Builder
        return new OneTimeWorkRequest.Builder(ServiceNfcSynchronize.class)
                .build();
    }
}
