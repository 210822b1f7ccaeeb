/*
 * Parses the "data" array of a reply into ModelReceiptResource objects. A parse failure is
 * reported through the inherited success and error fields.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.downloader.ModelHttpError;
import de.brabevia.android.qr.models.ModelReceiptResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseReceiptResources extends IHttpResponse {
    private List<ModelReceiptResource> resources;

    public ResponseReceiptResources(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        resources = new ArrayList<>();
        try {
            JSONArray data = getRawResponse().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                resources.add(new ModelReceiptResource(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Marking the response as failed lets callers tell a malformed reply from an empty
            // list. The list itself may still hold the elements read before the failure.
            success = false;
            error = new ModelHttpError(-1, "JSONException");
        }
    }

    public List<ModelReceiptResource> getResources() {
        return resources;
    }
}
