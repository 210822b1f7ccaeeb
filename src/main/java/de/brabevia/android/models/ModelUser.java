/*
 * Extends the worker with account data: organization, database name, start date, user type, a
 * profile picture flag and a kiosk PIN. These are parsed from JSON with defaults for missing keys.
 * The user type decides how names are displayed: job accounts show only the name, and users show
 * first name and name. toString writes the keys that the worker and user JSON constructors read,
 * so its output can be parsed back into a ModelUser.
 */
package de.brabevia.android.models;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelUser extends ModelWorker {

	/**
	 * Used when the JSON has no "kioskPin".
	 */
	private static final String DEFAULT_KIOSK_PIN	= "0000";

	private String		organizationName;
	private String		databaseName;
	private Date		startDate;
	private USER_TYPE	type;
	private boolean		hasProfilePicture;
	private String		kioskPin;
	
	public ModelUser(final JSONObject jsonDataObject) {
		super(jsonDataObject);

		try {
			// The null fallback leaves the field null when the key is absent, instead of an empty
			// string.
			this.organizationName		= jsonDataObject.optString("org_name", null);
			this.databaseName			= jsonDataObject.optString("db_name", null);
			// Left null when the key is missing or its value is 0, whether it is written as 0 or
			// 0.0.
			if (jsonDataObject.has("start_date") && jsonDataObject.getDouble("start_date") != 0D) {
				this.startDate = new Date(jsonDataObject.getLong("start_date"));
			}
			// A missing "user_type" defaults to USER (code 1); an unknown code such as 7 makes
			// fromCode return null.
			this.type					= USER_TYPE.fromCode(jsonDataObject.optInt("user_type", USER_TYPE.USER.code));
			// Read from its own key and returned by hasPicture, so the worker's "hasPicture" value
			// does not decide the result for users.
			this.hasProfilePicture		= jsonDataObject.optBoolean("hasProfilePicture", false);
			this.kioskPin				= jsonDataObject.optString("kioskPin", DEFAULT_KIOSK_PIN);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes an empty number and identification and no picture to the worker; the database name
	 * and kiosk PIN stay null, and hasProfilePicture stays false.
	 */
	public ModelUser(final int id, final USER_TYPE type, final String name, final String firstName, final String organizationName, final Date startDate) {
		
		super(id, "", name, firstName, "", false);
		
		this.organizationName	= organizationName;
		this.startDate			= startDate;
		this.type				= type;
	}

	@Override
	public boolean hasPicture() {
		return this.hasProfilePicture;
	}

	public String getOrganizationName() {
		return this.organizationName;
	}
	
	public String getDatabaseName() {
		return this.databaseName;
	}
	
	public Date getStartDate() {
		return this.startDate;
	}
	
	public USER_TYPE getType() {
		return this.type;
	}
	
	public String getKioskPin() {
		return this.kioskPin;
	}
	
	@Override
	public String getFullName() {
		// A null type, from an unknown code, falls back to the worker's first-name-then-name
		// format.
		if (this.getType() == null) {
			return super.getFullName();
		}
		switch (this.getType()) {
			case MULTIJOB:
			case JOB:
				return this.getName();

			case USER:
			default:
				return super.getFullName();
		}
	}
	
	@Override
	public String getRevertedFullName() {
		switch (this.getType()) {
			case MULTIJOB:
			case JOB:
				return this.getName();

			case USER:
			default:
				return super.getRevertedFullName();
		}
	}
	
	@Override
	public String toString() {
		
		// start_date is written only when set, so a user without one reads back with a null start
		// date; org_name and db_name likewise come back null when left out.
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", 				this.getId());
			jsonObject.put("name", 			this.getName());
			jsonObject.put("firstName", 		this.getFirstName());
			jsonObject.put("number", 			this.getNumber());
			jsonObject.put("Identification", 	this.getIdentification());
			jsonObject.put("hasProfilePicture", this.hasPicture());
			jsonObject.put("user_type",			this.type.getCode());
			jsonObject.put("kioskPin",			this.kioskPin);
			if (this.organizationName != null) {
				jsonObject.put("org_name", this.organizationName);
			}
			if (this.databaseName != null) {
				jsonObject.put("db_name",	this.databaseName);
			}
			if (this.startDate != null) {
				jsonObject.put("start_date", this.startDate.getTime());
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}

	public enum USER_TYPE {
		USER(1), 
		JOB(2), 
		MULTIJOB(3);

		int code;

		USER_TYPE(final int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		/**
		 * Scans the three constants in order and returns null when no code matches.
		 */
		public static USER_TYPE fromCode(final int code) {

			for (USER_TYPE type : USER_TYPE.values()) {
				if (type.code == code) {
					return type;
				}
			}

			return null;
		}
	}
}
