/*
 * Reads a login reply: the user model is built from the whole "data" object. Its id, the "userOrg"
 * value and the "appfeatures" strings are kept alongside it.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelUser;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseLogin extends IHttpResponse {
	private int userId;
	private int userOrg;
	private Set<String> features;
	private ModelUser user;

	public ResponseLogin(JSONObject response) {
		super(response);
	}
	
	@Override
	protected void readFromResponse() {
		try {
			final JSONObject data = this.getRawResponse().getJSONObject("data");
			
			this.user = new ModelUser(data);
			// userId mirrors the model's id so callers can read it without the model.
			this.userId = user.getId();
			this.userOrg = data.getInt("userOrg");
            final JSONArray f = data.getJSONArray("appfeatures");
            // LinkedHashSet keeps features in reply order and drops repeats; if parsing fails
            // earlier, features stays null.
            this.features = new LinkedHashSet<>();
            for (int i = 0; i < f.length(); i++) {
                this.features.add(f.getString(i));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getUserId() {
		return this.userId;
	}

	public ModelUser getUser() {
		return this.user;
	}

	public int getUserOrg() {
		return this.userOrg;
	}

    public Set<String> getAppFeatures() {
        return this.features;
    }
}
