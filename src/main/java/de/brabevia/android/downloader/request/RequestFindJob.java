/*
 * Searches jobs by a phrase, either remotely through the JobService search or locally in the job
 * provider; the remote call also sends the session's organisation and user ids and a type.
 * Locally, a numeric phrase matches the number column exactly, any other phrase matches names
 * containing it, and an empty phrase sets no condition. Jobs from a server response are bulk
 * inserted into the same provider that the local search reads.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseFindJobs;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.nfc.database.ProviderJob;
import de.brabevia.android.util.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Find jobs by name or number
 */
public class RequestFindJob extends IHttpRequest<ResponseFindJobs> {
    /**
     * Type to search
     */
    private String type;
    /**
     * Phrase to search
     */
    private String wordToSearch;

    /**
     * Creates a request to return a list of jobs matched with hints.
     * @param wordToSearch hints for jobs
     * @param type type to search
     */
    public RequestFindJob(String wordToSearch, String type) {
        this.wordToSearch = wordToSearch;
        this.type = type;
    }

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("JobService.svc/search?orgid=");
        url.append(Session.userorg);
        url.append("&query=");

        try {
            // If encoding fails, the query parameter stays empty and the request is still sent.
            url.append(URLEncoder.encode(wordToSearch, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        url.append("&stfid=");
        url.append(Session.userid);
        url.append("&type=");
        // The type goes in as given, without URL encoding, and the local search does not use it.
        url.append(type);

        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        // Define cursor
        String[] projection = new String[] { "_id",
                "name", "number" };

        StringBuilder selection = new StringBuilder();
        String[] selectionArgs;
        if (TextUtils.isEmpty(wordToSearch)) {
            selectionArgs = new String[0];
        } else {
            try {
                // Integer.valueOf decides the mode: "0042" becomes number=42, inlined into the
                // selection with no arguments, while "42a" throws and falls through to a name
                // search.
                int number = Integer.valueOf(wordToSearch);
                selection.append("number").append("=")
                        .append(number);
                selectionArgs = null;
            } catch (NumberFormatException e) {
                selection.append("name").append(" LIKE ?");
                // Wraps the phrase in % wildcards, so "pump" matches any name that contains it,
                // such as "Main pump".
                selectionArgs = new String[] { "%" + wordToSearch + "%" };
            }
        }

        // Query cursor
        Cursor jobs = BrabeviaApplication.getContext().getContentResolver()
                .query(ProviderJob.CONTENT_URI,
                        projection,
                        selection.toString(),
                        selectionArgs,
                        "name");

        // Rows arrive sorted by name, and the columns are read by name from the three-column
        // projection.
        List<ModelJob> list = new ArrayList<ModelJob>(jobs.getCount());

        int indexId = jobs.getColumnIndex("_id");
        int indexName = jobs.getColumnIndex("name");
        int indexNumber = jobs.getColumnIndex("number");
        while (jobs.moveToNext()) {
            list.add(new ModelJob(jobs.getInt(indexId), jobs
                    .getString(indexNumber), jobs.getString(indexName)));
        }
        jobs.close();
        return new ResponseFindJobs(list);
    }

    @Override
    public void writeResponseToCache(ResponseFindJobs response) {
        ContentValues[] contentValues = new ContentValues[response.getJobs()
                .size()];
        for (int i = 0; i < response.getJobs().size(); i++) {
            contentValues[i] = response.getJobs().get(i).getContentValues();
        }
        // Inserts without deleting first, so the provider decides how a job already in the table
        // is handled.
        BrabeviaApplication.getContext().getContentResolver()
                .bulkInsert(ProviderJob.CONTENT_URI, contentValues);
    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
