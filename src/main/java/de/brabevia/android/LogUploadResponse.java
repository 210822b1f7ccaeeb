/*
 * Reads a server reply to a log upload into a boolean data flag, recording error 9999 when the
 * JSON cannot be parsed and 9998 when the reply is null.
 */
package de.brabevia.android;

import de.brabevia.android.downloader.ModelHttpError;
import de.brabevia.android.downloader.response.IHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response for uploading log data to server
 */
public class LogUploadResponse extends IHttpResponse {
	
	private boolean data;
	
	public LogUploadResponse() {
	}
	
	public LogUploadResponse(JSONObject rawResponse) {
		super(rawResponse);
	}
	
	@Override
	protected void readFromResponse() {
		if (rawResponse != null) {
			try {
				// A missing data key is not an error; data then keeps its default of false.
				if (rawResponse.has("data")) {
					data = rawResponse.getBoolean("data");
				}
			} catch (JSONException e) {
				success = false;
				error = new ModelHttpError(9999, "Error parsing JSON response: " + e.getMessage());
			}
		} else {
			success = false;
			error = new ModelHttpError(9998, "Received null response from server");
		}
	}
	
	public boolean getData() {
		return data;
	}
	
	/**
	 * Prefers the recorded error's message, falls back to a generic text when the response failed
	 * without one, and returns null on success.
	 */
	public String getErrorMessage() {
		if (error != null) {
			return error.getMessage();
		}
		if (!success) {
			return "Unknown error occurred";
		}
		return null;
	}
}
