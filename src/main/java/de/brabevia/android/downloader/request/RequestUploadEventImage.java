/*
 * Builds a bodiless POST to the warning service's image endpoint, with the event id in the query
 * string; for id 42 the URL ends in "image?id=42".
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;

import org.apache.http.client.methods.HttpPost;

/**
 * It is declared without a type argument, so writeResponseToCache takes the base IHttpResponse
 * type.
 */
public class RequestUploadEventImage extends IHttpRequest {
	private int eventId = 0;

	public RequestUploadEventImage(final int eventId) {
		this.eventId = eventId;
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
	public HttpPost createRequest() {
		final String requestUrl = IHttpRequest.HOST
				+ "WarningService.svc/image?id=" + this.eventId;

		final HttpPost request = new HttpPost(requestUrl);

		this.addHeaders(request);

		return request;
	}

	@Override
	public void writeResponseToCache(final IHttpResponse response) {

	}

}
