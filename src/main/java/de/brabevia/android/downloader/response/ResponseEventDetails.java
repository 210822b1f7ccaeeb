/*
 * Wraps the whole "data" object of the reply as event details.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.checkpoint.models.ModelEventDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseEventDetails extends IHttpResponse {
	
	private ModelEventDetails eventDetails;

	public ResponseEventDetails(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		
		try {
			final JSONObject data = getRawResponse().getJSONObject("data");
			final ModelEventDetails eventDetails = new ModelEventDetails(data);
			this.eventDetails = eventDetails;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ModelEventDetails getEventDetails() {
		return eventDetails;
	}
	
	

}
