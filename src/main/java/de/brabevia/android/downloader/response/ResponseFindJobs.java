/*
 * Holds a list of jobs, either parsed from the reply's "data" array or handed in directly by the
 * list constructor.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFindJobs extends IHttpResponse {
	
	private static final String LOG = ResponseFindJobs.class.getSimpleName();

	/**
	 * Local path: success is true and the list is used as given.
	 */
	public ResponseFindJobs(List<ModelJob> jobList) {
		this.jobs = jobList;
	}

	private List<ModelJob> jobs;
	
	public ResponseFindJobs(JSONObject response) {
		super(response);
	}

	public List<ModelJob> getJobs() {
		return jobs;
	}

	@Override
	protected void readFromResponse() {
		// A new list is started here; elements before a bad entry stay in it, and none are added
		// if "data" is not an array.
		this.jobs = new ArrayList<>();
		
		try {
			final JSONArray data = this.rawResponse.getJSONArray("data");
			
			for (int i = 0; i < data.length(); i++) {
				this.jobs.add(new ModelJob(data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
