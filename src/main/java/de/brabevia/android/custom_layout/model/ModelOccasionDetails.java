/*
 * Reads occasion details from a JSON object leniently: each opt lookup returns a default instead
 * of throwing, so a missing key leaves an empty string or 0. Some keys differ from the field names
 * they fill, such as "job" for jobName and "jop" for jopName.
 */
package de.brabevia.android.custom_layout.model;

import java.util.Date;

import org.json.JSONObject;

public class ModelOccasionDetails {
	private int userId;
	private int occId;
	private int occAtt;
	private String tourName;
	private String jobName;
	private String jopName;
	private String userName;
	private String userFirstName;
	private String description;
	private Date scanTime;
	private int eventType;
	private String customer;
	private String checkpointName;

	/**
	 * optString returns "" and optInt returns 0 for a missing key, so none of the String getters
	 * return null for absent keys and all int ids default to 0.
	 */
	public ModelOccasionDetails(JSONObject object) {
		tourName = object.optString("tourName");
		jobName = object.optString("job");
		jopName = object.optString("jop");
		description = object.optString("description");
		customer = object.optString("customer");
		userName = object.optString("userName");
		userFirstName = object.optString("userFirstName");
		userId = object.optInt("userId");
		eventType = object.optInt("eventType");
		// A missing "scanTimeMilis" gives optLong 0, so scanTime becomes the epoch instead of
		// null.
		scanTime = new Date(object.optLong("scanTimeMilis"));
		checkpointName = object.optString("checkpointName");
		occId = object.optInt("occId");
		this.occAtt = object.optInt("occAtt");
	}

	public int getUserId() {
		return userId;
	}

	public int getOccId() {
		return occId;
	}

	public int getOccAtt() {
		return occAtt;
	}

	public String getTourName() {
		return tourName;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJopName() {
		return jopName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserFirstName() {
		return userFirstName;
	}

	public String getDescription() {
		return description;
	}

	public Date getScanTime() {
		return scanTime;
	}

	public int getEventType() {
		return eventType;
	}

	public String getCustomer() {
		return customer;
	}

	public String getCheckpointName() {
		return checkpointName;
	}
}
