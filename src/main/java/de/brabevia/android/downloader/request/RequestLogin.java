/*
 * Sends a GET to the UserService login endpoint with the credentials in headers rather than in the
 * URL, and caches nothing.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseLogin;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestLogin extends IHttpRequest<ResponseLogin>
{

    private String username, password, prefcode;


    public RequestLogin(String username, String password, String prefcode)
    {
        this.username = username;
        this.password = password;
        this.prefcode = prefcode;
    }

    @Override
    public HttpRequestBase createRequest()
    {
        HttpGet get = new HttpGet(HOST + "UserService.svc/login");

        // Login headers are used here in place of the inherited addHeaders.
        addLoginHeaders(get);

        return get;
    }

    /**
     * The user name and code are logged, but the password only as a masked placeholder. The header
     * values come from Session's static username, prefcode and password, so Session must hold them
     * before createRequest runs.
     */
    private void addLoginHeaders(HttpRequestBase base)
    {
        ZLog.e("username: " + username);
        ZLog.e("pass: ***");
        ZLog.e("code: " + prefcode);

        base.addHeader(HEADER_LOGIN, Session.username);
        base.addHeader(HEADER_CODE, Session.prefcode);
        base.addHeader(HEADER_PASSWORD, Session.password);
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
    public void writeResponseToCache(ResponseLogin res)
    {


    }
}
