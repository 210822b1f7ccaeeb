/*
 * Reads a single integer id carried as the bare "data" value of a reply.
 */
package de.brabevia.android.downloader.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseWriteStaffCardHistory extends IHttpResponse {
    private int id;

    public ResponseWriteStaffCardHistory(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            // If "data" is missing or not numeric, id stays 0 and the failure is only printed.
            id = getRawResponse().getInt("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }
}
