/*
 * Requests assignments from AssignmentService with an increment parameter; nothing is served from
 * the cache. The cache write stores the response's jops, workers and assignments in their content
 * providers through bulk inserts, in that order, and then passes the deleted assignment ids to
 * deleteAssignments.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderJop;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestNewAssignments extends IHttpRequest<ResponseAssignments> {

    /**
     * Sent unchanged as the increment query parameter.
     */
    private int increment;

    public RequestNewAssignments(int increment) {
        this.increment = increment;
    }

    @Override
    public HttpRequestBase createRequest()
    {
        String url = HOST + "AssignmentService.svc/get?increment=" + increment ;
        HttpGet get = new HttpGet(url);

        addHeaders(get);

        return get;
    }


    @Override
    public IHttpResponse getResponseFromCache() {
        return null;
    }

    @Override
    public boolean writeToCache() {
        return false;
    }

    @Override
    public void writeResponseToCache(ResponseAssignments res)
    {
        // Each list the response returns must not be null, because every helper calls size() on
        // it.
        insertJops(res.getJops());
        insertWorkers(res.getWorkers());
        insertAssignments(res.getAssignments());
        deleteAssignments(res.getDeletedAssignments());
    }


    /**
     * Converts each model to ContentValues in list order and inserts them all in one bulkInsert
     * call; an empty list yields a zero-length array.
     */
    private void insertJops(List<ModelJop> jops)
    {
        int count = jops.size();
        ContentValues[] values = new ContentValues[count];
        for(int i = 0; i < count; i ++)
            values[i] = jops.get(i).getContentValues();

        Context context = BrabeviaApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.bulkInsert(ProviderJop.CONTENT_URI, values);
    }

    /**
     * Same pattern as insertJops, into ProviderWorker's table.
     */
    private void insertWorkers(List<ModelWorker> workers)
    {
        int count = workers.size();
        ContentValues[] values = new ContentValues[count];
        for(int i = 0; i < count; i ++)
            values[i] = workers.get(i).getContentValues();

        Context context = BrabeviaApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.bulkInsert(ProviderWorker.CONTENT_URI, values);
    }

    /**
     * Same pattern again, into ProviderAssignment's table.
     */
    private void insertAssignments(List<ModelScheduleAssignment> assignments)
    {
        int count = assignments.size();
        ContentValues[] values = new ContentValues[count];
        for(int i = 0; i < count; i ++)
            values[i] = assignments.get(i).getContentValues();

        Context context = BrabeviaApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.bulkInsert(ProviderAssignment.CONTENT_URI, values);
    }

    private void deleteAssignments(List<Integer> ids)
    {
    }

}
