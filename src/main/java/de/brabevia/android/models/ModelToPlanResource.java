/*
 * Describes a planned move of a resource from one user to another, tied to a job or a storage,
 * over a time range and with a count. The resource is named either by its id or by its NFC number.
 * The two short constructors fill in defaults and delegate to the full one. The record is written
 * to a local table through ContentValues and to JSON under a different set of key names.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelToPlanResource implements ICacheable, IModelJsonable {

	private int		resourceId;
	private String	resourceNfc;
	private int		jobId;
	private int		storage;
	private int		fromUser;
	private int		toUser;
	private int		count;
	private Date	beginDate;
	private Date	endDate;

	/**
	 * Identifies the resource by id, with an empty NFC string and jobId 0.
	 */
	public ModelToPlanResource(final int resourceId, final int from, final int to, final int orderCount, final Date beginDate, final Date endDate, final int storage) {
		this(resourceId, "", from, to, orderCount, beginDate, endDate, 0, storage);
	}
	
	/**
	 * Identifies the resource by NFC with a fixed count of 1; resourceId and storage become 0, and
	 * the end date is the epoch, new Date(0).
	 */
	public ModelToPlanResource(final String nfc, final int from, final int to, final Date beginDate, final int jobId) {
		this(0, nfc, from, to, 1, beginDate, new Date(0), jobId, 0);
	}
	
	public ModelToPlanResource(final int resourceId, final String resourceNfc, final int from, final int to, final int orderCount, final Date beginDate, final Date endDate, final int jobId, final int storage) {
		this.resourceId		= resourceId;
		this.resourceNfc	= resourceNfc;
		this.fromUser		= from;
		this.toUser			= to;
		this.count			= orderCount;
		this.beginDate		= beginDate;
		this.endDate		= endDate;
		this.jobId			= jobId;
		this.storage		= storage;
	}

	/**
	 * Lets the id be filled in later, for example in place of the 0 set by the NFC constructor.
	 */
	public void setResourceId(final int resourceId) {
		this.resourceId = resourceId;
	}

	public Date getBeginDate() {
		return beginDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public int getResourceId() {
		return resourceId;
	}
	
	public String getResourceNfc(){
		return resourceNfc;
	}
	
	public int getJobId() {
		return jobId;
	}
	
	public int getFromUser() {
		return fromUser;
	}

	public int getToUser() {
		return toUser;
	}
	
	public int getCount() {
		return count;
	}

	public int getStorage() {
		return storage;
	}

	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		
		values.put("res_id", resourceId);
		values.put("res_nfc", resourceNfc);
		values.put("from_user", fromUser);
		values.put("to_user", toUser);
		values.put("job_id", jobId);
		// A null date is stored as 0, the same value that new Date(0) gives, so the table cannot
		// tell the two apart.
		values.put("date_begin", beginDate == null ? 0 : beginDate.getTime());
		values.put("date_end", endDate == null ? 0 : endDate.getTime());
		values.put("storage", storage);
		values.put("count", count);
		
		return values;
	}

	@Override
	public JSONObject toJson() {
		final JSONObject modelJson = new JSONObject();
		try {
			// The JSON keys differ from the column names, e.g. resId versus res_id, fromId versus
			// from_user and nfcnum versus res_nfc.
			modelJson.put("resId", resourceId);
			modelJson.put("jobId", jobId);
			modelJson.put("fromId", fromUser);
			modelJson.put("toId", toUser);
			modelJson.put("nfcnum", resourceNfc);
			modelJson.put("storage", storage);
			modelJson.put("count", count);
			modelJson.put("beginTime", beginDate.getTime());
			modelJson.put("endTime", endDate.getTime());

		} 
		catch (JSONException e) {
		}
		// If a put fails, the exception is ignored and only the keys set before it are returned.
		return modelJson;
	}
}
