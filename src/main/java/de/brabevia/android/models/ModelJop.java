/*
 * Holds a jop's id, name, icode and a job name, read from JSON or given directly, and converts it
 * to a database row.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelJop implements ICacheable {

    private int jopId;
    private String name;
    private String iCode;
    private String jobName;

    public ModelJop(int jopId, String name, String iCode, String jobName) {
        this.jopId = jopId;
        this.name = name;
        this.iCode = iCode;
        this.jobName = jobName;
    }

    /**
     * Unlike ModelJob, a missing "id", "name" or "icode" throws; only "jobName" is optional and
     * defaults to "".
     */
    public ModelJop(JSONObject json) throws JSONException {
        this.jopId = json.getInt("id");
        this.name = json.getString("name");
        this.iCode = json.getString("icode");
        this.jobName = json.optString("jobName", "");
    }

    public int getId() {
        return jopId;
    }

    public String getName() {
        return name;
    }

	@Override
	public ContentValues getContentValues() {
		ContentValues val = new ContentValues(2);
		val.put("_id", jopId);
		val.put("icode", iCode);
		val.put("jop_name", name);
		val.put("job_name", jobName);

		return val;
	}


}
