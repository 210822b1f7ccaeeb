/*
 * Fetches the application settings from the warning service and keeps them in a
 * BrabeviaSettingsDatabase supplied by the caller, which serves both the cached read and the
 * write.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.ResponseSettings;
import de.brabevia.android.settings.BrabeviaSettingsDatabase;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestSettings extends IHttpRequest<ResponseSettings> {

	private BrabeviaSettingsDatabase database;

	public RequestSettings(BrabeviaSettingsDatabase database) {
		this.database = database;
	}
	
	@Override
	public HttpRequestBase createRequest() {
		String url = String.format(HOST + "WarningService.svc/getBrabeviaSettings?");
		
		HttpGet get = new HttpGet(url);
		addHeaders(get);
		
		return get;
	}

	@Override
	public ResponseSettings getResponseFromCache() {
		return new ResponseSettings(this.database.getSettings());
	}

	@Override
	public void writeResponseToCache(ResponseSettings response) {
		// Unsuccessful responses return early, so the stored settings are left as they were.
		if(!response.isSuccess())
			return;

		this.database.updateSetting(response.getSettings());
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
