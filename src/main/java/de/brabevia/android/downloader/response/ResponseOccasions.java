/*
 * Reads the "data" array of a reply into a list of ModelOccasion objects, in array order.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.checkpoint.models.ModelOccasion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseOccasions extends IHttpResponse {
    private List<ModelOccasion> occasions;

    public ResponseOccasions(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        JSONObject jsonObject = getRawResponse();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // The list is created only after "data" is found. A reply without a "data" array
            // therefore leaves getOccasions returning null, while a bad element later on keeps the
            // occasions read before it.
            occasions = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                occasions.add(new ModelOccasion(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelOccasion> getOccasions() {
        return occasions;
    }
}
