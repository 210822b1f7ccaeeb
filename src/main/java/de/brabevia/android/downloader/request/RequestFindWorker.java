/*
 * Looks up one worker by an identification string, either remotely through the WorkerService get
 * call or locally in the worker provider, and inserts a successful server answer into that
 * provider. Locally, an identification of the form stf: followed by digits selects the worker by
 * _id. Any other string is matched as a substring of the identification column.
 */
package de.brabevia.android.downloader.request;

import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseFindWorker;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Returns details of worker who has got given identification.
 */
public class RequestFindWorker extends IHttpRequest<ResponseFindWorker> {
    /**
     * Matches only the whole string, so "stf:17" yields group "17", while "stf:17a" or "xstf:17"
     * do not match.
     */
    private static final Pattern STAFF_ID_PATTERN = Pattern.compile("^stf:(\\d+)$");
    /**
     * Identification of requested worker
     */
    private String userIdentification;

    /**
     * Creates a request to get details of a user. First worker with this id is returned.
     * @param userIdentification Identification of user to check.
     */
    public RequestFindWorker(String userIdentification) {
        this.userIdentification = userIdentification;
    }

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("WorkerService.svc/get?identification=");

        try {
            // URL-encoded as UTF-8; an stf: prefix is sent as part of the value, with the colon
            // encoded as %3A.
            url.append(URLEncoder.encode(userIdentification, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        String[] selectionArgs;
        String selection;

        Matcher matcher = STAFF_ID_PATTERN.matcher(userIdentification);
        if(matcher.matches()) {
            selectionArgs = new String[] { matcher.group(1) };
            selection = "_id=?";
        } else {
             // Otherwise the identification is a substring match. Several workers can match; an
             // exact match is preferred, else the first row is returned.
             selectionArgs = new String[] { "%" + userIdentification + "%" };
             selection = "identification LIKE?";
        }
        Cursor worker = BrabeviaApplication.getContext().getContentResolver().query(ProviderWorker.CONTENT_URI,
                ProviderWorker.available,
                selection,
                selectionArgs,
                null);
        try {
            int indexId = worker.getColumnIndex("_id");
            int indexName = worker.getColumnIndex("name");
            int indexFirstname = worker
                    .getColumnIndex("first_name");
            int indexNumber = worker.getColumnIndex("number");
            int indexIdentification = worker.getColumnIndex("identification");
            int indexHasImage = worker.getColumnIndex("has_image");
            if(worker.moveToFirst()) {
                // The short-circuit compares before advancing, so the loop stops on the first row
                // whose identification equals the requested string exactly. For the query "B1"
                // with rows "AB12" and "B1", both match the LIKE and the loop stops on the second.
                while(!userIdentification.equals(worker.getString(indexIdentification))
                        && worker.moveToNext()) {
                    // Look for a row whose identification equals the requested one.
                }
                // For an stf: lookup such as "stf:5", the single _id row fails the comparison
                // unless its identification is literally "stf:5", so that row is reached through
                // this fallback to the first row.
                if(worker.isAfterLast()) {
                    worker.moveToFirst();
                }
                // has_image counts as true only when it equals 1.
                return new ResponseFindWorker(new ModelWorker(worker.getInt(indexId),
                        worker.getString(indexNumber),
                        worker.getString(indexName),
                        worker.getString(indexFirstname),
                        worker.getString(indexIdentification),
                        worker.getInt(indexHasImage) == 1));
            }
        } finally {
            worker.close();
        }
        // Reached when the cursor has no rows, so callers get null rather than an empty response.
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseFindWorker response) {
        // An unsuccessful response leaves the worker table untouched.
        if (!response.isSuccess()) {
            return;
        }

        BrabeviaApplication.getContext()
                .getContentResolver()
                .insert(ProviderWorker.CONTENT_URI,
                response.getWorker().getContentValues());
    }

    @Override
    public boolean writeToCache() {
        return false;
    }

}
