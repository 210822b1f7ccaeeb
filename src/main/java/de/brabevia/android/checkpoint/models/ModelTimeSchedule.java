/*
 * Holds one time schedule entry: begin and end dates, job, jop and customer ids with their display
 * names, identified by tmsId. It is built from an id alone or from server JSON, edited through
 * setters, and sent back as JSON carrying ids only.
 */
package de.brabevia.android.checkpoint.models;

import de.brabevia.android.models.IModelJsonable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelTimeSchedule implements IModelJsonable {

	private int jobId;
	private Date dateBegin;
	private Date dateEnd;
	private int jopId;
	/**
	 * tmsId has no setter, so it is fixed by whichever constructor ran.
	 */
	private int tmsId;
	private int customerId;
	
	private String customerName;
	private String jopName;
	private String jobName;

	/**
	 * Create plain time schedule without job details.
	 * 
	 * @param tmsId
	 */
	public ModelTimeSchedule(int tmsId) {
		// Every other field keeps its default: ids 0, dates and names null.
		this.tmsId = tmsId;
	}
	
	public ModelTimeSchedule(JSONObject jsonTimeSchedule) throws JSONException {
		// beginTime, endTime, jobId, jopId, customerId and id are required, so a missing one
		// throws JSONException; times are epoch milliseconds for Date.
		this.dateBegin = new Date(jsonTimeSchedule.getLong("beginTime"));
		this.dateEnd = new Date(jsonTimeSchedule.getLong("endTime"));
		this.jobId = jsonTimeSchedule.getInt("jobId");
		this.jopId = jsonTimeSchedule.getInt("jopId");
		this.customerId = jsonTimeSchedule.getInt("customerId");
		this.tmsId = jsonTimeSchedule.getInt("id");

		// Names are optional and become empty strings when missing.
		this.customerName = jsonTimeSchedule.optString("customerName");
		this.jobName = jsonTimeSchedule.optString("jobName");
		this.jopName = jsonTimeSchedule.optString("jopName");
	}
	
	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setJopName(String jopName) {
		this.jopName = jopName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJopName() {
		return jopName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public Date getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(Date dateBegin) {
		this.dateBegin = dateBegin;
	}

	public Date getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Date dateEnd) {
		this.dateEnd = dateEnd;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getJopId() {
		return jopId;
	}

	public void setJopId(int jopId) {
		this.jopId = jopId;
	}

	public int getTmsId() {
		return tmsId;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("jobId", this.jobId);
			json.put("jopId", this.jopId);
			json.put("id", this.tmsId);
			json.put("customerId", this.customerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
