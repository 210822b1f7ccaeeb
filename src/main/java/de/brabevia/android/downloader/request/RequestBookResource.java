/*
 * Books a count of a resource from one user to another, either online or as a locally stored
 * record. createRequest posts the ModelToPlanResource as JSON. writeToCache stores it in
 * ProviderToPlanResource and registers a ResourceSynchronizator. getResponseFromCache builds a
 * local answer with the planned resource, remaining stock and a low-stock flag, and
 * writeResponseToCache replaces the planned-resource row after a successful server reply. All of
 * them read, and may update, the one toPlanResource.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseBookResource;
import de.brabevia.android.downloader.synchronize.ResourceSynchronizator;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.models.ModelToPlanResource;
import de.brabevia.android.nfc.database.ProviderJob;
import de.brabevia.android.nfc.database.ProviderPlanedResource;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.database.ProviderStorageContent;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestBookResource extends
		IHttpRequest<ResponseBookResource> {

	private ModelToPlanResource toPlanResource;

	/**
	 * Constructor to book resource by tag (nfc/barcode) id
	 * @param resource tag id
	 * @param beginDate
	 * @param fromId
	 * @param toId
	 * @param count
	 */
	public RequestBookResource(final String resource, final Date beginDate,
			final int fromId,
			final int toId, final int count) {
		toPlanResource = new ModelToPlanResource(resource, fromId, toId,
				beginDate, count);
		// A resource without NFC number has "id:<resspcId>" on its tag (NfcTagWriter).
		if (resource.startsWith("id:")) {
			// The id parsed from the tag makes getResourceId non-zero, so later lookups use the id
			// instead of the tag string.
			toPlanResource.setResourceId(NfcIntent.getResourceIdFromPath(resource));
		}
	}
	
	/**
	 * Constructor to book resource by resource id
	 * @param resourceId
	 * @param beginDate
	 * @param fromId
	 * @param toId
	 * @param storageId
	 * @param countPlanned
	 */
	public RequestBookResource(final int resourceId, final Date beginDate,
			final int fromId, final int toId, final int storageId,
			final int countPlanned) {
		// No tag string is set here, and the end date is the epoch, Date(0).
		toPlanResource = new ModelToPlanResource(resourceId, fromId, toId,
				storageId, beginDate, new Date(0), countPlanned);
	}

	@Override
	public HttpRequestBase createRequest() {
		StringBuilder url = new StringBuilder(HOST);
		url.append("ResourceService.svc/book");
		HttpPost request = new HttpPost(url.toString());
		addHeaders(request);
		// Set the Content-Type header
		request.setHeader("Content-Type", "application/json");
		// If the entity cannot be built, the stack trace is printed and the request is still
		// returned without a body.
		try {
		request.setEntity(
				new StringEntity(toPlanResource.toJson().toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ZLog.e(url.toString());
		return request;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		ContentResolver cr = BrabeviaApplication
				.getContext().getContentResolver();

		ModelResource resource;
		// Id 0 means the resource is known only by its tag, so the lookup goes by tag.
		if (toPlanResource.getResourceId() == 0) {
			resource = ModelResource.getResourceFromDb(cr, toPlanResource
					.getResourceNfc());
		} else {
			resource = ModelResource.getResourceFromDb(cr, toPlanResource
					.getResourceId());
		}

		// A placeholder keeps the later getResspcId and getStockWarning calls from failing on a
		// resource missing from the database.
		if (resource == null) {
			resource = ModelResource.getUnknown();
		}

		ModelJob planedJOp = null;
		if (toPlanResource.getJobId() > 0) {
			planedJOp = getJobFromDb(cr, toPlanResource.getJobId());
		}

		ModelPlanedResource modelPlanedResource = new ModelPlanedResource(
				toPlanResource.getBeginDate(), toPlanResource
				.getEndDate(), toPlanResource.getFromUser(),
				toPlanResource
						.getToUser(), toPlanResource.getCount(),
				toPlanResource
						.getStorage(), planedJOp, resource);

		// Without a job, the object built above is swapped for the stored current planned resource
		// of this resource and recipient.
		if (toPlanResource.getJobId() == 0) {
			modelPlanedResource = ModelPlanedResource
					.getCurrentPlanedResourceFromDb(
							modelPlanedResource.getResource()
									.getResspcId(),
							modelPlanedResource.getToUser(), cr
					);
		}
		int remains = 0;
		boolean nearZero = false;
		// Stock is computed only for bookings from a storage; otherwise remains stays 0 and
		// nearZero stays false.
		if (toPlanResource.getStorage() != 0) {
			String selection = "storage_id=? AND _id=?";
			String[] selectionArgs = { String.valueOf(toPlanResource.getStorage
					()), String.valueOf(toPlanResource.getResourceId()) };
			Cursor c = cr.query(ProviderStorageContent.CONTENT_URI,
					new String[] { "count" },
					selection, selectionArgs, null);
			if (c.moveToFirst()) {
				// E.g. 10 in storage and 4 booked give remains 6; with a stock warning of 6,
				// nearZero becomes true because the test is <=.
				remains = c.getInt(0) - toPlanResource.getCount();
				if (remains <= resource.getStockWarning()) {
					nearZero = true;
				}
			}
			c.close();
		}
		return new ResponseBookResource(modelPlanedResource, remains,
				nearZero);
	}

	/**
	 * Reads columns 0, 2 and 1 of the ProviderJob.available projection by position, so that
	 * projection's order must hold; returns null when no row matches.
	 */
	private ModelJob getJobFromDb(final ContentResolver cr, final int jopId) {
		ModelJob jop = null;
		Cursor cj = cr.query(
				Uri.withAppendedPath(ProviderJob.CONTENT_URI,
						String.valueOf(toPlanResource.getJobId())),
				ProviderJob.available, null, null,
				null);
		if (cj.moveToFirst()) {
			jop = new ModelJob(cj.getInt(0), cj.getString(2), cj
					.getString(1));
		}
		cj.close();
		return jop;
	}

	@Override
	public boolean writeToCache() {
		ContentResolver cr = BrabeviaApplication.getContext()
				.getContentResolver();
		// A tag-only booking gets its resource id resolved before storage, or 0 when no resource
		// has that tag.
		if (toPlanResource.getResourceId() == 0) {
			ModelResource resource = ModelResource
					.getResourceFromDb(cr,
							toPlanResource.getResourceNfc());
			toPlanResource
					.setResourceId((resource == null) ? 0 : resource
							.getResspcId());
		}
		cr.insert(ProviderToPlanResource.CONTENT_URI,
				toPlanResource.getContentValues());
		BrabeviaApplication.getSynchronizationHelper().registerSynchronizer
				(new ResourceSynchronizator());
		// Reports true on every path.
		return true;
	}

	@Override
	public void writeResponseToCache(final ResponseBookResource httpResponse) {
		ContentResolver cr = BrabeviaApplication.getContext()
				.getContentResolver();
		// Failed responses leave local data unchanged.
		if (httpResponse.isSuccess()) {
			int resspcId = httpResponse.getResource().getResource()
					.getResspcId();
			// Delete then insert keeps one row per resource and recipient from this path; e.g.
			// resspcId 12 booked to user 5 removes any old row for 12/5 before the new one goes
			// in.
			cr.delete(
					ProviderPlanedResource.CONTENT_URI,
					"res_id=? AND to_user=?",
					new String[]{
							String.valueOf(resspcId),
							String.valueOf(
									httpResponse.getResource()
											.getToUser())
					}
					);
			ContentValues cv = httpResponse.getResource()
					.getContentValues();
			cr.insert(
					ProviderPlanedResource.CONTENT_URI, cv);
		}
	}

}
