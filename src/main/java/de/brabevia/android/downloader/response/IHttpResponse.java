/*
 * Base class for webservice replies: the JSON constructor reads the common "success",
 * "webServiceUrl" and "error" fields, then calls the subclass's readFromResponse only when the
 * reply counts as successful. The no-argument constructor instead marks a locally built result as
 * successful without any JSON. Callers check isSuccess before reading subclass data, and use
 * getError or getErrorMessageForLog on failure.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.downloader.ModelHttpError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IHttpResponse {
	protected boolean success;
	protected String webserviceUrl;
	protected ModelHttpError error;
	protected JSONObject rawResponse;
	
	/**
	 * Used by subclasses that wrap data not taken from a webservice reply; rawResponse,
	 * webserviceUrl and error stay null.
	 */
	protected IHttpResponse() {
		this.success = true;
	}
	
	/**
	 * Standard read of the webservice response
	 * @param response raw JSON response, may be null
	 */ 
	protected IHttpResponse(JSONObject response) {
		this.rawResponse = response;

		try {
			// A null reply returns here with success still false and error still null, and
			// readFromResponse is never called.
			if (response == null) {
				return;
			}

			this.success = response.getBoolean("success");
			this.webserviceUrl = response.getString("webServiceUrl");

			if (!this.success) {
				final JSONObject error = response.getJSONObject("error");
				final int code = error.getInt("code");
				final String message = error.getString("message");

				this.error = new ModelHttpError(code, message);
			}
		} catch (JSONException e) {
			this.success = false;
			this.error = new ModelHttpError(-1, e.getMessage());
			e.printStackTrace();
		}
		
		// Runs inside the superclass constructor, so any field initializer in a subclass would run
		// afterwards and overwrite what readFromResponse assigned.
		if (this.success) {
			this.readFromResponse();
		}
	}
	
	/**
	 * Read custom information from response
	 * Is only called when success is true
	 */
	protected abstract void readFromResponse();
	
	public String getWebserviceUrl() {
		return webserviceUrl;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public ModelHttpError getError() {
		return error;
	}
	public JSONObject getRawResponse() {
		return rawResponse;
	}
	
	public static String getErrorMessageForLog(IHttpResponse response) {
		if (response == null) {
			return "response == null";
		}
		
		if (response.error == null) {
			return "response.error == null";
		}
		
		return response.error.getMessage();
	}
}
