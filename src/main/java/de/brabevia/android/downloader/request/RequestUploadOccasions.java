/*
 * Uploads a time schedule together with a list of occasions as one JSON POST to the checkpoint
 * service's saveOccasions endpoint. The constructor only keeps both references, and createRequest
 * turns them into a single object with a tms entry and an occasions array. writeToCache registers
 * a new CheckpointSynchronizator with the synchronization helper on each call and answers true.
 * The response is not stored.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.models.ModelTimeSchedule;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseUploadOccasions;
import de.brabevia.android.downloader.synchronize.CheckpointSynchronizator;
import de.brabevia.android.models.IModelJsonable;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUploadOccasions extends
		IHttpRequest<ResponseUploadOccasions> {
	private ModelTimeSchedule tms;
	private List<ModelOccasion> occasions;

	public RequestUploadOccasions(final ModelTimeSchedule tms,
			final List<ModelOccasion> occasions) {
		// The order of these two assignments does not matter; both fields are read only in
		// createRequest.
		this.occasions = occasions;
		this.tms = tms;
	}

	@Override
	public boolean writeToCache() {
		// Registration is a side effect of this query, so it occurs whenever a caller asks whether
		// to cache.
		BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(
				new CheckpointSynchronizator());
		return true;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public HttpRequestBase createRequest() {
		final String requestUrl = IHttpRequest.HOST
				+ "CheckpointService.svc/saveOccasions";

		final HttpPost request = new HttpPost(requestUrl);

		final JSONObject json = new JSONObject();
		try {
			json.put("tms", this.tms.toJson());
			final JSONArray array = new JSONArray();
			// Each occasion contributes only its toJson output, in list order; an empty list sends
			// "occasions": [].
			for (final IModelJsonable model : this.occasions) {
				array.put(model.toJson());
			}
			json.put("occasions", array);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		request.setHeader("Content-Type", "application/json");
		try {
			// The single-argument StringEntity encodes the body with the library's default
			// charset, unlike the explicit UTF-8 of the event and staff card uploads.
			request.setEntity(new StringEntity(json.toString()));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.addHeaders(request);
		return request;
	}

	@Override
	public void writeResponseToCache(final ResponseUploadOccasions response) {

	}
}
