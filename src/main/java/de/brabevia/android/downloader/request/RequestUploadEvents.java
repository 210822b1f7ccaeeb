/*
 * Uploads a time schedule and a list of events as one JSON POST to the warning service's new
 * endpoint. createRequest wraps the tms object and an array built from each event's toJson output
 * into one object. It then sets the JSON content type and adds the shared headers. writeToCache
 * registers a new CheckpointSynchronizator with the application's synchronization helper on each
 * call and returns true. The response itself is not stored.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.checkpoint.models.ModelEvent;
import de.brabevia.android.checkpoint.models.ModelTimeSchedule;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseUploadEvents;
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

public class RequestUploadEvents extends IHttpRequest<ResponseUploadEvents> {
	private ModelTimeSchedule tms;
	private List<ModelEvent> events;

	public RequestUploadEvents(final ModelTimeSchedule tms,
			final List<ModelEvent> events) {
		this.tms = tms;
		this.events = events;
	}

	@Override
	public boolean writeToCache() {
		// Registration is a side effect of this query, so it happens every time a caller asks
		// whether to cache.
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
				+ "WarningService.svc/new";

		final HttpPost request = new HttpPost(requestUrl);

		// Resulting shape: {"tms": {...}, "occasions": [event, event, ...]}.
		final JSONObject json = new JSONObject();
		try {
			json.put("tms", this.tms.toJson());
			final JSONArray array = new JSONArray();
			// Each event is used only through IModelJsonable.toJson; an empty list yields an empty
			// array.
			for (final IModelJsonable model : this.events) {
				array.put(model.toJson());
			}
			// The events array is sent under the key "occasions", the same key the occasion upload
			// uses.
			json.put("occasions", array);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		request.setHeader("Content-Type", "application/json");
		try {
			// The single-argument StringEntity encodes the body with the library's default
			// charset.
			request.setEntity(new StringEntity(json.toString()));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.addHeaders(request);
		return request;
	}

	@Override
	public void writeResponseToCache(final ResponseUploadEvents response) {

	}
}
