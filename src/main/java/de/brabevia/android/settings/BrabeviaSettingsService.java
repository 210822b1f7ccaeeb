/*
 * Requests a settings download and publishes the outcome on the Otto bus as a GotSettingsEvent.
 * Subscribers receive the settings list on success, or a failed event on error.
 */
package de.brabevia.android.settings;

import com.squareup.otto.Bus;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.response.ResponseSettings;

public class BrabeviaSettingsService {
    private Bus bus;
    private BrabeviaSettingsApi api;

    public BrabeviaSettingsService(Bus bus, BrabeviaSettingsApi api) {
        this.api = api;
        this.bus = bus;
    }

    public void onGetBrabeviaSettings() {
        api.downloadSettings(new IDownloaderCallback<ResponseSettings>() {
            @Override
            public void onDownloadSuccess(ResponseSettings response) {
                bus.post(new GotSettingsEvent(response.getSettings()));
            }

            @Override
            public void onDownloadError(ResponseSettings response) {
                // The null list is what makes GotSettingsEvent.isSuccess return false.
                bus.post(new GotSettingsEvent(null));
            }
        });
    }
}
