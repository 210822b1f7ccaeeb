/*
 * Builds a GET for the CheckpointService root under HOST, with addHeaders applied. No cache is
 * kept: reading the cache returns null, writing a response does nothing, and writeToCache answers
 * false.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseCheckpoints;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestCheckpoints extends IHttpRequest<ResponseCheckpoints> {
    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("CheckpointService.svc/");

        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseCheckpoints response) {
    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
