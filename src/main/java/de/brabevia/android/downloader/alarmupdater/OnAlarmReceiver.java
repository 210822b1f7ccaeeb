/*
 * Handles each alarm broadcast by handing it to a new AlarmUpdater, which either forces an
 * assignment update or cancels the alarm.
 */
package de.brabevia.android.downloader.alarmupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.brabevia.zlog.ZLog;

public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ZLog.e("onReceive");
		(new AlarmUpdater(context)).onUpdateAlarm();
	}

}
