/*
 * Asks AssignmentService for the last and next assignment of a user identification through a GET,
 * optionally relative to the current assignment id; no cache is read or written.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseLastNextSchedule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestLastNextSchedule extends IHttpRequest<ResponseLastNextSchedule>
{

    private String userIdentification;
    /**
     * Nullable; null leaves the currentAssignmentId parameter out of the URL.
     */
    private Integer currentAssignmentId;

    public RequestLastNextSchedule(String userIdent, Integer currentAssignmentId)
    {
        userIdentification = userIdent;
        this.currentAssignmentId = currentAssignmentId;
    }

    @Override
    public HttpRequestBase createRequest()
    {
        String url = HOST + "AssignmentService.svc/getLastNextAssignment?identification=";
        try
        {
            // The value is form-encoded as UTF-8, so "a b&c" becomes "a+b%26c"; a null
            // identification throws here.
            url += URLEncoder.encode(userIdentification, "UTF-8");
            if (currentAssignmentId != null)
                url += "&currentAssignmentId=" + currentAssignmentId.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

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
    public void writeResponseToCache(ResponseLastNextSchedule res)
    {


    }
}
