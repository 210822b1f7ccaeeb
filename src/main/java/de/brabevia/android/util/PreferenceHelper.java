/*
 * Stores settings and login state as key/value pairs in the application's default
 * SharedPreferences, fetched again by getPrefs on every call. saveSession copies the static
 * Session fields into these keys, and Session.isLoggedIn reads them back through the getters.
 * clearSession wipes only part of them. The feature list, selected storage and user model are kept
 * as JSON text and parsed again on read, with a fallback or null when parsing fails. Some setters
 * commit synchronously while others apply in the background.
 */
package de.brabevia.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.qr.models.ModelStorage;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for preferences
 *
 */
public class PreferenceHelper {
	private static final String PREF_CODE = "de.brabevia.prefs.code";
	private static final String PREF_LAST_SELECTED_FEATURE = "de.brabevia.pref.last_feature";
	private static final String PREF_LICENSE = "de.brabevia.pref.license";
	private static final String PREF_LIKED = "de.brabevia.pref.fb_liked";
	private static final String PREF_MODEL_USER = "de.brabevia.pref.model_user";
	private static final String PREF_PASSWORD = "de.brabevia.pref.pass";
	private static final String PREF_PREV_VERSION = "de.brabevia.pref.prev_version";
	private static final String PREF_SAVE_PASS = "de.brabevia.prefs.pass.save";
	private static final String PREF_SECONDTOLAST_SELECTED_FEATURE = "de.brabevia.pref.secondtolast_feature";
	private static final String PREF_STORAGE = "de.brabevia.pref.storage";
	private static final String PREF_USERNAME = "de.brabevia.pref.username";
	private static final String PREF_USER_ID = "de.brabevia.pref.userid";
	private static final String PREF_USER_ORG = "de.brabevia.pref.groupid";
	private static final String PREF_WEBSERVICE_URL = "de.brabevia.pref.webservice_url";


