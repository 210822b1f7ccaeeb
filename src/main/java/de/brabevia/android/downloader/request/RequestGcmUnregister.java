/*
 * Unregisters a push id through a GET to the GcmService unregister endpoint. The caller is
 * identified by user id, app code and password headers rather than the inherited header set.
 * Nothing is cached.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseGcmUnregister;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestGcmUnregister extends IHttpRequest<ResponseGcmUnregister>
{

    private String gcmId, pwd, appCode;
    private int userId;

    public RequestGcmUnregister(String gcmId, int userId, String pwd, String appCode)
    {
        this.gcmId = gcmId;
        this.userId = userId;
        this.pwd = pwd;
        this.appCode = appCode;
    }

    @Override
    protected void addHeaders(HttpRequestBase request)
    {
        request.addHeader(HEADER_ID, String.valueOf(userId));
        request.addHeader(HEADER_CODE, appCode);
        request.addHeader(HEADER_PASSWORD, pwd);
    }

    @Override
    public HttpRequestBase createRequest()
    {
        // gcmId is appended as given, with no URL encoding.
        String url = HOST + "GcmService.svc/unregister?id=" + this.gcmId;

        HttpGet get = new HttpGet(url);

        addHeaders(get);

        return get;
    }


    @Override
    public IHttpResponse getResponseFromCache()
    {
        return null;
    }

    @Override
    public boolean writeToCache()
    {
        return false;
    }

    @Override
    public void writeResponseToCache(ResponseGcmUnregister res)
    {


    }
}
