/*
 * Asks the user service about updates with a GET whose version query parameter carries the
 * app_version string resource. Nothing is cached in either direction, and the response hook does
 * nothing.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseUpdateInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestUpdateInfo extends IHttpRequest<ResponseUpdateInfo> {

	private static final String LOG = "RequestUpdateInfo";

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
		String requestUrl = IHttpRequest.HOST + "UserService.svc/update?"
				+ "version=";
		// The version comes from a string resource, so it needs the application context to be
		// available when createRequest runs.
		String versionName = BrabeviaApplication.getContext().getString(
				R.string.app_version);
		try {
			// Encoding the version as UTF-8 keeps spaces and symbols valid in the query; for
			// example "1.2 beta" becomes "1.2+beta".
			requestUrl = requestUrl + URLEncoder.encode(versionName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpGet request = new HttpGet(requestUrl);
		this.addHeaders(request);
		return request;
	}

	@Override
	public void writeResponseToCache(ResponseUpdateInfo response) {
	}
}
