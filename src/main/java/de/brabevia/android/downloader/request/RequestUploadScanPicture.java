/*
 * Sends one scan picture model as a JSON POST to the scan picture service's saveScan endpoint,
 * with no caching on either side.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseScanPicture;
import de.brabevia.android.models.ModelScanPicture;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestUploadScanPicture extends IHttpRequest<ResponseScanPicture> {

	/**
	 * Holds the model passed to the constructor; it is serialized only when createRequest runs.
	 */
	private ModelScanPicture _modelScanPicture;

	public RequestUploadScanPicture(final ModelScanPicture modelScanPicture) {
		this._modelScanPicture = modelScanPicture;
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
		final String requestUrl = IHttpRequest.HOST
				+ "ScanPictureService.svc/saveScan";

		final HttpPost request = new HttpPost(requestUrl);

		request.setHeader("Content-Type", "application/json");
		try {
			// The single-argument StringEntity encodes the body with the library's default
			// charset, not with an explicit UTF-8 setting.
			request.setEntity(new StringEntity(this._modelScanPicture.toJson()
					.toString()));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The shared headers are added after the entity, so the request already carries its body
		// and content type at that point.
		this.addHeaders(request);

		return request;
	}

	@Override
	public void writeResponseToCache(final ResponseScanPicture response) {

	}

}
