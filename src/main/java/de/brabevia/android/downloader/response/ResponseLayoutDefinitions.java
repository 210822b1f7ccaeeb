/*
 * Holds layout definitions, parsed from the reply's "data" array or passed in directly.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseLayoutDefinitions extends IHttpResponse {

	private List<ModelLayoutDefinition> layouts;

	public ResponseLayoutDefinitions(JSONObject response) {
		super(response);
	}
	
	/**
	 * A null list marks the result as failed; error stays null.
	 */
	public ResponseLayoutDefinitions(List<ModelLayoutDefinition> layouts){
		if (layouts == null) {
			success = false;
		}

		this.layouts = layouts;
	}


	@Override
	protected void readFromResponse() {
		try {
			JSONArray data = getRawResponse().getJSONArray("data");
			// The list is created only after "data" is found, so a missing array leaves layouts
			// null.
			layouts = new ArrayList<>(data.length());
			for (int i = 0; i < data.length(); i++) {
				ModelLayoutDefinition layout = new ModelLayoutDefinition(data.getJSONObject(i));
				layouts.add(layout);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse error marks the whole result as failed, even if some definitions were
			// read.
			success = false;
		}
	}

	public List<ModelLayoutDefinition> getLayouts() {
		return this.layouts;
	}
}
