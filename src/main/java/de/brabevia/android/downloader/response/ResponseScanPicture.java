/*
 * Reads a single integer id that the reply carries directly as its "data" value.
 */
package de.brabevia.android.downloader.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseScanPicture extends IHttpResponse {
    private int id;

    public ResponseScanPicture(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            // If "data" is missing or not a number, id keeps its default of 0.
            id = getRawResponse().getInt("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }
}
