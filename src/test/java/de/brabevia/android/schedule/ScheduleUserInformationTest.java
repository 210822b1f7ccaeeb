package de.brabevia.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class ScheduleUserInformationTest {

    @After
    public void workDone() {
        new ScheduleJobMainTest().workDone();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aScannedTagShowsThatWorkersNameNumberAndComingShiftsUntilClosed() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("terminal", "terminal", "1234", FEATURE.ROSTER_INFORMATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = ScheduleJobMainTest.list(activity);

        // Clara's shift from now on and one tomorrow come with the update the scan forces; the one
        // that ended this morning stays out.
        ScheduleJobMainTest.addShift(1103, 103, 602, 1440, 1900);
        ScheduleJobMainTest.addShift(1104, 103, 602, -600, -300);
        ScheduleJobMainTest.scanTag(controller, "1003");
        TestHost.waitFor(() -> "1003".equals(text(activity, R.id.tv_employee_id_value)) && list.getAdapter().getCount() > 0);
        assertEquals("Wolf Clara", text(activity, R.id.tv_employee_name_value));
        assertEquals("Warehouse North|Early shift|Wolf Clara|Late shift|Wolf Clara|", ScheduleJobMainTest.rowTexts(list));

        activity.findViewById(R.id.btn_schedule_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_schedule_close).getVisibility());
        assertEquals(0, list.getAdapter().getCount());

        // A tag of nobody: no name, no shifts; the list hides itself after 30 s.
        ScheduleJobMainTest.scanTag(controller, "7777");
        TestHost.waitFor(() -> "-".equals(text(activity, R.id.tv_employee_id_value)));
        assertEquals(activity.getString(R.string.scan_tag_invalid), TestHost.latestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_shift_list).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_schedule_close).getVisibility());
    }
}
