/*
 * Turns a reply whose "data" field is a JSON array into a list of ModelOccasionDetails. It builds
 * one entry per array element and keeps the array order.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.custom_layout.model.ModelOccasionDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseOccasionDetails extends IHttpResponse {
    private List<ModelOccasionDetails> modelOccasionDetailsList;

    public ResponseOccasionDetails(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        // The list is created before parsing, so a failing reply leaves it empty or partly filled
        // rather than null. For example, a bad element at index 2 keeps elements 0 and 1, and the
        // error is only printed.
        modelOccasionDetailsList = new ArrayList<>();
        try {
            JSONArray jsonArray = getRawResponse().getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                modelOccasionDetailsList.add(new ModelOccasionDetails(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelOccasionDetails> getOccasionDetails() {
        return modelOccasionDetailsList;
    }
}
