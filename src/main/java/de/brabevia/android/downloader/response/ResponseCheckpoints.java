/*
 * Reads the "data" array of the reply into checkpoint models, one per element, in reply order.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.checkpoint.models.ModelCheckpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseCheckpoints extends IHttpResponse {

	private List<ModelCheckpoint> checkpoints;

	public ResponseCheckpoints(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		this.checkpoints = new ArrayList<>();

		try {
			// A bad element stops the loop; checkpoints read before it stay in the list.
			final JSONArray data = this.getRawResponse().getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				this.checkpoints.add(new ModelCheckpoint(data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<ModelCheckpoint> getCheckpoints() {
		return this.checkpoints;
	}

}
