/*
 * Reads the integer id that a reply carries as its bare "data" value.
 */
package de.brabevia.android.downloader.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUploadEvent extends IHttpResponse {
    private int eventId;

    public ResponseUploadEvent(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            // A missing or non-numeric "data" leaves eventId at 0, and only the printed stack
            // trace shows it.
            eventId = getRawResponse().getInt("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getEventId() {
        return eventId;
    }
}
