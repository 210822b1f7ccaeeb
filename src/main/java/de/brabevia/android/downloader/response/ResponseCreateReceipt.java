/*
 * Reads the id returned when a receipt is created; "data" itself is the integer id.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.downloader.ModelHttpError;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseCreateReceipt extends IHttpResponse {
	
	private int id;

	public ResponseCreateReceipt(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		try {
			// A non-integer or missing "data" yields an id of -1.
			this.id = this.getRawResponse().getInt("data");
		} catch (JSONException e) {
			e.printStackTrace();
			this.id = -1;
		}
	}
	
	public int getId() {
		return this.id;
	}

	/**
	 * Lets callers attach an error after construction.
	 */
	public void setError(ModelHttpError error) {
		this.error = error;
	}
}
