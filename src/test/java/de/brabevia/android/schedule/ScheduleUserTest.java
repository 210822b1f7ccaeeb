package de.brabevia.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScheduleUserTest {

    @After
    public void workDone() {
        new ScheduleJobMainTest().workDone();
    }

    static MainActivity openOwnSchedule() {
        TestHost.loginAs("anna", "secret", "1234", FEATURE.TIME_SCHEDULE_USER);
        // A login with a time-schedule feature loads the shifts.
        new AssignmentUpdateStarter(RuntimeEnvironment.getApplication()).forceUpdate();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The list row (a view of the list) of the given shift. */
    static View row(ListView list, int shiftId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == shiftId
                    && list.getChildAt(i).findViewById(R.id.user_icon) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + shiftId);
    }

    static int position(ListView list, int shiftId) {
        return list.indexOfChild(row(list, shiftId)) + list.getFirstVisiblePosition();
    }

    @Test
    public void longTapsAndCheckedPicturesConfirmOwnShifts() throws Exception {
        TestHost.startBackend();
        ScheduleJobMainTest.addShift(1105, 101, 601, 10, 400);
        ScheduleJobMainTest.addShift(1106, 101, 602, 20, 300);
        MainActivity activity = openOwnSchedule();
        ListView list = ScheduleJobMainTest.list(activity);
        TestHost.waitFor(() -> list.getChildCount() == 8);

        // Two shifts start within half an hour: a scanned ID cannot tell which.
        ScheduleJobMainTest.scanQr(activity, "1001");
        assertEquals(activity.getString(R.string.time_schedule_error_multiple_assignment), TestHost.latestToast());

        // The planned start is 10 minutes away: a long tap confirms it as planned.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1105), position(list, 1105), 1105);
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1105).optLong("beginConfirmTime") == ScheduleJobMainTest.shift(1105).optLong("beginTime"));

        // The end of the running shift is hours away: confirm it now in the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1003), position(list, 1003), 1003);
        ScheduleJobMainTest.answer(activity, android.R.string.yes);
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("endConfirmTime") != 0);

        // Leave for both checked shifts: only the begun one can be left.
        TestHost.waitFor(() -> row(list, 1105).findViewById(R.id.time_marking_arrive).getVisibility() == View.VISIBLE);
        row(list, 1105).findViewById(R.id.user_icon).performClick();
        row(list, 1106).findViewById(R.id.user_icon).performClick();
        assertTrue(shadowOf(activity).clickMenuItem(101));
        String notChanged = activity.getResources().getQuantityString(R.plurals.time_schedule_not_affected_rows, 1, 1);
        TestHost.waitFor(() -> notChanged.equals(TestHost.latestToast()));
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1105).optLong("endConfirmTime") != 0);
        assertEquals(0, ScheduleJobMainTest.shift(1106).optLong("beginConfirmTime") + ScheduleJobMainTest.shift(1106).optLong("endConfirmTime"));
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedShiftIsEditedClearedAndGivenToAnotherWorker() throws Exception {
        TestHost.startBackend();
        ScheduleJobMainTest.addShift(1107, 101, 601, 600, 900);
        BackendStandIn.data().getJSONArray("assignments").getJSONObject(4).put("canBeModified", false);
        MainActivity activity = openOwnSchedule();
        ListView list = ScheduleJobMainTest.list(activity);
        TestHost.waitFor(() -> list.getChildCount() == 6);

        shadowOf(list).performItemClick(position(list, 1003));
        Intent details = shadowOf(activity).getNextStartedActivity();
        ScheduleUserDetailActivity screen = Robolectric.buildActivity(ScheduleUserDetailActivity.class, details).setup().get();
        TestHost.waitFor(() -> text(screen, R.id.user_name).length() > 0);
        assertEquals("Berger Anna", text(screen, R.id.user_name));
        assertEquals("Patrol", text(screen, R.id.user_identification));

        // The end is hours away: edit it with the time picker, to another minute of the planned hour.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(ScheduleJobMainTest.shift(1003).getLong("endTime"));
        end.set(Calendar.MINUTE, (end.get(Calendar.MINUTE) + 30) % 60);
        screen.findViewById(R.id.schedule_end_container).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("endConfirmTime") / ScheduleJobMainTest.MINUTE
                == end.getTimeInMillis() / ScheduleJobMainTest.MINUTE);

        // Removing the confirmed start removes the end with it.
        String endShown = new SimpleDateFormat("HH:mm").format(end.getTime());
        TestHost.waitFor(() -> text(screen, R.id.schedule_end_time).contains(endShown));
        screen.findViewById(R.id.schedule_start_container).performClick();
        ScheduleJobMainTest.answer(screen, android.R.string.yes);
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("beginConfirmTime") == 0
                && ScheduleJobMainTest.shift(1003).optLong("endConfirmTime") == 0);

        // Another worker through the worker search.
        screen.findViewById(R.id.user_container).performClick();
        TestHost.waitFor(() -> screen.findViewById(R.id.searchEdit) != null);
        ((TextView) screen.findViewById(R.id.searchEdit)).setText("Koch");
        screen.findViewById(R.id.buttonSearch).performClick();
        ListView workers = screen.findViewById(R.id.workersList);
        TestHost.waitFor(() -> workers.getAdapter() != null && workers.getAdapter().getCount() == 1);
        shadowOf(workers).performItemClick(0);
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optInt("user") == 102);

        // A shift the office locked says so.
        Intent locked = new Intent(details).putExtra("de.brabevia.assignmentFragment.id", 1107);
        ScheduleUserDetailActivity lockedScreen = Robolectric.buildActivity(ScheduleUserDetailActivity.class, locked).setup().get();
        TestHost.waitFor(() -> text(lockedScreen, R.id.user_name).length() > 0);
        lockedScreen.findViewById(R.id.schedule_start_container).performClick();
        assertEquals(screen.getString(R.string.time_schedule_cannot_change), TestHost.latestToast());
    }
}
