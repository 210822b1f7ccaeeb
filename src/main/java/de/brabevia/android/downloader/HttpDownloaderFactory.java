/*
 * Supplies the two downloader variants for a response type: HttpDownloader runs requests on an
 * AsyncTask, HttpSyncDownloader blocks the caller and retries.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.response.IHttpResponse;

public class HttpDownloaderFactory<T extends IHttpResponse> implements IDownloaderFactory<T> {
    @Override
    public IDownloader<T> getAsyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
        return new HttpDownloader<T>(callback, responseClass);
    }

    @Override
    public IDownloader<T> getSyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
        return new HttpSyncDownloader<T>(callback, responseClass);
    }
}
