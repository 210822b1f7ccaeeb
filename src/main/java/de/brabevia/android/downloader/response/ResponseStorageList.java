/*
 * Parses the "data" array of a reply into ModelStorage objects in array order, or holds a list
 * passed to the second constructor.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.qr.models.ModelStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStorageList extends IHttpResponse {
    private List<ModelStorage> storages;

    public ResponseStorageList(JSONObject response) {
        super(response);
    }

    public ResponseStorageList(List<ModelStorage> storages) {
        this.storages = storages;
    }

    @Override
    protected void readFromResponse() {
        // The list is created first, so a missing "data" array leaves it empty rather than null. A
        // bad element keeps the storages parsed before it.
        storages = new ArrayList<>();
        try {
            JSONArray jsonArray = rawResponse.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                storages.add(new ModelStorage(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelStorage> getStorages() {
        return storages;
    }
}
