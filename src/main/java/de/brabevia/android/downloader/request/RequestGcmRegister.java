/*
 * Registers a device id for push events with the server. It sends a POST to the GcmService
 * register endpoint, with the new id and an optional previous id in the URL and the events' codes
 * as a JSON array body. No response is read from or written to the cache.
 */
package de.brabevia.android.downloader.request;

import android.text.TextUtils;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseGcmRegister;
import de.brabevia.android.gcm.GcmEvent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

public class RequestGcmRegister extends IHttpRequest<ResponseGcmRegister>
{

    private String newId, oldId;
    private GcmEvent[] events;

    public RequestGcmRegister(String newId, String oldId, GcmEvent[] events)
    {
        this.newId = newId;
        this.oldId = oldId;
        this.events = events;
    }

    @Override
    public HttpRequestBase createRequest()
    {
        String url = HOST + "GcmService.svc/register?id=" + this.newId;
        // The "&old=" parameter is always present; with a null or empty oldId it is sent with no
        // value.
        url += "&old=";
        if (!TextUtils.isEmpty(oldId)) url += oldId;


        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");

        JSONArray value = new JSONArray();

        // events must not be null; an empty array sends the body "[]", otherwise the codes appear
        // in array order.
        for (GcmEvent event : events)
        {
            value.put(event.getCode());
        }

        // If the entity can't be built, the stack trace is printed and the POST goes out with no
        // body.
        try
        {
            post.setEntity(new StringEntity(value.toString()));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // The inherited base-class headers are added after the body, just before the request is
        // returned.
        addHeaders(post);

        return post;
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
    public void writeResponseToCache(ResponseGcmRegister res)
    {


    }
}
