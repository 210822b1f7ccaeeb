/*
 * Reads one last/next schedule from the "modelLastNextAssignment" object nested inside "data".
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseLastNextSchedule extends IHttpResponse{
	private ModelLastNextSchedule modelLastNextSchedule;

	public ResponseLastNextSchedule(JSONObject response) {
		super(response);
		
	}

	@Override
	protected void readFromResponse() {	
		try {
			final JSONObject data = this.getRawResponse().getJSONObject("data");
			
			// Both keys must be present; otherwise the catch leaves modelLastNextSchedule null
			// while isSuccess stays true.
			final ModelLastNextSchedule modelLastNextSchedule = new ModelLastNextSchedule(data.getJSONObject("modelLastNextAssignment"));
			
			this.modelLastNextSchedule = modelLastNextSchedule;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ModelLastNextSchedule getModelLastNextSchedule(){
		return modelLastNextSchedule;
	}

}
