/*
 * Parses the "data" array of a reply into ModelResource objects in order, or holds a list handed
 * to the second constructor without any JSON.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseResourcesList extends IHttpResponse {
    private List<ModelResource> resources;

    public ResponseResourcesList(JSONObject response) {
        super(response);
    }

    public ResponseResourcesList(List<ModelResource> resources) {
        this.resources = resources;
    }

    @Override
    protected void readFromResponse() {
        // Starting from an empty list means a reply without "data" yields an empty list, not null.
        // A bad element keeps those parsed before it, and errors are only printed.
        resources = new ArrayList<>();
        try {
            JSONArray data = getRawResponse().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                resources.add(new ModelResource(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelResource> getResources() {
        return resources;
    }
}
