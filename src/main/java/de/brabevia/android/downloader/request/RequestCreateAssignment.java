/*
 * Sends a POST to the AssignmentService carrying one identification string, then stores the
 * returned assignment, its worker and its job in their content providers. There is no cached
 * answer for this request, since getResponseFromCache returns null.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseCreateAssignment;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderJop;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Creates assignment with the given identification.
 */
public class RequestCreateAssignment extends IHttpRequest<ResponseCreateAssignment> {
    private String identification;

    /**
     * Creates assignment by identification.
     * @param identification Identification to start assignment with.
     */
    public RequestCreateAssignment(String identification) {
        this.identification = identification;
    }

    @Override
    public HttpRequestBase createRequest() {
        try {
            StringBuilder url = new StringBuilder(HOST);
            url.append("AssignmentService.svc/?identification=");
            // URL-encoded as UTF-8, so a value such as "A B&C" is sent as A+B%26C.
            url.append(URLEncoder.encode(identification, "UTF-8"));

            HttpPost result = new HttpPost(url.toString());
            addHeaders(result);
            return result;
        } catch (UnsupportedEncodingException e) {
        }
        // Reached only if UTF-8 encoding throws, which the Java platform rules out because every
        // implementation must support UTF-8; callers would then get null instead of a request.
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseCreateAssignment response) {
        ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
        // The worker and job rows go in before the assignment row from the same response.
        resolver.insert(ProviderWorker.CONTENT_URI,
                response.getAssignment().getWorker().getContentValues());
        resolver.insert(ProviderJop.CONTENT_URI,
                response.getAssignment().getJop().getContentValues());
        resolver.insert(ProviderAssignment.CONTENT_URI,
                response.getAssignment().getContentValues());
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        return null;
    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
