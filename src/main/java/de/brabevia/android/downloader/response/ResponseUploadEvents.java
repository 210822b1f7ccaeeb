/*
 * Collects the integer ids in a reply's "data" array, keeping their array order and any
 * duplicates.
 */
package de.brabevia.android.downloader.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUploadEvents extends IHttpResponse {
    private List<Integer> eventIds;

    public ResponseUploadEvents(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONArray ids = getRawResponse().getJSONArray("data");
            // The list is sized to the array length and created only after "data" is found, so a
            // reply without it leaves getEventIds returning null.
            eventIds = new ArrayList<>(ids.length());
            for (int i = 0; i < ids.length(); i++) {
                eventIds.add(ids.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Integer> getEventIds() {
        return eventIds;
    }
}
