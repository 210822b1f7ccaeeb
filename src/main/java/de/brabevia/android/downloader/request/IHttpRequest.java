/*
 * Base for web-service calls, parameterised by the response type. It keeps the process-wide API
 * host, which requests and ImagePathFactory read when building URLs, and adds the session's
 * credential headers. It also declares four hooks: createRequest builds the HTTP request,
 * writeToCache may store the request locally and returns whether it did, getResponseFromCache
 * builds an answer from local data, and writeResponseToCache stores a server response.
 */
package de.brabevia.android.downloader.request;

import android.preference.PreferenceManager;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class IHttpRequest<T extends IHttpResponse> {
	protected static String HEADER_ID = "X-User-Id";
	protected static String HEADER_CODE = "X-User-Code";
	protected static String HEADER_PASSWORD = "X-User-Pass";
	protected static String HEADER_LOGIN = "X-User-Login";
	protected static String HEADER_ISMULTIJOB = "Is-Multi-Job";
	protected static String HEADER_TERMINAL = "terminalName";

	/**
	 * isSelfHostedWebServiceUrl compares against this exact string, so any other value, even one
	 * differing only in a trailing slash, counts as self-hosted.
	 */
	private static final String HOST_DEFAULT = "https://api.example:8042/";

	public static String HOST = HOST_DEFAULT;

	public static boolean isSelfHostedWebServiceUrl(final String url) {
		return !url.equals(HOST_DEFAULT);
	}

	public static boolean isSelfHostedWebServiceUrl() {
		return isSelfHostedWebServiceUrl(IHttpRequest.HOST);
	}

	public static void setSelfHostedWebServiceUrl(final String url) {
		ZLog.w("IHttpRequest|setSelfHostedWebServiceUrl: " + url);
		IHttpRequest.HOST = url;
	}

	public static void resetToDefaultUrl() {
		IHttpRequest.HOST = HOST_DEFAULT;
	}

	/**
	 * add headers to your concrete HttpRequestBase
	 */
	protected void addHeaders(final HttpRequestBase request) {
		Session.isLoggedIn();
		request.addHeader(HEADER_ID, String.valueOf(Session.userid));
		request.addHeader(HEADER_CODE, Session.prefcode);
		request.addHeader(HEADER_PASSWORD, Session.password);
		request.addHeader(HEADER_LOGIN, Session.username);
		// Session.modelUser must be set; its type is sent as the enum constant name.
		request.addHeader(HEADER_ISMULTIJOB, Session.modelUser.getType().name());

		// terminal name falls back to "n/a" when missing, empty or too long
		String tn = PreferenceManager.getDefaultSharedPreferences(
				BrabeviaApplication.getContext()).getString(
				"de.brabevia.prefs.TerminalName", null);
		// E.g. a 51-character name is replaced by "n/a", while a name of exactly 50 characters is
		// sent as is.
		if (null == tn || tn.isEmpty() || tn.length() > 50) {
			tn = "n/a";
		}
		request.setHeader(HEADER_TERMINAL, tn);
	}

	public abstract IHttpResponse getResponseFromCache();

	public abstract void writeResponseToCache(T httpResponse);

	public abstract boolean writeToCache();

	public abstract HttpRequestBase createRequest();
}
