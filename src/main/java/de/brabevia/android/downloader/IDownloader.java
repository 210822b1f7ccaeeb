/*
 * Base for downloaders: keeps the callback that results are reported to and declares download to
 * start a request and cancel to stop one.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;

public abstract class IDownloader<T extends IHttpResponse> {

    protected IDownloaderCallback<T> callback;

    protected IDownloader(IDownloaderCallback<T> callback) {
        this.callback = callback;
    }

    public abstract void download(IHttpRequest<T> request);

    public abstract void cancel();
}
