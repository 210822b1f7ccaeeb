/*
 * Holds the kiosk-mode switch in shared preferences, together with the actions around it.
 * triggerKioskMode toggles the switch after a PIN check; when turning it on, it starts
 * ForegroundDetectService and hides the task from recents. It then announces the new state with a
 * KioskModeEvent on the schedule bus. Other components call isEnabled, which reads the preference
 * again on each call, as well as startMainActivity and wakeUpDevice.
 */
package de.brabevia.android.kiosk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.BackgroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * Manages the kiosk mode functionality
 */
public class KioskManager {

	public static final String PREFS_NAME = "de.brabevia.android.kiosk_name";
	public static final String PREF_ENABLE = "enabled";
	
	/**
	 * The keys that KioskPasswordActivity consumes: both volume keys. The list holds Integer
	 * values, so contains matches a boxed int key code.
	 */
	public static final List blockedKeys = Arrays.asList(new Integer[] {
			KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP });

	private Context context;
	private CustomViewGroup topOverlayView;
	private CustomViewGroup warningOverlayView;
	
	public KioskManager(Context context) {
		this.context = context;
	}
	
	public boolean isEnabled() {
		return getPrefs().getBoolean(PREF_ENABLE, false);
	}
	
	public void startMainActivity() {
		Intent restartIntent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start from a non-activity context; CLEAR_TASK finishes the
		// activities already in the task, so MainActivity becomes its only one, kept out of
		// recents.
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(restartIntent);
	}
	
	public boolean triggerKioskMode(String pin) {
		ZLog.i("KioskManager: triggerKioskMode called. pin=***");
		// Pin Check
		if (Session.isLoggedIn() && Session.modelUser.getKioskPin().equals(pin)) {
			// The new state is the opposite of the stored one, so one correct PIN turns the mode
			// on and the next turns it off.
			boolean enableKioskMode = !getPrefs().getBoolean(PREF_ENABLE, false);
			ZLog.i("KioskManager: Pin correct. Setting kiosk mode to " + enableKioskMode);
			if (enableKioskMode) {
				drawTopOverlayView();
				startForegroundService();
				removeFromRecent();
			} else {
				removeTopOverlayView();
			}
			// The service's loop runs only while this value reads true; apply updates the
			// in-memory value at once and writes to disk in the background, so turning the mode
			// off also ends that loop.
			getPrefs().edit().putBoolean(PREF_ENABLE, enableKioskMode).apply();
			BrabeviaApplication.getScheduleBus().post(new KioskModeEvent(enableKioskMode));
			return true;
		}
		ZLog.w("KioskManager: Pin incorrect or not logged in");
		return false;
	}

	public void wakeUpDevice(PowerManager.WakeLock wakeLock) {
		// A lock that is still held is released once first; the lock is then acquired and released
		// right away, so nothing from this call stays held.
		if (wakeLock.isHeld()) {
			wakeLock.release(); // Release old wake lock
		}

		wakeLock.acquire();
		wakeLock.release();
	}
	
	public void drawTopOverlayView() {
		ZLog.i("KioskManager: drawTopOverlayView called");
	}
	
	public void removeTopOverlayView() {
		ZLog.i("KioskManager: removeTopOverlayView called");
	}
	
	public void drawWarningOverlayView() {
		ZLog.i("KioskManager: drawWarningOverlayView called");
	}
	
	public void removeWarningOverlayView() {
		ZLog.i("KioskManager: removeWarningOverlayView called");
	}
	
	public boolean isWarningOverlayViewVisible() {
		return warningOverlayView != null;
	}
	
    public void startForegroundService() {
		ZLog.i("KioskManager: startForegroundService called");
		startForegroundServiceSafely(context);
    }
    
    private void startForegroundServiceSafely(Context context) {
    	try {
        	Intent serviceIntent = new Intent(context, ForegroundDetectService.class);
        	context.startForegroundService(serviceIntent);
    	}
    	catch (BackgroundServiceStartNotAllowedException e) {
    		// Thrown when the service may not be started from the background; silently skip
    		ZLog.i("KioskManager: Service start blocked - app in background, silent return");
    		return;
    	}
    	catch (Exception e) {
    		ZLog.e("KioskManager: Failed to start service: " + e.getMessage());
    	}
    }
    
	@SuppressLint("NewApi")
	private void removeFromRecent() {
		ZLog.i("KioskManager: removeFromRecent called");
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			List<ActivityManager.AppTask> tasks = am.getAppTasks();
			ZLog.i("KioskManager: App tasks found: " + (tasks != null ? tasks.size() : "null"));
			if (tasks != null && tasks.size() > 0) {
				// Only the first of this app's tasks is marked.
				tasks.get(0).setExcludeFromRecents(true);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static class CustomViewGroup extends ViewGroup {

		public CustomViewGroup(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// this space intentionally left blank
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
			ZLog.e("**********Intercepted");
			// Returning true sends every touch to this view's own onTouchEvent, so no child view
			// receives it.
			return true;
		}
	}
	
	/**
	 * Posted on the schedule bus by triggerKioskMode, carrying the state just saved.
	 */
	public static class KioskModeEvent {

		private boolean enabled;
		
		public KioskModeEvent(boolean enabled)
		{
			this.enabled = enabled;
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}
	}

}
