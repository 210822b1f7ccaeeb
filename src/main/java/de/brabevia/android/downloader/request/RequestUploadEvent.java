/*
 * Uploads one extended event as a UTF-8 JSON POST to the warning service's event endpoint. The
 * event passed to the constructor is serialized only when createRequest runs, and the response is
 * not stored.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseUploadEvent;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestUploadEvent extends IHttpRequest<ResponseUploadEvent> {
	private ModelExtendedEvent event;

	public RequestUploadEvent(final ModelExtendedEvent event) {
		this.event = event;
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
		final String requestUrl = IHttpRequest.HOST + "WarningService.svc/event";

		final HttpPost request = new HttpPost(requestUrl);
		request.setHeader("Content-Type", "application/json");
		try {
			// The explicit "UTF-8" charset puts any non-ASCII characters of the event into the
			// body as UTF-8 rather than the library's default charset.
			request.setEntity(new StringEntity(this.event.toJson().toString(),
					"UTF-8"));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The shared headers are added after Content-Type and the body have already been set on
		// the request.
		this.addHeaders(request);
		return request;
	}

	@Override
	public void writeResponseToCache(final ResponseUploadEvent response) {
	}
}
