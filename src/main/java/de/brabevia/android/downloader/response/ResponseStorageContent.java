/*
 * Reads what a storage holds from a reply's "data" object. The "resources" array becomes
 * ModelResource objects, and the "content" array becomes a SparseIntArray mapping each resource id
 * to its count. The second constructor wraps values already at hand.
 */
package de.brabevia.android.downloader.response;

import android.util.SparseIntArray;

import de.brabevia.android.models.ModelResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStorageContent extends IHttpResponse {
    private List<ModelResource> resources;
    private SparseIntArray count;

    public ResponseStorageContent(JSONObject response) {
        super(response);
    }

    public ResponseStorageContent(List<ModelResource> resources, SparseIntArray count) {
        this.resources = resources;
        this.count = count;
    }

    @Override
    protected void readFromResponse() {
        resources = new ArrayList<>();
        // Both containers exist before parsing, so a failure in "resources" still leaves an empty
        // count map rather than null.
        count = new SparseIntArray();
        try {
            JSONObject data = rawResponse.getJSONObject("data");
            JSONArray resourcesArray = data.getJSONArray("resources");
            for (int i = 0; i < resourcesArray.length(); i++) {
                resources.add(new ModelResource(resourcesArray.getJSONObject(i)));
            }

            JSONArray countArray = data.getJSONArray("content");
            for (int i = 0; i < countArray.length(); i++) {
                JSONObject temp = countArray.getJSONObject(i);
                // A repeated resId overwrites the earlier count. For example, entries {resId 5,
                // count 2} then {resId 5, count 3} leave 5 mapped to 3.
                count.put(temp.getInt("resId"), temp.getInt("count"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelResource> getResources() {
        return resources;
    }

    public SparseIntArray getContent() {
        return count;
    }
}
