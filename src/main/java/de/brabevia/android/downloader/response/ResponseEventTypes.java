/*
 * Reads the "data" array into event type models in reply order.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.checkpoint.models.ModelEventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseEventTypes extends IHttpResponse {
	private List<ModelEventType> types;

	public ResponseEventTypes(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		this.types = new ArrayList<>();

		try {
			// Types parsed before a bad element stay in the list; if "data" is not an array the
			// list stays empty.
			final JSONArray data = this.getRawResponse().getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				this.types.add(new ModelEventType(data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<ModelEventType> getTypes() {
		return this.types;
	}

}
