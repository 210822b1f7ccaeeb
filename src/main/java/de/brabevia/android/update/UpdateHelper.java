/*
 * Checks the server for a newer app version and downloads its APK. checkUpdates sends an
 * asynchronous request through the application's downloader factory and, if the response says an
 * update is needed, opens UpdateNotificationActivity with that response. downloadNewApk is the
 * blocking step used by UpdateDownloaderActivity: it streams the HTTP body into a fixed file under
 * the app's external files directory and returns a FileProvider content URI for it.
 */
package de.brabevia.android.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestUpdateInfo;
import de.brabevia.android.downloader.response.ResponseUpdateInfo;
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHelper
{
	/**
	 * checkUpdates casts this context's application context to BrabeviaApplication to reach the
	 * downloader factory.
	 */
	private Context context;

	public UpdateHelper(Context context)
	{
		this.context = context;
	}

	public void checkUpdates()
	{
		IDownloaderCallback<ResponseUpdateInfo> callback = new IDownloaderCallback<ResponseUpdateInfo>()
		{

			@Override
			public void onDownloadSuccess(ResponseUpdateInfo response)
			{
				ZLog.e("onSuccess");
				if (response.needUpdate()) {
					try {
						// Failures to start the activity are caught and printed so the callback
						// does not throw.
						Intent intent = new Intent(context, UpdateNotificationActivity.class);
						intent.putExtra(UpdateNotificationActivity.INTENT_VERSION, response);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onDownloadError(ResponseUpdateInfo response)
			{
				ZLog.e("onError");
			}
		};
		((BrabeviaApplication)context.getApplicationContext()).getDownloaderFactory().getAsyncDownloader(
				callback, ResponseUpdateInfo.class).download(new RequestUpdateInfo());
	}

	public Uri downloadNewApk(String sourceUrl) throws Exception
	{
		// Every download uses the same path, so a leftover APK is removed before writing.
		File file = getDownloadFile(context);
		if(file.exists()) {
			file.delete();
		}

		URL url = new URL(sourceUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			// Any status but 200, redirects included, throws before the file is opened.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException(String.format("Received %d from server", statusCode));
			}

			try (InputStream inputStream = urlConnection.getInputStream();
					OutputStream outputStream = openDownloadFile(context, file)) {
				byte[] buffer = new byte[4096];
				int bytesRead;
				// The loop stops at -1 or 0 from read; the try-with-resources closes both streams
				// before disconnect.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}
		} finally {
			urlConnection.disconnect();
		}

		// The authority must match a FileProvider the app declares with a path covering this
		// directory, or getUriForFile throws.
		return getDownloadUri(context, file);
	}

	private OutputStream openDownloadFile(Context context, File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	private File getDownloadFile(Context context)
	{
		// getExternalFilesDir(null) is the app's own external directory; mkdirs does nothing if
		// the folder exists.
		File outputPath = new File(context.getExternalFilesDir(null), ".brabevia-update");
		outputPath.mkdirs();
		return new File(outputPath, "update.apk");
	}

	private Uri getDownloadUri(Context context, File file) {
		return FileProvider.getUriForFile(context, "de.brabevia.android.fileprovider", file);
	}

}
