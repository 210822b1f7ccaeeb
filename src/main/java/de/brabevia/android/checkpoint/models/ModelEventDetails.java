/*
 * Reads the details of one event from a JSON object, tolerating missing fields, and exposes them
 * through getters. Text fields come back empty and numbers 0 when absent, and attachment ids are
 * gathered into a list.
 */
package de.brabevia.android.checkpoint.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelEventDetails {
	
	private int userId;
	
	private int eventType;
	private String userFirstName;
	private String userName;
	private String tourName;
	private String jobName;
	private String jopName;
	private String description;
	private String customer;
	private List<Integer> attachmentsId;
	

	public ModelEventDetails(JSONObject jsonDetails) {
		// optString returns an empty string for a missing key, so none of these text fields is
		// null.
		this.tourName = jsonDetails.optString("tourName");
		this.jobName = jsonDetails.optString("job");
		this.jopName = jsonDetails.optString("jop");
		this.description = jsonDetails.optString("description");
		this.customer = jsonDetails.optString("customer");
		this.userName = jsonDetails.optString("userName");
		this.userFirstName = jsonDetails.optString("userFirstName");
		// optInt gives 0 when userId or eventType is missing or not numeric.
		this.userId = jsonDetails.optInt("userId");
		this.eventType = jsonDetails.optInt("eventType");
		// optJSONArray returns null when attachments is missing or not an array; the list then
		// stays empty.
		JSONArray attachmentsJson = jsonDetails.optJSONArray("attachments");

		this.attachmentsId = new ArrayList<Integer>();
		if (attachmentsJson != null) {
			for (int i = 0; i < attachmentsJson.length(); i++) {
				// Entries that are not numbers are added as 0, so [3, "x"] yields [3, 0].
				this.attachmentsId.add(attachmentsJson.optInt(i));
			}
		}
	}
	
	public int getUserId() {
		return this.userId;
	}
	
	public String getTourName() {
		return this.tourName;
	}
	
	public String getJobName() {
		return this.jobName;
	}
	
	public String getJopName() {
		return this.jopName;
	}
	
	public String getUserName() {
		return this.userName;
	}
	
	public String getUserFirstName() {
		return this.userFirstName;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public int getEventType() {
		return this.eventType;
	}
	
	public String getCustomer() {
		return this.customer;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller affect this object.
	 */
	public List<Integer> getAttachments() {
		return this.attachmentsId;
	}
}
