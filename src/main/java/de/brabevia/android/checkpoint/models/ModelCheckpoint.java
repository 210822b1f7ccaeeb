/*
 * Represents a checkpoint with its job, sort position and optional tag-written and scan times,
 * built from server JSON or from ids. getContentValues writes it to database columns with missing
 * times as 0, toJson sends only the id, and equality keys on id plus sort.
 */
package de.brabevia.android.checkpoint.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.models.IModelJsonable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelCheckpoint implements IModelJsonable, Serializable, ICacheable {
	
	private static final long serialVersionUID = 5014056447670757215L;
	
	private int checkpointId;
	private String name;
	private String description;
	private int jobId;
	private Date tagWritten;
	private int sort;
	private String jobName;
	private int occ_id;
	private Date scanTime;

	/**
	 * getInt, getString and getLong throw JSONException when id, name, description, jobId,
	 * tagWritten or scanTimeMilis is missing; only job, sort and occ_id may be absent.
	 */
	public ModelCheckpoint(JSONObject jsonCheckpoint) throws JSONException {
		this.checkpointId = jsonCheckpoint.getInt("id");
		this.name = jsonCheckpoint.getString("name");
		this.description = jsonCheckpoint.getString("description");
		this.jobName = jsonCheckpoint.optString("job", "");
		this.jobId = jsonCheckpoint.getInt("jobId");

		// A timestamp of 0 means never written and becomes null; getContentValues turns null back
		// into 0.
		if (jsonCheckpoint.getLong("tagWritten") == 0) {
			this.tagWritten = null;
		} else {
			this.tagWritten = new Date(jsonCheckpoint.getLong("tagWritten"));
		}

		// A missing sort or occ_id leaves the int default 0.
		if (jsonCheckpoint.has("sort")) {
			this.sort = jsonCheckpoint.getInt("sort");
		}
		
		if (jsonCheckpoint.has("occ_id")) {
			this.occ_id = jsonCheckpoint.getInt("occ_id");
		}
		
		if (jsonCheckpoint.getLong("scanTimeMilis") == 0) {
			this.scanTime = null;
		} else {
			this.scanTime = new Date(jsonCheckpoint.getLong("scanTimeMilis"));
		}
	}
	
	public ModelCheckpoint(int checkpointId) {
		// Placeholder with sort -1; jobName and scanTime stay null, and tagWritten becomes Date(0)
		// rather than null as the JSON path would give.
		this(checkpointId, null, null, 0, 0, -1, 0);
	}

	public ModelCheckpoint(int id, String name, String description, int jobId, long lastWrittenTimestamp, int sort, int occ_id) {
		this.checkpointId = id;
		this.name = name;
		this.description = description;
		this.jobId = jobId;
		// A Date is stored even for 0, so tagWritten is never null here; Date(0).getTime() is 0,
		// so last_written is written as 0 just like a null date.
		this.tagWritten = new Date(lastWrittenTimestamp);
		this.sort = sort;
		this.occ_id = occ_id;
	}

	public int getCheckpointId() {
		return checkpointId;
	}
	
	public int getOccId() {
		return this.occ_id;
	}
		 
	public int getJobId() {
		return jobId;
	}
	
	public Date getTagWritten() {
		return tagWritten;
	}
	
	public int getSort() {
		return sort;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public Date getScanTime() {
		return this.scanTime;
	}
	
	public String getJobName() {
		return this.jobName;
	}
	

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("id", this.checkpointId);			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("checkpoint_id", checkpointId);
		values.put("checkpoint_name", name);
		values.put("checkpoint_description", description);
		values.put("job_id", jobId);
		// Null times are stored as 0, matching how the JSON constructor reads 0 as null.
		if (this.tagWritten == null) {
			values.put("last_written", 0L);
		} else {
			values.put("last_written", tagWritten.getTime());
		}
		values.put("chk_sort", sort);
		values.put("occ_id", occ_id);
		
		
		if (this.scanTime == null) {
			values.put("scan_time", 0);
		} else {
			values.put("scan_time", this.scanTime.getTime());	
		}
		
		return values;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if(!(obj instanceof ModelCheckpoint)) {
			return false;
		}
		ModelCheckpoint rhs = (ModelCheckpoint) obj;
		return rhs.checkpointId == this.checkpointId &&
			   rhs.sort == this.sort;
	}
	
	@Override
	public int hashCode() {
		// Uses only the id, which keeps equal objects (same id and sort) on one hash; id 5 gives
		// 185.
		return this.checkpointId * 37;
	}

}
