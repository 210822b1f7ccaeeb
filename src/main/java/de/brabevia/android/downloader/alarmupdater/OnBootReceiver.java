/*
 * On each received broadcast, registers the daily update alarm when the session is logged in with
 * a schedule feature, then relaunches the main activity if kiosk mode is enabled; the two checks
 * are independent of each other.
 */
package de.brabevia.android.downloader.alarmupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.zlog.ZLog;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ZLog.d("onReceive");

		AlarmUpdater alarmUpdater = new AlarmUpdater(context);

		if (alarmUpdater.shouldStartAlarm()) {
			alarmUpdater.setAlarm();
		}

		KioskManager kiosk = new KioskManager(context);
		if (kiosk.isEnabled()) {
			kiosk.startMainActivity();
		}
	}

}
