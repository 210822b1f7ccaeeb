package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import de.brabevia.android.TestHost;
import de.brabevia.android.downloader.alarmupdater.AlarmUpdater;
import de.brabevia.android.downloader.alarmupdater.OnAlarmReceiver;
import de.brabevia.android.downloader.alarmupdater.OnBootReceiver;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateWorker;
import de.brabevia.android.util.Session;

/**
 * J11 daily schedule alarm: set at a login with a time-schedule feature, fired, removed once the
 * licence or the login is gone, set again after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void alarmForcesShiftUpdatesWhileLicensed() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.TIME_SCHEDULE_USER);
        AlarmUpdater updater = new AlarmUpdater(app);
        assertTrue(updater.shouldStartAlarm());
        updater.setAlarm();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs() + 60 * 1000);
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        new OnAlarmReceiver().onReceive(app, new Intent());
        TestHost.waitFor(() -> shiftUpdates() == 1);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Without a time-schedule feature the alarm removes itself.
        Set<String> qrOnly = new HashSet<>();
        qrOnly.add(String.valueOf(FEATURE.QR.getCode()));
        Session.setUserFeatures(qrOnly);
        new OnAlarmReceiver().onReceive(app, new Intent());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private int shiftUpdates() {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag(AssignmentUpdateWorker.class.getName()).get().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void rebootSetsItAgainUntilLoggedOut() {
        TestHost.startBackend();
        TestHost.loginAs("ben", "geheim", "1234", FEATURE.TIME_SCHEDULE_JOB);

        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms.getScheduledAlarms().size());

        Session.clearSession();
        new OnAlarmReceiver().onReceive(app, new Intent());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(alarms.getScheduledAlarms().size() > 0);
    }
}
