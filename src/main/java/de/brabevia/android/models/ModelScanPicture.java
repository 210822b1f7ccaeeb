/*
 * Carries a scan together with its picture bytes, scan time, type and attempt classification, and
 * converts it to and from JSON in which the picture travels as Base64 text.
 */
package de.brabevia.android.models;

import android.content.ContentValues;
import android.util.Base64;

import de.brabevia.android.downloader.cache.ICacheable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelScanPicture implements ICacheable, IModelJsonable {
	
	/**
	 * The constants share values across the two attempt fields: 1 means too late or checkout, -1
	 * too early, 0 checkin, depending on which field holds them.
	 */
	public static final int ATTEMPT_TOO_LATE = 1;
	public static final int ATTEMPT_CHECKOUT = 1;
	public static final int ATTEMPT_TOO_EARLY = -1;
	public static final int ATTEMPT_CHECKIN = 0;
	private long _scanTime;
	private byte[] _picture;
	private String _scanType;
	private Integer _tms;
	private String _stf;
	private int _localId;
	private Integer _attemptTooEarlyTooLate;
	private Integer _attemptCheckinCheckout;
	/**
	 * The checkin/checkout argument comes before the too-early/too-late one.
	 */
	public ModelScanPicture(long scanTime, byte[] picture, String scanType,
			Integer tms, String stf, int localId, Integer att_ci_co, Integer att_tel) {
		_scanTime = scanTime;
		_picture = picture;
		_scanType = scanType;
		_tms = tms;
		_stf = stf;
		_localId = localId;
		_attemptTooEarlyTooLate = att_tel;
		_attemptCheckinCheckout = att_ci_co;
		
	}
	/**
	 * Only the scan data is read; localId stays 0 and both attempt fields stay null.
	 */
	public ModelScanPicture(JSONObject json) throws JSONException {
		_scanTime = json.getLong("scanTime");
		_picture = Base64.decode(json.getString("picture"), Base64.DEFAULT);
		_scanType = json.getString("scanType");
		// A missing or null "tms" leaves the field null instead of throwing.
		_tms = json.isNull("tms") ? null : json.getInt("tms");
		_stf = json.getString("stf");
	}
	@Override
	public JSONObject toJson() {
		JSONObject retVal = new JSONObject();
		try {
			retVal.put("scanType", _scanType);
			retVal.put("picture", Base64.encodeToString(_picture, Base64.DEFAULT));
			retVal.put("scanTime", _scanTime);
			// org.json drops the key when the value is null, as putOpt does for the attempt fields
			// below, so absent values are omitted rather than sent as null.
			retVal.put("tms", _tms);
			retVal.put("stf", _stf);
			retVal.put("localId", _localId);
			retVal.putOpt("attemptCheckinCheckout", _attemptCheckinCheckout);
			retVal.putOpt("attemptTooEarlyTooLate", _attemptTooEarlyTooLate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	public int getLocalId() {
		return _localId;
	}
	public void setLocalId(int id) {
		_localId = id;
	}
	public String getScanType() {
		return _scanType;
	}
	public byte[] getPicture() {
		return _picture;
	}
	public long getScanTime() {
		return _scanTime;
	}
	public Integer getTms() {
		return _tms;
	}
	
	public String getStf() {
		return _stf;
	}
	public Integer getCheckinCheckout() {
		return _attemptCheckinCheckout;
	}
	public Integer getTooEarlyTooLate() {
		return _attemptTooEarlyTooLate;
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues val = new ContentValues(6);
		
		return val;
	}

}
