/*
 * Schedules, runs and cancels a once-a-day background refresh of assignment data. setAlarm
 * registers an inexact repeating RTC wake-up alarm whose broadcast reaches OnAlarmReceiver, which
 * calls onUpdateAlarm. That method rechecks login and the schedule license features, then either
 * forces an assignment update or cancels the alarm itself. setAlarm and removeAlarm build equal
 * PendingIntents, which is what lets cancel find the registered alarm.
 */
package de.brabevia.android.downloader.alarmupdater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.brabevia.android.license.FEATURE;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.util.Calendar;
import java.util.Random;

public class AlarmUpdater {

	private Context context;

	public AlarmUpdater(final Context context) {
		this.context = context;
	}

	public boolean shouldStartAlarm() {
		return Session.isLoggedIn()
				&& (Session.userLicense
						.hasFeature(FEATURE.TIME_SCHEDULE_USER) || Session.userLicense
						.hasFeature(FEATURE.TIME_SCHEDULE_JOB));
	}

	public void setAlarm() {
		ZLog.e("setAlarm");

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		// The first trigger is tomorrow at 01:00, shifted by a random offset in [-60000, 59999]
		// ms; e.g. nextInt giving 90000 yields +30000 ms, about 01:00:30.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.add(Calendar.MILLISECOND,
				new Random().nextInt(2 * 60 * 1000) - 60 * 1000);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY,
				getPendingIntent(context)
				);
	}

	public void removeAlarm() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		alarmManager.cancel(getPendingIntent(context));
	}

	/**
	 * Request code 0 and the explicit OnAlarmReceiver intent are fixed, so every call yields a
	 * matching PendingIntent.
	 */
	private static PendingIntent getPendingIntent(final Context context) {
		return PendingIntent.getBroadcast(context, 0,
				new Intent(context,
						OnAlarmReceiver.class),
				PendingIntent.FLAG_MUTABLE);
	}

	public void onUpdateAlarm() {
		ZLog.e("onUpdateAlarm");
		if (Session.isLoggedIn()
				&& (Session.userLicense
						.hasFeature(FEATURE.TIME_SCHEDULE_USER) || Session.userLicense
						.hasFeature(FEATURE.TIME_SCHEDULE_JOB))) {
			ZLog.e("alarm start service");
			new AssignmentUpdateStarter(context).forceUpdate();
		} else {
			removeAlarm();
		}
	}

}
