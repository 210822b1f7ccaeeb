package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseEventDetails;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Fetches the details of one occasion by id. No cache read or write takes place.
 */
public class RequestEventDetails extends IHttpRequest<ResponseEventDetails> {
    /**
     * Id of the occasion that should be returned
     */
    private int occasionsId;

    /**
     * Requests the details of the given occasion id
     * @param occasionsId Id of the occasion that details should returned
     */
    public RequestEventDetails(int occasionsId) {
        this.occasionsId = occasionsId;
    }

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        // The id is appended as a plain decimal integer.
        url.append("WarningService.svc/details?id=");
        url.append(occasionsId);
        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseEventDetails response) {
    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
