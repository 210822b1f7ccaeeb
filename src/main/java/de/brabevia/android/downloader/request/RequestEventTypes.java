/*
 * Fetches the list of event types from the WarningService in the device language and replaces the
 * local event type table with it. There is no cached read, since getResponseFromCache returns
 * null.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentValues;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.checkpoint.database.ProviderEventType;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseEventTypes;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestEventTypes extends IHttpRequest<ResponseEventTypes> {

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("WarningService.svc/getEventTypes?lang=");
        // Sends the language code of the default locale, for example de for a German locale.
        url.append(Locale.getDefault().getLanguage());

        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseEventTypes response) {

        // Delete old data
        BrabeviaApplication.getContext()
                .getContentResolver()
                .delete(ProviderEventType.CONTENT_URI, null, null);

        // The delete runs before this check, so an empty response leaves the table empty rather
        // than keeping the old types.
        if (response.getTypes().size() == 0) {
            return;
        }

        // Insert new data
        ContentValues[] eventTypes = new ContentValues[response.getTypes()
                                .size()];
        // Maps each type, in response order, to one row of the bulk insert.
        for (int i = 0; i < eventTypes.length; i++) {
            eventTypes[i] = response.getTypes().get(i).getContentValues();
        }
        BrabeviaApplication.getContext()
                .getContentResolver()
                .bulkInsert(ProviderEventType.CONTENT_URI, eventTypes);

    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
