/*
 * Runs one HTTP request in the background through an AsyncTask, turns a 200 response body into a
 * JSONObject and builds the response object through the response class's JSONObject constructor.
 * When no JSON is obtained, the request writes to and then reads from its cache instead. The
 * task's result comes back on the UI thread in onPostExecute, which calls the callback's success
 * or error method. download hands the request to the single task built in the constructor, and an
 * AsyncTask runs only once, so each instance serves one download.
 */
package de.brabevia.android.downloader;

import android.os.AsyncTask;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.zlog.ZLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloader<T extends IHttpResponse> extends IDownloader<T> {

    private HttpAsync<T> async;

    /**
     * Builds a client speaking HTTP/1.1 with UTF-8 content, a 10-second connect timeout and a
     * thread-safe connection manager serving http on port 80 and https on port 443; if any step
     * throws, a default client without these settings is returned.
     */
    public static HttpClient _getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, 10000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    protected HttpDownloader(IDownloaderCallback<T> callback, final Class<T> clazz) {
        super(callback);
        // Anonymous subclass so the UI-thread completion step can reach this downloader's
        // callback; with no callback the result is dropped.
        async = new HttpAsync<T>(clazz) {
            @Override
            protected void onPostExecute(T result) {
                if (HttpDownloader.this.callback != null) {
                    // Success needs a non-null result whose isSuccess is true; everything else,
                    // including a null result from a failed request with no usable cache or a
                    // failed reflective build, goes to onDownloadError.
                    if (result != null && result.isSuccess()) {
                        HttpDownloader.this.callback.onDownloadSuccess(result);
                    } else {
                        ZLog.e(result == null ? "onPostExecute / result: {null}" :
                                "onPostExecute / result: '" + result.toString() + "' / message: " + result.getError().getMessage());
                        HttpDownloader.this.callback.onDownloadError(result);
                    }
                }
            }
        };
    }

    @Override
    public void download(IHttpRequest<T> request) {
        async.execute(request);
    }

    @Override
    public void cancel() {
        // Passing true lets the running background thread be interrupted; after cancellation
        // AsyncTask skips onPostExecute, so the callback hears nothing.
        async.cancel(true);
    }

    private static class HttpAsync<T extends IHttpResponse> extends AsyncTask<IHttpRequest<T>, Void, T> {

        private Class<T> responseClass;

        public HttpAsync(Class<T> responseClass) {
            this.responseClass = responseClass;
        }

        @Override
        protected T doInBackground(IHttpRequest<T>... params) {
            JSONObject json = null;
            // Only a 10-second connect timeout is set here; no socket timeout is set for reading
            // the body.
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            httpClient.getConnectionManager().getSchemeRegistry().register(
                    new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443)
            );

            // Only the first request passed to execute is used.
            IHttpRequest<T> request = params[0];
            try {
                HttpResponse response = httpClient.execute(request.createRequest());
                StatusLine statusLine = response.getStatusLine();

                int statusCode = statusLine.getStatusCode();
                // Any status other than 200 counts as failure, including other 2xx codes.
                if (statusCode == 200) {
                    String data = EntityUtils.toString(response.getEntity());

                    ZLog.e(data);
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException ex) {
                        ZLog.e(ex.getMessage());
                    }

                } else {
                    // Closes the connection.
                    if (response.getEntity() != null) {
                        response.getEntity().getContent().close();
                    }
                    // The thrown IOException is caught just below, so a non-200 response ends with
                    // json still null and the cache path taken.
                    throw new IOException(request.getClass().getName() + " / " + statusLine.getReasonPhrase());
                }

            } catch (ClientProtocolException e) {
                ZLog.e(e.getMessage());

            } catch (IOException e) {
                ZLog.e(e.getMessage());
            } finally {
                // Each run builds its own client, so its connection manager is shut down whatever
                // the outcome.
                httpClient.getConnectionManager().shutdown();
            }

            T result = null;
            // json is null after a network error, a non-200 status or an unparsable body; the
            // request first writes its cache, then its cached response is returned.
            if (json == null) {
                request.writeToCache();
                result = (T) request.getResponseFromCache();
            } else {
                try {
                    // T must have a public constructor taking a JSONObject; any reflective failure
                    // is printed and leaves result null.
                    result = responseClass.getConstructor(JSONObject.class).newInstance(json);
                    if (result != null && result.isSuccess()) {
                        // Only successful responses are written to the cache.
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

            return result;
        }
    };
}
