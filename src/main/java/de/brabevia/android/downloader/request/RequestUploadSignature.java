/*
 * Prepares a bodiless POST to the receipt service's signature endpoint, with the constructor's id
 * in the query string; for id 5 the URL ends in "signature?id=5".
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;

import org.apache.http.client.methods.HttpPost;

public class RequestUploadSignature extends IHttpRequest {
	/**
	 * Defaults to 0, but the only constructor always overwrites it.
	 */
	private int id = 0;

	public RequestUploadSignature(final int id) {
		this.id = id;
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
				+ "ReceiptService.svc/signature?id=" + this.id;

		final HttpPost request = new HttpPost(requestUrl);

		this.addHeaders(request);

		return request;
	}

	@Override
	public void writeResponseToCache(final IHttpResponse response) {
	}
}