	/**
	 * Every accessor goes through this, so BrabeviaApplication.getContext() must already return a
	 * context.
	 */
	public static SharedPreferences getPrefs(){
		return PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext());
	}

	/**
	 * Determines if password shall be saved
	 */
	public static boolean savePass(){
		return getPrefs().getBoolean(PREF_SAVE_PASS, false);
	}

	public static String getPrefCode(){
		return getPrefs().getString(PREF_CODE, "");
	}

	/**
	 * Empty when nothing is stored; Session.isLoggedIn takes an empty password to mean no saved
	 * login.
	 */
	public static String getPass(){
		return getPrefs().getString(PREF_PASSWORD, "");
	}

	public static String getUsername() {
		return getPrefs().getString(PREF_USERNAME, "");
	}

	public static String getPreviousVersion() {
		return getPrefs().getString(PREF_PREV_VERSION, "");
	}

	public static void setUsername(String username) {
		// commit writes to disk before returning, unlike the apply used by setFbLiked and
		// saveSession.
		getPrefs().edit().putString(PREF_USERNAME, username).commit();
	}

	public static void setPassword(String password) {
		getPrefs().edit().putString(PREF_PASSWORD, password).commit();
	}

	public static void setFbLiked(boolean liked) {
		getPrefs().edit().putBoolean(PREF_LIKED, liked).apply();
	}

	public static void setPreviousVersion(String versionCode) {
		getPrefs().edit().putString(PREF_PREV_VERSION, versionCode).commit();
	}

	public static boolean isFbLiked() {
		return getPrefs().getBoolean(PREF_LIKED, false);
	}

	/**
	 * Session.userLicense and Session.modelUser must be set, or this throws a
	 * NullPointerException. Each feature is stored as its int code in string form, so codes 3 and
	 * 7 become ["3","7"], the shape getFeatures parses.
	 */
	public static void saveSession() {
		JSONArray jsonArray = new JSONArray();
		for(FEATURE feat : Session.userLicense.getUserFeatures()) {
			jsonArray.put(String.valueOf(feat.getCode()));
		}

		getPrefs().edit()
				.putString(PREF_USERNAME, Session.username)
				.putString(PREF_PASSWORD, Session.password)
				.putString(PREF_LICENSE, jsonArray.toString())
				.putInt(PREF_USER_ID, Session.userid)
				.putInt(PREF_USER_ORG, Session.userorg)
				.putString(PREF_MODEL_USER, Session.modelUser.toString())
				.apply();
	}

	/**
	 * Username, organisation, license and user model stay stored. The emptied password is what
	 * makes Session.isLoggedIn report no saved login, and -1 matches the getUserId default.
	 */
	public static void clearSession() {
		getPrefs().edit()
				.putString(PREF_PASSWORD, "")
				.putInt(PREF_USER_ID, -1)
				.remove(PREF_STORAGE)
				.remove(PREF_LIKED)
				.remove(PREF_WEBSERVICE_URL)
				.apply();
	}

	public static int getUserId() {
		return getPrefs().getInt(PREF_USER_ID, -1);
	}

	public static int getUserOrg() {
		return getPrefs().getInt(PREF_USER_ORG, -1);
	}

	public static String getLicense() {
		return getPrefs().getString(PREF_LICENSE, "");
	}

	/**
	 * LinkedHashSet keeps the stored order and drops repeated codes.
	 */
	public static Set<String> getFeatures(){
		Set<String> featCodes = new LinkedHashSet<>();
		String jsonFeats = getPrefs().getString(PREF_LICENSE, "");
		try{
			JSONArray arr = new JSONArray(jsonFeats);
			for (int i=0;i<arr.length();i++){
				featCodes.add(arr.getString(i));
			}
		}catch(JSONException e){
			// A stored value that does not parse as a JSON array, a missing one included, is added
			// whole as a single code instead.
			e.printStackTrace();
			/*
			 * If the value is not a JSON array, we might have saved a single code.
			 */
			featCodes.add(jsonFeats);
		}

		return featCodes;
	}

	/**
	 * getSelectedStorage parses this text with JSONObject, so the round trip only works when
	 * ModelStorage.toString yields JSON object text.
	 */
	public static void setSelectedStorage(ModelStorage storage) {
		getPrefs().edit()
				.putString(PREF_STORAGE, storage.toString())
				.commit();
	}

	/**
	 * Null when no storage is stored, because clearSession removes the key and parsing then fails,
	 * or when the stored text is not a valid JSON object.
	 */
	public static ModelStorage getSelectedStorage() {
		ModelStorage storage = null;
		try {
			JSONObject json = new JSONObject(getPrefs().getString(PREF_STORAGE, ""));
			storage = new ModelStorage(json);
		} catch (JSONException e) {
			// no storage selected or stored value invalid
		}
		return storage;
	}

    public static void setUserModel(ModelUser user) {
		getPrefs().edit()
				.putString(PREF_MODEL_USER, user.toString())
				.commit();
    }

    /**
     * Null when no user model is stored or it fails to parse; Session.isLoggedIn then resets
     * userid to -1 and reports no saved login.
     */
    public static ModelUser getUserModel() {
		ModelUser user = null;
		try {
			JSONObject json = new JSONObject(getPrefs().getString(PREF_MODEL_USER, ""));
			user = new ModelUser(json);
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		return user;
    }

	public static FEATURE getLastSelectedFeature(){
		int code = getPrefs().getInt(PREF_LAST_SELECTED_FEATURE, -1);
		// Only positive codes map to a feature; the -1 default and 0 both yield null.
		if (code > 0){
			return FEATURE.fromCode(code);
		}else{
			return null;
		}
	}

	public static FEATURE getSecondToLastSelectedFeature(){
		int code = getPrefs().getInt(PREF_SECONDTOLAST_SELECTED_FEATURE, -1);
		if (code > 0){
			return FEATURE.fromCode(code);
		}else{
			return null;
		}
	}

	public static void setLastSelectedFeature(FEATURE feature){
		getPrefs().edit().putInt(PREF_LAST_SELECTED_FEATURE, feature.getCode()).apply();
	}

	public static void setSecondToLastSelectedFeature(FEATURE feature) {
		getPrefs().edit().putInt(PREF_SECONDTOLAST_SELECTED_FEATURE, feature.getCode()).apply();
	}


	/**
	 * Session.isLoggedIn restores this URL only when IHttpRequest accepts it as self-hosted;
	 * clearSession removes it.
	 */
	public static void setWebserviceUrl(String webserviceUrl){
		getPrefs().edit().putString(PREF_WEBSERVICE_URL, webserviceUrl).commit();
	}

	public static String getWebserviceUrl(){
		return getPrefs().getString(PREF_WEBSERVICE_URL, "");
	}
}
