/*
 * Receives finished responses, split by whether they count as success; the error method may be
 * handed null.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.response.IHttpResponse;

public interface IDownloaderCallback<T extends IHttpResponse> {

    public void onDownloadSuccess(T response);

    public void onDownloadError(T response);
}
