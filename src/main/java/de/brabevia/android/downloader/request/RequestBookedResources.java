/*
 * Loads the bookings of one user, either by a GET to the ResourceService or by rebuilding them
 * from the local content providers, and writes a server response back into those providers. The
 * cache path first reads the user's planned rows, keyed by resource id. It then replays the
 * to-plan rows over them, adding to, lowering or removing counts per resource. Both passes resolve
 * resource models through one SparseArray, where id 0 stands for the unknown resource. The result
 * list is returned in reverse insertion order.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseBookedResources;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.database.ProviderPlanedResource;
import de.brabevia.android.nfc.database.ProviderResource;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestBookedResources extends IHttpRequest<ResponseBookedResources> {
    /**
     * User id to refer on
     */
    private int userId;

    /**
     * Requests the list of resources booked by the given user id.
     * @param userId user id whose bookings are requested
     */
    public RequestBookedResources(int userId) {
        this.userId = userId;
    }

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("ResourceService.svc/booked?userId=");
        url.append(userId);

        HttpGet result = new HttpGet(url.toString());
        addHeaders(result);
        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        // Holds one entry per key. A later row with the same resource id replaces the earlier
        // value, but the LinkedHashMap keeps the slot of the first insertion, and that slot
        // decides the final order.
        Map<Integer, ModelPlanedResource> list = new LinkedHashMap<Integer, ModelPlanedResource>();
        // Per-call memo of resource models by id, so a resource that was found once is not queried
        // again.
        SparseArray<ModelResource> resources = new SparseArray<ModelResource>();

        ContentResolver cr = BrabeviaApplication
                .getContext().getContentResolver();
        Cursor bookings = cr.query(ProviderPlanedResource.CONTENT_URI,
                ProviderPlanedResource.available,
                "to_user=?",
                new String[] { String.valueOf(userId) },
                "date_begin ASC");

        int idResource;
        ModelResource tmpResource;
        while (bookings.moveToNext()) {
            // These column positions depend on the order of ProviderPlanedResource.available; the
            // second pass reads its columns by name instead.
            idResource = bookings.getInt(1);
            tmpResource = resources.get(idResource);
            if(tmpResource == null) {
                tmpResource = getResourceFromDb(cr, idResource);
                resources.put(idResource, tmpResource);
            }

            if(tmpResource == null) {
                ZLog.e(idResource + " resource null");
            }
            list.put(idResource,
                    new ModelPlanedResource(new Date(bookings.getLong(2)),
                            new Date(bookings.getLong(3)),
                            bookings.getInt(4),
                            bookings.getInt(6),
                            bookings.getInt(7),
                            bookings.getInt(8),
                            null,
                            tmpResource));
        }
        bookings.close();

        // Add unknown resource
        resources.append(0,ModelResource.getUnknown());

        bookings = cr.query(ProviderToPlanResource.CONTENT_URI,
                ProviderToPlanResource.available,
                "to_user=?",
                new String[] { String.valueOf(userId) },
                "_id ASC");
        int inFromUser = bookings.getColumnIndex("from_user");
        int inToUser = bookings.getColumnIndex("to_user");
        int inStorage = bookings.getColumnIndex("storage");
        int inCount = bookings.getColumnIndex("count");
        int inBegin = bookings.getColumnIndex("date_begin");
        int inEnd = bookings.getColumnIndex("date_end");
        while (bookings.moveToNext()) {
            // NULL CHECK
            if(bookings.isNull(1)) {
                idResource = 0;
            } else {
                idResource = bookings.getInt(1);
            }

            tmpResource = resources.get(idResource);
            if(tmpResource == null) {
                tmpResource = getResourceFromDb(cr, idResource);
                resources.put(idResource, tmpResource);
            }

            ModelPlanedResource newEntry = new ModelPlanedResource(
                    new Date(bookings.getLong(inBegin)),
                    new Date(bookings.getLong(inEnd)),
                    bookings.getInt(inFromUser),
                    bookings.getInt(inToUser),
                    bookings.getInt(inCount),
                    bookings.getInt(inStorage),
                    null,
                    tmpResource);

            // Check for existing booking
            ModelPlanedResource oldEntry = list.get(idResource);
            // Worked example for an existing entry with count 5: a new row with no end date and
            // count 2 replaces it with count 7 at the end of the order. A row with an end date and
            // count 2 leaves it at 3, and one with count 5 removes it.
            if(oldEntry != null) {
                // No end date: merge counts into the new entry
                if(newEntry.getEndDate().getTime() == 0) {
                    // Removing first sends the merged entry to the end of the insertion order,
                    // which puts it at the front after the final reverse.
                    list.remove(idResource);
                    newEntry.setCount(newEntry.getCount() + oldEntry.getCount());
                    // Unknown-resource entries are re-keyed to minus the current map size, or
                    // lower while that key is taken, so several of them can coexist. For example,
                    // with 3 entries the key becomes -3, so list.get(0) never finds them again.
                    if(idResource == 0) {
                        // Collision example: with 2 entries keyed 7 and -2, the key starts at -2,
                        // finds it taken and becomes -3.
                        idResource -= list.size();
                        while(list.containsKey(idResource)) {
                            idResource--;
                        }
                    }
                    list.put(idResource, newEntry);
                } else {
                    // Counts cancel out
                    if(oldEntry.getCount() - newEntry.getCount() == 0) {
                        // A row with an end date is never stored itself; it only lowers or clears
                        // the existing entry. Only an exact zero clears it, so a larger new count
                        // leaves a negative count in the entry.
                        list.remove(idResource);
                    } else {
                        // Decrement
                        oldEntry.setCount(oldEntry.getCount() - newEntry.getCount());
                    }
                }
            } else {
                // An id with no earlier entry is added as it is, even when the row has an end
                // date; unknown-resource rows get a fresh negative key as in the merge branch.
                if(idResource == 0) {
                    idResource -= list.size();
                    while(list.containsKey(idResource)) {
                        idResource--;
                    }
                }
                list.put(idResource, newEntry);
            }
        }

        ArrayList<ModelPlanedResource> resourceList = new ArrayList<ModelPlanedResource>(list.values());
        // Reversing puts the most recently inserted entries first. Planned entries, inserted in
        // ascending date_begin order, come out from latest to earliest, behind any entries the
        // to-plan pass added or moved to the end.
        Collections.reverse(resourceList);

        ResponseBookedResources result = new ResponseBookedResources(resourceList);
        bookings.close();

        return result;
    }

    /**
     * Returns a resource model for given identification or null if nothing was found.
     * @param resolver Content resolver to use
     * @param identification Identification or 0 for unknown resource
     * @return null or resource model
     */
    private ModelResource getResourceFromDb(ContentResolver resolver, int identification) {
        // Ids below 1, including the unknown resource 0, return null without touching the
        // provider.
        if(identification < 1) {
            return null;
        }
        Cursor resouceCursor = resolver.query(Uri.withAppendedPath(ProviderResource.CONTENT_URI, String.valueOf(identification)),
                ProviderResource.available,
                null, null, null);
        try {
            if(resouceCursor.moveToNext()) {
                // The id is taken from the argument, not from the row. The other fields are read
                // by position in ProviderResource.available, and column 4 becomes a boolean by
                // comparison with 0.
                return new ModelResource(identification,
                        resouceCursor.getInt(2),
                        resouceCursor.getString(1),
                        resouceCursor.getString(3),
                        resouceCursor.getInt(4) != 0,
                        resouceCursor.getInt(5));
            }
        } finally {
            resouceCursor.close();
        }
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseBookedResources response) {
        // Index i of both arrays holds a booking and its resource, so every entry in the response
        // must carry a non-null resource.
        ContentValues[] listData = new ContentValues[response.getResources().size()];
        ContentValues[] resourceData = new ContentValues[response.getResources().size()];

        for (int i = 0; i < response.getResources().size(); i++) {
            listData[i] = response.getResources().get(i).getContentValues();
            resourceData[i] = response.getResources().get(i).getResource().getContentValues();
        }

        // Insert
        ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
        // Deleting the user's rows first makes this user's planned table match the response
        // exactly; resources are bulk inserted without a prior delete.
        resolver.delete(ProviderPlanedResource.CONTENT_URI,
                "to_user=?",
                new String[] { String.valueOf(userId) });

        resolver.bulkInsert(ProviderPlanedResource.CONTENT_URI, listData);
        resolver.bulkInsert(ProviderResource.CONTENT_URI, resourceData);
    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
