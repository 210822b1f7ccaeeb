/*
 * Performs an HTTP request on the caller's thread with at most three attempts, turning a 200 body
 * into a JSONObject and building the response through the response class's JSONObject constructor,
 * with the request's cache used when no JSON is obtained. A ClientProtocolException or
 * IOException, which includes any non-200 status, fails the attempt and triggers a one-second
 * pause before the next one. After the loop the callback is called directly, on the same thread,
 * with the last result.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.util.StringHelper;
import de.brabevia.zlog.ZLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSyncDownloader<T extends IHttpResponse> extends IDownloader<T> {

    private Class<T> responseClass;
    /**
     * Caps total attempts: retryCount rises after each failure and the loop stops once it reaches
     * 3, so three failures in a row end the download.
     */
    private static final int MAX_RETRIES = 3;

    protected HttpSyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
        super(callback);
        this.responseClass = responseClass;
    }

    @Override
    public void download(IHttpRequest<T> request) {
        T result = null;

        boolean retry = true;
        int retryCount = 0;

        while(retry && retryCount < MAX_RETRIES) {
            // A fresh request object is created for every attempt, so nothing from a failed
            // attempt is reused.
            HttpUriRequest httpRequest = request.createRequest();

            JSONObject json = null;
            HttpClient httpClient = null;
            // Only the two catch blocks set retry again, so a 200 with an unparsable body is not
            // retried and goes to the cache path instead.
            retry = false;
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Unlike the async downloader, both the connect and the read timeout are 10
                // seconds.
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

                httpClient = new DefaultHttpClient(httpParameters);
                ZLog.d("Request: " + httpRequest.getMethod() + " " + httpRequest.getURI());

                HttpResponse response = httpClient.execute(httpRequest);
                StatusLine statusLine = response.getStatusLine();

                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    String data = EntityUtils.toString(response.getEntity());
                    // Complete a response whose closing brace is missing
                    if (!data.endsWith("}")) {
                        // For example a body of {"a":1 becomes {"a":1}; a body already ending in }
                        // is left as is.
                        data += "}";
                    }
                    ZLog.e(data);
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException ex) {
                        ZLog.e(ex.getMessage());
                    }

                } else {
                    if (response.getEntity() != null) {
                        ZLog.d(StringHelper.convertInputStreamToString(response.getEntity().getContent()));
                    }
                    // The error body is only logged; the exception lands in the IOException
                    // handler below, so a non-200 status is retried.
                    throw new IOException(statusLine.getReasonPhrase());
                }

                if (json == null) {
                    request.writeToCache();
                    result = (T) request.getResponseFromCache();
                } else {
                    try {
                        result = responseClass.getConstructor(JSONObject.class).newInstance(json);
                        if (result != null && result.isSuccess()) {
                            request.writeResponseToCache(result);
                        }

                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }

            } catch (ClientProtocolException e) {
                ZLog.e("ClientProtocolException: " + e.getMessage());
                retry = true;

            } catch (IOException e) {
                ZLog.e("IOException: " + e.getMessage());

                // Probes a public site to record in the log whether the device has connectivity at
                // all; the answer doesn't change the retry decision.
                boolean bingReachable = isBingReachable();
                ZLog.e("Request " + httpRequest.getMethod() + " " + httpRequest.getURI() + " failed. Bing.de reachable: " + bingReachable);
                retry = true;

            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            if(retry) {
                retryCount++;
                ZLog.e("Retry " + retryCount + " of " + MAX_RETRIES);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop still goes on to the next attempt.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // result is still null when every attempt failed, so onDownloadError may receive null.
        if (callback != null) {
            if (result != null && result.isSuccess()) {
                callback.onDownloadSuccess(result);
            } else {
                // Log the stack trace to debug from where this was called
                ZLog.e("Response success == false! Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()));
                callback.onDownloadError(result);
            }
        }
    }

    /**
     * Opens a connection with a one-second connect timeout and reports true only for status 200;
     * any IOException gives false, and the connection is always disconnected.
     */
    private boolean isBingReachable() {
        boolean exists;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://bing.de");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1000);
            urlc.connect();
            exists = (urlc.getResponseCode() == 200);
        } catch (IOException e1) {
            exists = false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return exists;
    }

    /**
     * No-op: download blocks the calling thread and this method has no way to stop it.
     */
    @Override
    public void cancel() {

    }
}
