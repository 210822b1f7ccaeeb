/*
 * Holds the result of booking a resource: quantity left in storage, a stock warning flag and the
 * booked planned resource. When built from JSON, the job for the booking is not taken from the
 * reply but read from the local job content provider by the planned entry's "jobId". The second
 * constructor wraps a result already known locally.
 */
package de.brabevia.android.downloader.response;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.database.ProviderJob;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBookResource extends IHttpResponse {

	private ModelPlanedResource resource;
	private boolean showStockWarning;
	private int quantityAfterBooking;

	/**
	 * Local result path: success is true via the base no-argument constructor and no JSON is read.
	 */
	public ResponseBookResource(ModelPlanedResource planedResource, int quantity, boolean showStockWarning) {
		this.resource = planedResource;
		this.showStockWarning = showStockWarning;
		this.quantityAfterBooking = quantity;
	}

	public ResponseBookResource(JSONObject response) {
		super(response);
	}

	public ModelPlanedResource getResource() {
		return this.resource;
	}

	@Override
	protected void readFromResponse() {
		try {
			JSONObject data = this.rawResponse.getJSONObject("data");
			this.quantityAfterBooking = data.getInt("availableInStorage");
			this.showStockWarning = data.getBoolean("showStockWarning");
			
			final JSONObject resourceObject = data.getJSONObject("resource");
			final ModelResource resource = new ModelResource(resourceObject);
			// The "planed" object is read here for its job id and again below to build the planned
			// resource.
			final int jobId = data.getJSONObject("planed").getInt("jobId");
			
			ModelJob job = null;
			// The job is looked up in the local job provider by id appended to the content URI;
			// column 0 gives the id, 1 the organization and 2 the title.
			final ContentResolver cr = BrabeviaApplication.getContext().getContentResolver();
			final Uri uri = Uri.withAppendedPath(ProviderJob.CONTENT_URI, String.valueOf(jobId));
			final Cursor cursor = cr.query(uri, ProviderJob.available, null, null, null);
			// With no matching row, job stays null and the planned resource is built without it.
			if (cursor.moveToFirst()) {
				final int id = cursor.getInt(0);
				final String title = cursor.getString(2);
				final String organization = cursor.getString(1);
				job = new ModelJob(id, title, organization);
			}
			cursor.close();
			
			this.resource = new ModelPlanedResource(data.getJSONObject("planed"), job, resource);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean showStockWarning() {
		return this.showStockWarning;
	}
	
	public int getQuantityAfterBooking() {
		return this.quantityAfterBooking;
	}
}
