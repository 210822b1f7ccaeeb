/*
 * Holds a staff card that links an NFC UID and a card number to a staff id, together with who
 * created the card and when. Cards are built from values or from JSON, and toJson writes back the
 * same five keys the JSON constructor reads. The local id is not part of JSON, so it comes only
 * from the value constructor or setLocalId.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelStaffCard implements ICacheable, IModelJsonable {
	
	private String nfcUid;
	private int staffId;
	private String number;
	private Date creationDate;
	private int creationStaff;
	
	/**
	 * Never read from or written to JSON; it is zero after JSON construction until setLocalId is
	 * called.
	 */
	private int localId;
	
	public ModelStaffCard(	final String nfcUid, final int staffId, final String number, final Date creationDate,
							final int creationStaff, final int localId) {
		this.nfcUid			= nfcUid;
		this.staffId		= staffId;
		this.number			= number;
		this.creationDate	= creationDate;
		this.creationStaff	= creationStaff;
		this.localId		= localId;
	}
	
	public ModelStaffCard(final JSONObject jsonObject) throws JSONException {

		this.nfcUid			=			jsonObject.getString("nfcUid");
		this.staffId		=			jsonObject.getInt(	 "cardStaff");
		this.number			=			jsonObject.getString("cardNumber");
		// Read as a double and cast to long millis, so a fractional value such as 1500.7 becomes
		// 1500 ms.
		this.creationDate	= new Date(	(long) jsonObject.getDouble("creationDate"));
		this.creationStaff	=			jsonObject.getInt(   "creationStaff");
	}
	
	@Override
	public ContentValues getContentValues() {
		
		final ContentValues values = new ContentValues(7);
		
		return values;
	}

	@Override
	public JSONObject toJson() {
		
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("nfcUid",			this.nfcUid);
			jsonObject.put("cardStaff",		this.staffId);
			jsonObject.put("cardNumber",			this.number);
			// creationDate is expected to be non-null here, as getTime is called on it directly.
			jsonObject.put("creationDate",		this.creationDate.getTime());
			jsonObject.put("creationStaff",	this.creationStaff);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public String getNfcUid() {
		return nfcUid;
	}
	
	public void setNfcUid(String nfcUid) {
		this.nfcUid = nfcUid;
	}
	
	public int getCardStaff() {
		return staffId;
	}
	
	public void setCardStaff(int staffId) {
		this.staffId = staffId;
	}
	
	public String getCardNumber() {
		return number;
	}
	
	public void setCardNumber(String number) {
		this.number = number;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public int getLocalId() {
		return localId;
	}
	
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	
	public int getCreationStaff() {
		return creationStaff;
	}
	
	/**
	 * All six fields must match, including localId, so otherwise identical cards with local ids 0
	 * and 5 are unequal. The argument's number, nfcUid and creationDate must be non-null, because
	 * equals is called on them.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ModelStaffCard)) {
			return false;
		}
		final ModelStaffCard osc = (ModelStaffCard)o;

		return osc.number.equals(number)			&& 
			   osc.nfcUid.equals(nfcUid)			&& 
			   osc.staffId == staffId				&& 
			   osc.creationDate.equals(creationDate)&&
			   osc.localId == localId				&&
			   osc.creationStaff == creationStaff;
	}
}
