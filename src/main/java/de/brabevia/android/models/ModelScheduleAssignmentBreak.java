/*
 * Models one scheduled break, with a planned begin and end and the actual begin and end that were
 * recorded. It is built from JSON or from values, written to a local table through ContentValues,
 * and sent out through toJson. The JSON constructor reads the planned times, but toJson writes
 * only the ids and the actual times, so a JSON round trip drops the planned times. compareTo sorts
 * by planned begin and puts breaks without one last.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelScheduleAssignmentBreak implements ICacheable, IModelJsonable, Comparable<ModelScheduleAssignmentBreak> {

	/**
	 * Remote id, written under "remote_id" in ContentValues and under "id" in JSON.
	 */
	private int		id;
	private int		tmsId;
	private Date	begin;
	private Date	end;
	
	private Date	actualBegin;
	private Date	actualEnd;
	
	/**
	 * Zero when the JSON has no "localId", and -1 from the four-argument constructor;
	 * getContentValues writes "_id" only when this is positive, so both cases leave it out.
	 */
	private int		localId;
	
	
	/**
	 * "id" and "tms" are required, since getInt throws JSONException when they are missing; the
	 * four times are optional epoch milliseconds, e.g. "begin": 1000 becomes new Date(1000).
	 */
	public ModelScheduleAssignmentBreak(JSONObject jo) throws JSONException {
		
		this.id	= jo.getInt("id");
		this.tmsId	= jo.getInt("tms");
		
		if (jo.has("localId")) {
			this.localId = jo.getInt("localId");
		}
		if (jo.has("begin")) {
			this.begin = new Date(jo.getLong("begin"));
		}
		if (jo.has("end")) {
			this.end = new Date(jo.getLong("end"));
		}
		if (jo.has("actualBegin")) {
			this.actualBegin = new Date(jo.getLong("actualBegin"));
		}
		if (jo.has("actualEnd")) {
			this.actualEnd = new Date(jo.getLong("actualEnd"));
		}
	}
	
	/**
	 * Planned begin and end stay null on this path.
	 */
	public ModelScheduleAssignmentBreak(final int id, final int tmsId, final Date actualBegin, final Date actualEnd) {
		this(-1, id, tmsId, actualBegin, actualEnd);
	}
		
	public ModelScheduleAssignmentBreak(final int localId, final int id, final int tmsId,
										final Date actualBegin, final Date actualEnd) {
		this.localId		= localId;
		this.id				= id;
		this.tmsId			= tmsId;
		this.actualBegin	= actualBegin;
		this.actualEnd		= actualEnd;
	}
	

	public int getLocalId() {
		return localId;
	}

	public int getId() {
		return this.id;
	}


	public int getTmsId() {
		return this.tmsId;
	}

	public Date getBegin() {
		return this.begin;
	}

	public Date getEnd() {
		return end;
	}

	public Date getActualBegin() {
		return this.actualBegin;
	}

	public void setActualBegin(final Date begin) {
		this.actualBegin = begin;
	}

	public Date getActualEnd() {
		return this.actualEnd;
	}

	public void setActualEnd(final Date end) {
		this.actualEnd = end;
	}

	@Override
	public ContentValues getContentValues() {
		
		// Five is only the initial capacity; up to seven entries may be put.
		final ContentValues values = new ContentValues(5);
		
		values.put("remote_id", this.id);
		values.put("tms", this.tmsId);
		if (this.begin != null) {
			// The brackets quote the column names, because begin and end are SQL keywords.
			values.put("[begin]", this.begin.getTime());
		}
		if (this.end != null) {
			values.put("[end]", this.end.getTime());
		}
		if (this.actualBegin != null) {
			values.put("actualBegin", this.actualBegin.getTime());
		}
		if (this.actualEnd != null) {
			values.put("actualEnd", this.actualEnd.getTime());
		}
		if (localId > 0) {
			values.put("_id", localId);
		}
		
		return values;
	}

	@Override
	public JSONObject toJson() {
		final JSONObject jsonOut = new JSONObject();
		try {
			jsonOut.put("id", this.id);
			jsonOut.put("tms", this.tmsId);
			
			if (this.actualBegin != null) {
				jsonOut.put("actualBegin", this.actualBegin.getTime());
			}
			if (this.actualEnd != null) {
				jsonOut.put("actualEnd", this.actualEnd.getTime());
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonOut;
	}
	
	@Override
	public int compareTo(final ModelScheduleAssignmentBreak another) {
		// A null planned begin sorts after any non-null one, and two nulls compare equal.
		if (this.begin != null && another.begin == null) {
			return -1;
		}
		else if (this.begin == null && another.begin != null) {
			return 1;
		}
		else if (this.begin == null) {
			return 0;
		}
		
		// Compares the long millis directly instead of subtracting them, so no long difference is
		// cut down to an int; e.g. begins 5000 and 3000 give 1, so the 3000 break comes first.
		return this.begin.getTime() < another.begin.getTime() ? -1 : (this.begin.getTime() == another.begin.getTime() ? 0 : 1);
	}
}
