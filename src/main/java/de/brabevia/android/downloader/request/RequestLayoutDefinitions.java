/*
 * Fetches the layout definitions of one job from WarningService and mirrors them in
 * CustomLayoutDatabase. The same jobId is the key for the URL, the cache read and the cache write,
 * so the three always refer to the same job.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.custom_layout.helper.CustomLayoutDatabase;
import de.brabevia.android.downloader.response.ResponseLayoutDefinitions;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestLayoutDefinitions extends IHttpRequest<ResponseLayoutDefinitions>
{

    private int jobId;
    private CustomLayoutDatabase database;

    public RequestLayoutDefinitions(CustomLayoutDatabase database, int jobId)
    {
        this.jobId = jobId;
        this.database = database;
    }

    @Override
    public HttpRequestBase createRequest()
    {
        // Same lang rule as RequestLayout: a locale for France gives "lang=fr", and one without a
        // country gives an empty value.
        String url = String.format(HOST + "WarningService.svc/layouts?job=%d&lang=%s",
                jobId, Locale.getDefault().getCountry().toLowerCase());

        HttpGet get = new HttpGet(url);

        addHeaders(get);

        return get;
    }


    @Override
    public ResponseLayoutDefinitions getResponseFromCache()
    {
        return new ResponseLayoutDefinitions(database.getLayoutDefinitions(jobId));
    }

    @Override
    public boolean writeToCache()
    {
        return false;
    }

    @Override
    public void writeResponseToCache(ResponseLayoutDefinitions res)
    {
        // Only successful responses are written, stored under this request's jobId.
        if (res.isSuccess())
        {
            database.updateLayoutDefinitions(jobId, res.getLayouts());
        }
    }
}
