/*
 * Keeps the last push token that the server accepted in a private shared-preferences file; the
 * registration service sends it as the old id or uses it to unregister.
 */
package de.brabevia.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Manages the gcm id preference
 */
public class GcmPreferences {
	
	private Context context;
	
	private static final String PREFS_NAME = "de.brabevia.android.gcm.prefs_name";
	private static final String GCM_ID = "de.brabevia.android.gcm.id";
	
	public GcmPreferences(Context context)
	{
		this.context = context;
	}
	
	private SharedPreferences getPrefs()
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public void setGcmId(String gcmId)
	{
		// commit writes synchronously; its boolean result is ignored.
		getPrefs().edit().putString(GCM_ID, gcmId).commit();
	}
	
	public String getGcmId()
	{
		// Returns an empty string, never null, when nothing is stored.
		return getPrefs().getString(GCM_ID, "");
	}
	
	public void removeGcmId()
	{
		getPrefs().edit().remove(GCM_ID).commit();
	}
}
