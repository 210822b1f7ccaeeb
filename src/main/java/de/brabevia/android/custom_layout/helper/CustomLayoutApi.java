/*
 * Starts asynchronous downloads of a job's layout definitions or of a single layout, using a
 * downloader obtained from the injected factory. Each request object is built with the shared
 * CustomLayoutDatabase and the requested id. Results reach the caller only through the callback,
 * typed by the response class passed to the factory.
 */
package de.brabevia.android.custom_layout.helper;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.request.RequestLayout;
import de.brabevia.android.downloader.request.RequestLayoutDefinitions;
import de.brabevia.android.downloader.response.ResponseLayout;
import de.brabevia.android.downloader.response.ResponseLayoutDefinitions;

public class CustomLayoutApi {
	
	private IDownloaderFactory downloaderFactory;
	private CustomLayoutDatabase database;

	public CustomLayoutApi(IDownloaderFactory downloaderFactory, CustomLayoutDatabase database) {
		this.downloaderFactory = downloaderFactory;
		this.database = database;
	}

	/**
	 * Returns at once; success or error arrives later through the callback.
	 */
	public void downloadLayoutDefinitions(int jobId, IDownloaderCallback<ResponseLayoutDefinitions> callback) {
		downloaderFactory
				.getAsyncDownloader(callback, ResponseLayoutDefinitions.class)
				.download(new RequestLayoutDefinitions(database, jobId));
	}

	/**
	 * Same flow as downloadLayoutDefinitions, for one layout keyed by its layout id.
	 */
	public void downloadLayout(int layoutId, IDownloaderCallback<ResponseLayout> callback) {
		downloaderFactory
				.getAsyncDownloader(callback, ResponseLayout.class)
				.download(new RequestLayout(database, layoutId));
	}
}
