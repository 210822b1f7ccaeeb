/*
 * Creates asynchronous or blocking downloaders for one response type, each given a callback and
 * the class responses are built from.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.response.IHttpResponse;

public interface IDownloaderFactory<T extends IHttpResponse> {

    public IDownloader<T> getAsyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass);

    public IDownloader<T> getSyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass);
}
