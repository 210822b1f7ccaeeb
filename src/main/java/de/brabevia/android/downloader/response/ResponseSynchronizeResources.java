/*
 * Reads which data to synchronize from a reply's "data" object: a flag for the own resources and
 * two sets of integer ids, one for users and one for storages.
 */
package de.brabevia.android.downloader.response;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseSynchronizeResources extends IHttpResponse {
    private boolean synchronizeMyResources;
    /**
     * TreeSets drop duplicate ids and iterate in ascending order. For example, a users array [7,
     * 3, 7] yields {3, 7}.
     */
    private Set<Integer> synchronizeUsers, synchronizeStorages;

    public ResponseSynchronizeResources(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONObject data = getRawResponse().getJSONObject("data");
            synchronizeMyResources = data.getBoolean("synchronizeMyRes");
            // Each set is created only when parsing reaches it. A missing "synchronizeMyRes"
            // therefore leaves both sets null, and a failure in the users array leaves the storage
            // set null.
            synchronizeUsers = new TreeSet<>();
            JSONArray users = data.getJSONArray("synchronizeUsers");
            for (int i = 0; i < users.length(); i++) {
                synchronizeUsers.add(users.getInt(i));
            }
            synchronizeStorages = new TreeSet<>();
            JSONArray storages = data.getJSONArray("synchronizeStorages");
            for (int i = 0; i < storages.length(); i++) {
                synchronizeStorages.add(storages.getInt(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean shouldSynchronizeMyRes() {
        return synchronizeMyResources;
    }

    public Set<Integer> getUsersToSynchronize() {
        return synchronizeUsers;
    }

    public Set<Integer> getStoragesToSynchronize() {
        return synchronizeStorages;
    }
}
