/*
 * Parses the current user's planned resources: jobs and resources are indexed by id first, then
 * each planned entry is joined to both through its "jobId" and "resId". The list constructor wraps
 * planned resources built locally.
 */
package de.brabevia.android.downloader.response;

import android.util.SparseArray;

import de.brabevia.android.models.ModelJob;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseMyResources extends IHttpResponse {

	private List<ModelPlanedResource> resources;

	public ResponseMyResources(List<ModelPlanedResource> planedResources) {
		this.resources = planedResources;
	}

	/**
	 * From-JSON path.
	 */
	public ResponseMyResources(JSONObject response) {
		super(response);
	}

	public List<ModelPlanedResource> getResources() {
		return this.resources;
	}

	@Override
	protected void readFromResponse() {
		// A fresh list; on any outer parse error it keeps whatever planned entries were added
		// before the error.
		this.resources = new ArrayList<>();

		try {
			final JSONObject data = rawResponse.getJSONObject("data");

			final JSONArray jobsArray = data.getJSONArray("jobs");
			final JSONArray resourcesArray = data.getJSONArray("resources");
			final JSONArray planedArray = data.getJSONArray("planedResources");

			// Lookup tables keyed by job id and resspc id; the local resources table shadows the
			// field of the same name.
			final SparseArray<ModelJob> jobs = new SparseArray<>();
			final SparseArray<ModelResource> resources = new SparseArray<>();

			for (int i = 0; i < jobsArray.length(); i++) {
				final ModelJob job = new ModelJob(jobsArray.getJSONObject(i));
				jobs.put(job.getId(), job);
			}

			for (int i = 0; i < resourcesArray.length(); i++) {
				final ModelResource resource = new ModelResource(resourcesArray.getJSONObject(i));
				resources.put(resource.getResspcId(), resource);
			}

			for (int i = 0; i < planedArray.length(); i++) {
				final JSONObject planed = planedArray.getJSONObject(i);
				// Each planned entry has its own try, so an entry missing "jobId" or "resId" is
				// skipped and the rest are still read.
				try {
					final int jobId = planed.getInt("jobId");
					final int resId = planed.getInt("resId");
					// An id not found in its table gives a null job or null resource to the model
					// rather than skipping the entry.
					final ModelPlanedResource resource = new ModelPlanedResource(planed, jobs.get(jobId),
							resources.get(resId));
					this.resources.add(resource);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
