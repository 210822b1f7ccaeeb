/*
 * Reads a newly created schedule assignment from the reply, building its worker and jop from the
 * sibling "worker" and "jop" objects in "data" rather than looking them up elsewhere.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseCreateAssignment extends IHttpResponse {

	private ModelScheduleAssignment assignment;

	public ResponseCreateAssignment(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {

		try {
			final JSONObject data = this.getRawResponse().getJSONObject("data");
			// If any of the three objects is missing, assignment stays null even though isSuccess
			// is true.
			final ModelScheduleAssignment assignment = new ModelScheduleAssignment(data.getJSONObject("assignment"),
					new ModelWorker(data.getJSONObject("worker")), new ModelJop(data.getJSONObject("jop")));
			this.assignment = assignment;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ModelScheduleAssignment getAssignment() {
		return this.assignment;
	}
}
