/*
 * Universal Image Loader downloader that sends the same session credential headers as
 * IHttpRequest.addHeaders on every image connection. The values are read from Session each time a
 * connection is created, so a new login applies to the next download.
 */
package de.brabevia.android.downloader.image;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import de.brabevia.android.util.Session;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HeaderImageDownloader extends BaseImageDownloader {
	public HeaderImageDownloader(final Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(final String url, final Object extra
			)
			throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);

		// add the header to your request
		connection.addRequestProperty("X-User-Id", String.valueOf(Session.userid));
		connection.addRequestProperty("X-User-Code", Session.prefcode);
		connection.addRequestProperty("X-User-Pass", Session.password);
		connection.addRequestProperty("X-User-Login", Session.username);
		return connection;
	}
}
