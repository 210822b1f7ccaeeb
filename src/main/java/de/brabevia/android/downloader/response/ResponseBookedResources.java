/*
 * Parses booked resources: resources are indexed by their resspc id, then each planned entry is
 * joined to its resource through its "resId". Planned resources carry no job here. The list
 * constructor wraps data built locally.
 */
package de.brabevia.android.downloader.response;

import android.util.SparseArray;

import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBookedResources extends IHttpResponse {
	private List<ModelPlanedResource> resources;

	public ResponseBookedResources(JSONObject response) {
		super(response);
	}
	
	public ResponseBookedResources(List<ModelPlanedResource> resources) {
		this.resources = resources;
	}

	@Override
	protected void readFromResponse() {
		resources = new ArrayList<>();
		try {
			final JSONObject data = rawResponse.getJSONObject("data");

			final JSONArray resourcesArray = data.getJSONArray("resources");
			final JSONArray planedArray = data.getJSONArray("planedResources");

			// This local table shadows the field of the same name; this.resources below is the
			// result list.
			final SparseArray<ModelResource> resources = new SparseArray<>();

			for (int i = 0; i < resourcesArray.length(); i++) {
				final ModelResource resource = new ModelResource(resourcesArray.getJSONObject(i));
				resources.put(resource.getResspcId(), resource);
			}

			for (int i = 0; i < planedArray.length(); i++) {
				final JSONObject planed = planedArray.getJSONObject(i);
				// Each planned entry has its own try, so one entry without "resId" is skipped
				// while the rest are still read.
				try {
					final int resourcesId = planed.getInt("resId");
					// A resId with no matching resource gives a null resource.
					final ModelPlanedResource resource = new ModelPlanedResource(planed, null, resources.get(resourcesId));
					this.resources.add(resource);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<ModelPlanedResource> getResources() {
		return this.resources;
	}
}
