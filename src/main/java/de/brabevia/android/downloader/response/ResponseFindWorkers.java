/*
 * Holds a list of workers, parsed from the reply's "data" array or passed in by the list
 * constructor.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFindWorkers extends IHttpResponse {

	private List<ModelWorker> workers;

	public ResponseFindWorkers(JSONObject response) {
		super(response);
	}
	
	public ResponseFindWorkers(List<ModelWorker> workers) {
		this.workers = workers;
	}

	public List<ModelWorker> getWorkers() {
		return workers;
	}

	@Override
	protected void readFromResponse() {
		this.workers = new ArrayList<>();

		try {
			// Parsing stops at the first bad element with no log output; workers read before it
			// stay in the list.
			final JSONArray data = this.rawResponse.getJSONArray("data");

			for (int i = 0; i < data.length(); i++) {
				this.workers.add(new ModelWorker(data.getJSONObject(i)));
			}
		} catch (JSONException e) {

		}
	}
}
