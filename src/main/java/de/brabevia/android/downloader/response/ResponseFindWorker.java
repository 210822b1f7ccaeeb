/*
 * Holds one worker, parsed from the reply's "data" object or passed in directly.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFindWorker extends IHttpResponse{

	private ModelWorker worker;
	
	/**
	 * Local path: success is true via the base constructor.
	 */
	public ResponseFindWorker(ModelWorker worker) {
		this.worker = worker;
	}

	public ResponseFindWorker(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		try {
			this.worker = new ModelWorker(this.rawResponse.getJSONObject("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ModelWorker getWorker() {
		return this.worker;
	}
}
