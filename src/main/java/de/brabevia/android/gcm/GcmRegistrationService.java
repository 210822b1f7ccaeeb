/*
 * Runs push registration and unregistration against the app's server on the IntentService worker
 * thread. The static registerToGcm and unregisterFromGcm methods pack the token, event codes or
 * session credentials into an intent. onHandleIntent then unpacks and checks those values and
 * calls register or unregister. Both paths share the token stored by GcmPreferences: register
 * sends it as the old id and replaces it only on success, while unregister sends it and then
 * clears it.
 */
package de.brabevia.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestGcmRegister;
import de.brabevia.android.downloader.request.RequestGcmUnregister;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseGcmRegister;
import de.brabevia.android.downloader.response.ResponseGcmUnregister;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.util.Set;

/**
 * 
 * Handles the async process of registering for gcm
 */
public class GcmRegistrationService extends IntentService {
	
    public static final String EXTRA_TASK = "de.brabevia.android.extra_gcm";
    public final static int GCM_REGISTER = 1;
    public final static int GCM_UNREGISTER = 2;
    public static final String EXTRA_GCM = "de.brabevia.gcm";
    public static final String EXTRA_ID = "de.brabevia.id";
    public static final String EXTRA_CODE = "de.brabevia.code";
    public static final String EXTRA_PWD = "de.brabevia.pwd";
    public static final String EXTRA_EVENTS = "de.brabevia.events";
        
	public GcmRegistrationService() {
		super(GcmRegistrationService.class.getName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		ZLog.e("onHandleIntent");

		// An intent without a task extra gets -1 and falls to the default branch, which does
		// nothing.
		int task = intent.getIntExtra(EXTRA_TASK, -1);
		
		switch(task)
		{
			case GCM_REGISTER:
			{
				int[] tmp = intent.getIntArrayExtra(EXTRA_EVENTS);
				if (tmp == null || tmp.length == 0) {
					return;
				}
				GcmEvent[] events = new GcmEvent[tmp.length];
				for (int i = 0; i < tmp.length; i++) {
					// Codes that GcmEvent does not know become null entries in the array.
					events[i] = GcmEvent.fromCode(tmp[i]);
				}
				register(intent.getStringExtra(EXTRA_GCM), events);
				break;
			}
			case GCM_UNREGISTER:
			{
				int id = intent.getIntExtra(EXTRA_ID, -1);
				String code = intent.getStringExtra(EXTRA_CODE);
				String pwd = intent.getStringExtra(EXTRA_PWD);
				// Unregistering needs a positive user id and a non-empty code and password; an id
				// that was never set arrives as -1 and stops here.
				if (id < 1 || TextUtils.isEmpty(code) || TextUtils.isEmpty(pwd))
					return;
				unregister(id, pwd, code);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * register on brabevia server
	 * @param newGcmId
	 */
	private void register(final String newGcmId, GcmEvent[] events)
	{
		if (TextUtils.isEmpty(newGcmId))
			return;
		
		final GcmPreferences prefs = new GcmPreferences(this);
		// The old id is read before the request so the server can replace it; on the first
		// registration it is the empty string.
		final String oldGcmId = prefs.getGcmId();
		
		ZLog.e("old id: " + oldGcmId);
		ZLog.e("new id: " + newGcmId);
		
		RequestGcmRegister request = new RequestGcmRegister(newGcmId, oldGcmId, events);
		
		((BrabeviaApplication) getApplication())
			.getDownloaderFactory()
			.getSyncDownloader(new IDownloaderCallback() {
				
				@Override
				public void onDownloadSuccess(IHttpResponse result) {
					// The new token is stored only once the server accepts it, so the next
					// registration sends it as the old id.
					prefs.setGcmId(newGcmId);
				}
				
				@Override
				public void onDownloadError(IHttpResponse result) {
					// On failure the stored token is dropped, so the next attempt sends an empty
					// old id.
					prefs.removeGcmId();
				}
			}, ResponseGcmRegister.class)
			.download(request);
	}
	
	/**
	 * unregister from brabevia server
	 * @param id
	 * @param pwd
	 */
	private void unregister(int id, String pwd, String code)
	{
		final GcmPreferences prefs = new GcmPreferences(this);
		final String currentGcmId = prefs.getGcmId();
		
		// Without a stored token there is nothing for the server to remove, so no request is sent.
		if (TextUtils.isEmpty(currentGcmId))
			return;
		
		RequestGcmUnregister request = new RequestGcmUnregister(currentGcmId, id, pwd, code);
		
		((BrabeviaApplication) getApplication())
			.getDownloaderFactory()
			.getSyncDownloader(null, ResponseGcmUnregister.class)
			.download(request);
		
		// The token is cleared whatever the outcome, since no callback is passed to the
		// downloader.
		prefs.removeGcmId();
	}

	/**
	 * static method to handle in another thread
	 * @param context
	 * @param gcmEvents
	 */
	public static void registerToGcm(Context context, Set<GcmEvent> gcmEvents) {
		ZLog.e("register to gcm");
		
		final String currentGcmId = FirebaseInstanceId.getInstance().getToken();
		
		if (TextUtils.isEmpty(currentGcmId))
			return;
		
		if (gcmEvents.size() == 0)
			return;
		
		// Enum values travel as their int codes because the intent carries them as an int array;
		// their order follows the set's iteration order.
		int[] eventCodes = new int[gcmEvents.size()];
		int count = 0;
		for (GcmEvent event : gcmEvents) {
			eventCodes[count] = event.getCode();
			count++;
		}
			
		Intent gcmServiceIntent = new Intent(context, GcmRegistrationService.class);
		gcmServiceIntent.putExtra(EXTRA_GCM, currentGcmId);
		gcmServiceIntent.putExtra(EXTRA_TASK, GCM_REGISTER);
		gcmServiceIntent.putExtra(EXTRA_EVENTS, eventCodes);
    	context.startService(gcmServiceIntent);
	}

	/**
	 * static method to handle in another thread
	 * @param context
	 */
	public static void unregisterFromGcm(Context context) {		
		Intent gcmServiceIntent = new Intent(context, GcmRegistrationService.class);
		gcmServiceIntent.putExtra(EXTRA_TASK, GCM_UNREGISTER);
		// Values are copied from Session now and are only checked later, in onHandleIntent.
		gcmServiceIntent.putExtra(EXTRA_ID, Session.userid);
		gcmServiceIntent.putExtra(EXTRA_PWD, Session.password);
		gcmServiceIntent.putExtra(EXTRA_CODE, Session.prefcode);
    	context.startService(gcmServiceIntent);
	}

}
