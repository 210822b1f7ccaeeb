/*
 * Starts a settings download. The factory supplies a downloader bound to the caller's callback and
 * to ResponseSettings, and the request is built from the settings database.
 */
package de.brabevia.android.settings;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.request.RequestSettings;
import de.brabevia.android.downloader.response.ResponseSettings;

public class BrabeviaSettingsApi {
    private IDownloaderFactory downloaderFactory;
    private BrabeviaSettingsDatabase database;

    public BrabeviaSettingsApi(
            IDownloaderFactory downloaderFactory,
            BrabeviaSettingsDatabase database) {
        this.downloaderFactory = downloaderFactory;
        this.database = database;
    }

    /**
     * Nothing is returned here; the result reaches the callback, whose success and error methods
     * BrabeviaSettingsService implements.
     */
    public void downloadSettings(final IDownloaderCallback<ResponseSettings> callback) {
        downloaderFactory.getAsyncDownloader(
                callback,
                ResponseSettings.class)
                .download(new RequestSettings(database));
    }
}
