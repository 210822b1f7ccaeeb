/*
 * Builds a tagged one-time request for ServiceScanPictureSynchornize; SynchronizationHelper
 * enqueues it as unique work under the same name, so its own enqueues leave at most one scan sync
 * pending or running.
 */
package de.brabevia.android.downloader.synchronize;

import androidx.work.OneTimeWorkRequest;

import de.brabevia.android.writer.ServiceScanPictureSynchornize;

public class ScanPictureSynchronizator implements ISynchronizator {
    /**
     * Used both as the request tag and as the unique work name in SynchronizationHelper.
     */
    public static final String UNIQUE_WORK_NAME = "scan_picture_sync";
    
    @Override
    public OneTimeWorkRequest getSyncronizationWorkRequest() {
        // Creates an instance of WorkRequest using WorkRequest.Builder as OneTimeWorkRequest
        return new OneTimeWorkRequest.Builder(ServiceScanPictureSynchornize.class)
                .addTag(UNIQUE_WORK_NAME)
                .build();
    }
}
