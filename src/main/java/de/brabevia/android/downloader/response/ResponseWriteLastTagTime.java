/*
 * Wraps a reply without reading any payload, leaving only what IHttpResponse itself provides.
 */
package de.brabevia.android.downloader.response;

import org.json.JSONObject;

public class ResponseWriteLastTagTime extends IHttpResponse {
    public ResponseWriteLastTagTime(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {

    }
}
