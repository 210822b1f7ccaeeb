/*
 * Turns the "data" array of a reply into ModelSettings objects, or wraps a settings list supplied
 * without JSON. A null supplied list is marked as a failure.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.downloader.ModelHttpError;
import de.brabevia.android.settings.ModelSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseSettings extends IHttpResponse {
    private List<ModelSettings> settings;

    public ResponseSettings(JSONObject response) {
        super(response);
    }

    public ResponseSettings(List<ModelSettings> list) {
        settings = list;
        // A null list marks the response as failed, so callers checking success do not read a null
        // settings list.
        if (list == null) {
            success = false;
        }
        error = new ModelHttpError(4, "settings not found");
    }

    @Override
    protected void readFromResponse() {
        settings = new ArrayList<>();
        try {
            JSONArray data = getRawResponse().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                settings.add(new ModelSettings(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error marks the response as failed, while the list keeps any entries parsed
            // before the bad element.
            success = false;
        }
    }

    public List<ModelSettings> getSettings() {
        return settings;
    }
}
