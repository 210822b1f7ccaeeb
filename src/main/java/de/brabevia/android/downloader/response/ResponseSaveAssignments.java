/*
 * Converts the "data" array of a reply into ModelScheduleAssignment objects, one per element in
 * array order.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelScheduleAssignment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseSaveAssignments extends IHttpResponse {

    private List<ModelScheduleAssignment> assignments;

    public ResponseSaveAssignments(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            // The list is created before "data" is read, so a reply without a "data" array gives
            // an empty list rather than null. A bad element keeps the assignments parsed before
            // it.
            assignments = new ArrayList<>();
            JSONArray jsonArray = getRawResponse().getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                assignments.add(new ModelScheduleAssignment(jsonArray.getJSONObject(i), null, null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelScheduleAssignment> getAssignments() {
        return assignments;
    }
}
