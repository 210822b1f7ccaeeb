/*
 * Models a staff member with an id, a number, names, an identification and a picture flag. It is
 * built from values or JSON, can be serialized and searched, and goes into ContentValues with its
 * id as "_id". The JSON constructor always replaces an empty first name with "n/a" and logs an
 * error. The value constructor does the same only when the number, name or first name is non-null.
 * The full-name helpers join first name and name with one space, in either order.
 */
package de.brabevia.android.models;

import android.content.ContentValues;
import android.text.TextUtils;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.search.SearchableItem;
import de.brabevia.zlog.ZLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelWorker implements SearchableItem, Serializable, ICacheable {

	/**
	 * A fixed id keeps serialized objects readable across builds as long as the fields are
	 * compatible.
	 */
	private static final long	serialVersionUID	= 1793267901180758103L;
	private static final String	NOT_AVAILABLE	= "n/a";
	
	private int					id;

	private String				number;
	private String				name;
	private String				firstName;
	private String				identification;
	private boolean				hasPicture;
	
	public ModelWorker(final int id, final String number, final String name, final String firstName, final String identification, final boolean hasPicture) {

		this.id					= id;
		this.number				= number;
		this.name				= name;
		this.identification		= identification;
		this.hasPicture			= hasPicture;
		
		// E.g. (5, null, null, null, …) keeps firstName null without logging, while (5, "12", "Y",
		// "") sets it to "n/a" and logs.
		if (hasStaffData(number, name, firstName)) {
			this.firstName = requireFirstName(firstName, id);
		} else {
			this.firstName = firstName;
		}
	}
	
	public ModelWorker(JSONObject jsonData) {
		try {
			// The id is taken from "id", or else from "userId"; if neither exists, getInt throws
			// and the catch below leaves id at 0.
			if (jsonData.has("id")) {
				this.id = jsonData.getInt("id");
			}
			else {
				this.id = jsonData.getInt("userId");
			}
			
			this.name			= jsonData.getString("name");
			// On the JSON path the "n/a" replacement always applies, whatever other fields are
			// present.
			this.firstName		= requireFirstName(jsonData.optString("firstName", null), this.id);
			this.number			= jsonData.getString("number");
			// optString without a fallback gives an empty string, not null, when the key is
			// missing.
			this.identification	= jsonData.optString("Identification");
			this.hasPicture		= jsonData.optBoolean("hasPicture", false);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getNumber() {
		return this.number;
	}

	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getIdentification() {
		return this.identification;
	}
	
	public boolean hasPicture() {
		return this.hasPicture;
	}

	@Override
	public String toString() {
		
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", 				this.id);
			jsonObject.put("name", 			this.name);
			jsonObject.put("firstName", 		this.firstName);
			jsonObject.put("number", 			this.number);
			jsonObject.put("Identification", 	this.identification);
			jsonObject.put("hasPicture",		this.hasPicture);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	@Override
	public ContentValues getContentValues() {
		
		final ContentValues values = new ContentValues();
		
		// The local row id is the staff id itself.
		values.put("_id", 				this.id);
		values.put("name", 			this.name);
		values.put("first_name", 		this.firstName);
		values.put("number", 			this.number);
		values.put("identification", 	this.identification);
		values.put("has_image",		this.hasPicture);
		
		return values;
	}

	public String getFullName() {
		// E.g. first name "X" and name "Y" give "X Y", and getRevertedFullName gives "Y X".
		return getFirstName() + " " + getName();
	}

	public String getRevertedFullName() {
		return getName() + " " + getFirstName();
	}

	private static String requireFirstName(final String firstName, final int staffId) {
		// True for both null and the empty string, so either one is replaced with "n/a".
		if (TextUtils.isEmpty(firstName)) {
			ZLog.e("Incomplete staff data: staff id=" + staffId + " missing firstName");
			return NOT_AVAILABLE;
		}
		return firstName;
	}

	private static boolean hasStaffData(final String number, final String name, final String firstName) {
		// True as soon as any one of the three values is non-null.
		return number != null || name != null || firstName != null;
	}
}
