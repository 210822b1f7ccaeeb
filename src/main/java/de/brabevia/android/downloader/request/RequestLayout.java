/*
 * Fetches one custom layout by id from WarningService in the device's country language and mirrors
 * it in CustomLayoutDatabase. The cache read wraps the stored layout in a ResponseLayout, and the
 * cache write stores only successful responses.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.custom_layout.helper.CustomLayoutDatabase;
import de.brabevia.android.downloader.response.ResponseLayout;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestLayout extends IHttpRequest<ResponseLayout>
{

    private int layoutId;
    private CustomLayoutDatabase database;

    public RequestLayout(CustomLayoutDatabase database, int layoutId)
    {
        this.layoutId = layoutId;
        this.database = database;
    }

    @Override
    public HttpRequestBase createRequest()
    {
        // lang is the default locale's country code in lower case, e.g. "de" for Germany; a locale
        // with no country gives an empty lang value.
        String url = String.format(HOST + "WarningService.svc/layout?id=%d&lang=%s",
                layoutId, Locale.getDefault().getCountry().toLowerCase());

        HttpGet get = new HttpGet(url);

        addHeaders(get);

        return get;
    }


    @Override
    public ResponseLayout getResponseFromCache()
    {
        return new ResponseLayout(database.getLayout(layoutId));
    }

    @Override
    public boolean writeToCache()
    {
        return false;
    }

    @Override
    public void writeResponseToCache(ResponseLayout res)
    {
        // A failed response leaves the stored layout as it was.
        if (res.isSuccess())
        {
            database.updateLayout(res.getLayout());
        }
    }
}
