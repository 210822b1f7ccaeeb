/*
 * Bus event holding downloaded settings; a null list marks a failed download, which isSuccess
 * reports as false.
 */
package de.brabevia.android.settings;

import java.util.List;

public class GotSettingsEvent {
    private List<ModelSettings> settings;

    public GotSettingsEvent(List<ModelSettings> settings) {
        this.settings = settings;
    }

    public List<ModelSettings> getSettings() {
        return settings;
    }

    public boolean isSuccess() {
        return settings != null;
    }
}
