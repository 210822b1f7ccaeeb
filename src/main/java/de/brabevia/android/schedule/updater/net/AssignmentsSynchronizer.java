/*
 * Adapter that hands the synchronization helper the standard synchronization work request from
 * AssignmentUpdateStarter, so failed assignment syncs can be rerun.
 */
package de.brabevia.android.schedule.updater.net;

import androidx.work.OneTimeWorkRequest;

import de.brabevia.android.downloader.synchronize.ISynchronizator;

public class AssignmentsSynchronizer implements  ISynchronizator {
    @Override
    public OneTimeWorkRequest getSyncronizationWorkRequest() {
        return AssignmentUpdateStarter.getSyncronizationWorkRequest();
    }
}
