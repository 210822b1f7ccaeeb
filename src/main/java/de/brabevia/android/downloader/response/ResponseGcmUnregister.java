/*
 * Unregistration reply that carries no data beyond the common success and error fields.
 */
package de.brabevia.android.downloader.response;

import org.json.JSONObject;

public class ResponseGcmUnregister extends IHttpResponse {

	public ResponseGcmUnregister(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		
	}
}
