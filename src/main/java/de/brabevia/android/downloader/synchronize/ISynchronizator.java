/*
 * Contract for synchronizers: each call returns a new one-time WorkManager request for that
 * synchronizer's work.
 */
package de.brabevia.android.downloader.synchronize;

import androidx.work.OneTimeWorkRequest;

public interface ISynchronizator {
    OneTimeWorkRequest getSyncronizationWorkRequest();
}
