/*
 * Holds one layout, parsed from the reply's "data" object or passed in directly.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.custom_layout.model.ModelLayout;
import de.brabevia.android.downloader.ModelHttpError;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseLayout extends IHttpResponse {
	
	private ModelLayout layout;

	public ResponseLayout(JSONObject response) {
		super(response);
	}
	
	/**
	 * A null layout marks the result as failed; error is set to code 4 whether or not a layout was
	 * given.
	 */
	public ResponseLayout(ModelLayout layout){
		this.layout = layout;
		if (layout == null) {
			success = false;
		}
		error = new ModelHttpError(4,"layout not found");
	}

	@Override
	protected void readFromResponse() {

		try {
			JSONObject data = getRawResponse().getJSONObject("data");
			
			this.layout = new ModelLayout(data);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure turns success off here, but error stays null.
			success = false;
		}
	}

	public ModelLayout getLayout() {
		return layout;
	}
	
	
}
