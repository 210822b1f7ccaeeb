/*
 * Describes a planned count of a resource passed from one user to another over a time span, with a
 * storage value, and rebuilds the current state for a resource and worker from two local content
 * providers. The static lookup takes a base row from the planned-resource table, then replays
 * to-plan rows in begin-date order onto it, adding or subtracting their counts. Instances are
 * written back as database rows through getContentValues.
 */
package de.brabevia.android.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.nfc.database.ProviderPlanedResource;
import de.brabevia.android.nfc.database.ProviderToPlanResource;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelPlanedResource implements ICacheable {

    private static final String LOG = ModelPlanedResource.class.getSimpleName();
    private ModelResource resource;
    private ModelJob job;
    private Date beginDate;
    private Date endDate;
    private int fromUser;
    private int toUser;
    private int count;
    private int storage;

    /**
     * Any missing key among beginTime, endTime, count, fromId, toId and storage throws
     * JSONException.
     */
    public ModelPlanedResource(JSONObject json, ModelJob job, ModelResource resource) throws JSONException {
        this.resource = resource;
        this.job = job;
        // Times are read as doubles and truncated to long milliseconds, so a value sent as 1.5E12
        // becomes 1500000000000.
        this.beginDate = new Date((long) json.getDouble("beginTime"));
        this.endDate = new Date((long) json.getDouble("endTime"));
        this.count = json.getInt("count");
        this.fromUser = json.getInt("fromId");
        this.toUser = json.getInt("toId");
        this.storage = json.getInt("storage");
    }

    public ModelPlanedResource(Date beginDate, Date endDate, int fromUser, int toUser, int count, int storage, ModelJob job, ModelResource resource) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.count = count;
        this.job = job;
        this.resource = resource;
        this.storage = storage;
    }

    /**
     * Shallow copy: the Dates, job and resource are shared with ref, so mutating one of those
     * Dates affects both objects.
     */
    public ModelPlanedResource(ModelPlanedResource ref) {
        this.beginDate = ref.beginDate;
        this.endDate = ref.endDate;
        this.storage = ref.storage;
        this.count = ref.count;
        this.resource = ref.resource;
        this.job = ref.job;
        this.fromUser = ref.fromUser;
        this.toUser = ref.toUser;
    }

    public int getFromUser() {
        return fromUser;
    }

    public int getToUser() {
        return toUser;
    }

    public ModelResource getResource() {
        return resource;
    }

    public ModelJob getJob() {
        return job;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * Used while replaying to-plan rows, where an open-ended row moves the begin date.
     */
    private void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {

        this.endDate = endDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
    	this.count = count;
    }

    public int getStorage() {
        return storage;
    }

	@Override
	public ContentValues getContentValues() {
		// A null job is stored as job_id 0; resource must be set, and its specific id (resspcId)
		// becomes res_id.
		ContentValues val = new ContentValues(9);
		val.put("date_begin", beginDate.getTime());
		val.put("date_end", endDate.getTime());
		val.put("from_user", fromUser);
		val.put("job_id", job != null ? job.getId() : 0);
		val.put("res_id", resource.getResspcId());
		val.put("to_user", toUser);
		val.put("count", count);
		val.put("storage", storage);
		return val;
	}

    /**
     * Returns null when neither table has a row for this resource and worker. The result's job is
     * always null; its resource is whatever getResourceFromDb finds, possibly null.
     */
    public static ModelPlanedResource getCurrentPlanedResourceFromDb(
            int currentResId, int currentWorkerId, ContentResolver cr) {
        ModelPlanedResource ret = null;
        ModelResource res = ModelResource.getResourceFromDb(cr, currentResId);

        // Base state: only the first matching planned row is used, and with no sort order given,
        // which row comes first is up to the provider.
        final Cursor prof = cr.query(
                ProviderPlanedResource.CONTENT_URI,
                ProviderPlanedResource.available,
                "res_id=? AND to_user=?",
                new String[]{
                        String.valueOf(currentResId),
                        String.valueOf(currentWorkerId)
                },
                null);
        final int fromUserCi = prof.getColumnIndex("from_user");
        final int toUserCi = prof.getColumnIndex("to_user");
        final int storageCi = prof.getColumnIndex("storage");
        final int countCi = prof.getColumnIndex("count");
        final int dateBeginCi = prof.getColumnIndex("date_begin");
        final int dateEndCi = prof.getColumnIndex("date_end");

        if(prof.moveToFirst()){
            ret = new ModelPlanedResource(
                    new Date(prof.getLong(dateBeginCi)),
                    new Date(prof.getLong(dateEndCi)),
                    prof.getInt(fromUserCi),
                    prof.getInt(toUserCi),
                    prof.getInt(countCi),
                    prof.getInt(storageCi),
                    null,
                    res
            );
        }

        prof.close();

        // Rows are applied oldest begin date first, so the begin date left at the end comes from
        // the latest open-ended row.
        final Cursor toPlan = cr.query(ProviderToPlanResource.CONTENT_URI,
                ProviderToPlanResource.available,
                "res_id=? AND to_user=?",
                new String[]{
                        String.valueOf(currentResId),
                        String.valueOf(currentWorkerId)
                },
                "date_begin ASC");
        final int tofromUserCi = toPlan.getColumnIndex("from_user");
        final int totoUserCi = toPlan.getColumnIndex("to_user");
        final int tostorageCi = toPlan.getColumnIndex("storage");
        final int tocountCi = toPlan.getColumnIndex("count");
        final int todateBeginCi = toPlan.getColumnIndex("date_begin");
        final int todateEndCi = toPlan.getColumnIndex("date_end");

        while(toPlan.moveToNext()){
            // With no planned row, the first to-plan row becomes the base as is, whatever its end
            // date.
            if(ret==null){
                ret = new ModelPlanedResource(
                        new Date(toPlan.getLong(todateBeginCi)),
                        new Date(toPlan.getLong(todateEndCi)),
                        toPlan.getInt(tofromUserCi),
                        toPlan.getInt(totoUserCi),
                        toPlan.getInt(tocountCi),
                        toPlan.getInt(tostorageCi),
                        null,
                        res

                );
            }
            else{
                // A row with an end date takes its count away; a row without one (end 0) adds its
                // count and moves the begin date to its own. Example: base count 10, then an open
                // row of 3 gives 13, then a closed row of 5 gives 8.
                if(toPlan.getLong(todateEndCi) != 0){
                        ret.setCount(ret.getCount() - toPlan.getInt(tocountCi)); //decrement
                }
                else{
                    ret.setCount(ret.getCount() + toPlan.getInt(tocountCi)); //increment
                    ret.setBeginDate(new Date(toPlan.getLong(todateBeginCi)));
                }
            }
        }
        toPlan.close();
        return ret;
    }
}
