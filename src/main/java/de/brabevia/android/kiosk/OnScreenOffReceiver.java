/*
 * Turns the screen back on through the application's wake lock whenever a broadcast arrives while
 * kiosk mode is on.
 */
package de.brabevia.android.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.zlog.ZLog;

/**
 * 
 * Manages the screen off event when kiosk mode is active
 */
public class OnScreenOffReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The action is only logged; every delivered intent is handled the same way.
		ZLog.i("OnScreenOffReceiver: onReceive called. Intent=" + (intent != null ? intent.getAction() : "null"));
		
		BrabeviaApplication app = (BrabeviaApplication) context.getApplicationContext();
		if (app != null) {
			// A fresh KioskManager reads the stored switch, so the check matches the current
			// preference.
			KioskManager kioskManager = new KioskManager(app);
			ZLog.i("OnScreenOffReceiver: Kiosk enabled=" + kioskManager.isEnabled());
			if (kioskManager.isEnabled()) {
				ZLog.i("OnScreenOffReceiver: Waking up device");
				kioskManager.wakeUpDevice(app.getWakeLock()); // Turn the screen on again if off
			}
		}
	}
}
