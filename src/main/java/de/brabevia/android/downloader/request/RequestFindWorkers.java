/*
 * Searches workers by a phrase, either remotely through the WorkerService search with the
 * session's organisation id or locally in the worker provider, and bulk inserts the workers of a
 * server response into that provider. Locally, a phrase that parses as an int matches the number
 * column exactly, any other phrase matches names containing it, and an empty phrase sets no
 * condition. Local results are sorted by name, ignoring case.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseFindWorkers;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Returns a list of workers that matched with give name or number of user.
 */
public class RequestFindWorkers extends IHttpRequest<ResponseFindWorkers> {
    /**
     * Hint to look workers on
     */
    private String wordToSearch;

    /**
     * Returns a list of workers who has been hinted by given text
     * @param wordToSearch Phrase to check user by
     */
    public RequestFindWorkers(String wordToSearch) {
        this.wordToSearch = wordToSearch;
    }

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("WorkerService.svc/search?orgid=");
        url.append(Session.userorg);
        url.append("&query=");

        try {
            // An encoding failure leaves the query parameter empty, and the request is still sent.
            url.append(URLEncoder.encode(wordToSearch, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs;
        if (TextUtils.isEmpty(wordToSearch)) {
            selectionArgs = new String[0];
        } else {
            try {
                // "123" becomes the selection number=123 with null arguments, and "-7" also parses
                // to number=-7, while "abc" throws and becomes a LIKE search for %abc%.
                int number = Integer.valueOf(wordToSearch);
                selection.append("number").append("=")
                        .append(number);
                selectionArgs = null;
            } catch (NumberFormatException e) {
                selection.append("name").append(
                        " LIKE ?");
                // % and _ typed in the phrase still act as LIKE wildcards inside the bound
                // argument.
                selectionArgs = new String[] { "%" + wordToSearch + "%" };
            }
        }
        Cursor workers = BrabeviaApplication
                .getContext()
                .getContentResolver()
                .query(ProviderWorker.CONTENT_URI,
                        ProviderWorker.available,
                        selection.toString(),
                        selectionArgs,
                        "name COLLATE NOCASE");

        List<ModelWorker> result = new ArrayList<>();

        // Column indexes are looked up by name once, before the loop, and reused for each row.
        int inId = workers.getColumnIndex("_id");
        int inName = workers.getColumnIndex("name");
        int inFirstName = workers
                .getColumnIndex("first_name");
        int inNumber = workers.getColumnIndex("number");
        int inIdentification = workers.getColumnIndex("identification");
        int inHasImage = workers.getColumnIndex("has_image");
        while (workers.moveToNext()) {
            // Logs each matching name at error level on every local search.
            ZLog.e(workers.getString(inName));
            // has_image maps to true only when it equals 1.
            result.add(new ModelWorker(workers.getInt(inId),
                    workers.getString(inNumber),
                    workers.getString(inName),
                    workers.getString(inFirstName),
                    workers.getString(inIdentification),
                    workers.getInt(inHasImage) == 1));
        }
        workers.close();
        return new ResponseFindWorkers(result);
    }

    @Override
    public void writeResponseToCache(ResponseFindWorkers workers) {
        // Builds one ContentValues per worker in response order. Nothing is deleted first, so the
        // provider decides how an existing worker row is handled.
        ContentValues[] contentValues = new ContentValues[workers.getWorkers()
                .size()];
        for (int i = 0; i < workers.getWorkers().size(); i++) {
            contentValues[i] = workers.getWorkers().get(i).getContentValues();
        }
        BrabeviaApplication
                .getContext()
                .getContentResolver()
                .bulkInsert(ProviderWorker.CONTENT_URI, contentValues);
    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
