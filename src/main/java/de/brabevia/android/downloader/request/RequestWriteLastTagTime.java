/*
 * Sends a map of checkpoint ids to times as a JSON array in a POST to the checkpoint service's
 * writeLastTagTime endpoint. The map given to the constructor is read only in createRequest, and
 * nothing is cached.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseWriteLastTagTime;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestWriteLastTagTime extends
		IHttpRequest<ResponseWriteLastTagTime> {
	/**
	 * Keys are checkpoint ids and values are the times sent for them; the field keeps the caller's
	 * map reference.
	 */
	private Map<Integer, Date> checkpointTimes;

	public RequestWriteLastTagTime(final Map<Integer, Date> cpt) {
		this.checkpointTimes = cpt;
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public HttpRequestBase createRequest() {
		final HttpPost request = new HttpPost(IHttpRequest.HOST
				+ "CheckpointService.svc/writeLastTagTime");
		// Here the shared headers go on before Content-Type, so setHeader below replaces any
		// Content-Type that addHeaders may have added.
		this.addHeaders(request);
		final JSONArray array = new JSONArray();
		try {
			// Adds one object per map entry in the map's iteration order; an empty map sends "[]".
			for (final Integer key : this.checkpointTimes.keySet()) {
				final JSONObject obj = new JSONObject();
				obj.put("checkpointId", key);
				// Date.getTime gives milliseconds since the epoch, so an entry 7 mapped to a Date
				// of 1000 ms yields {"checkpointId":7,"time":1000}.
				obj.put("time", this.checkpointTimes.get(key).getTime());
				array.put(obj);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		request.setHeader("Content-Type", "application/json");
		try {
			request.setEntity(new StringEntity(array.toString()));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return request;
	}

	@Override
	public void writeResponseToCache(final ResponseWriteLastTagTime response) {
	}
}
