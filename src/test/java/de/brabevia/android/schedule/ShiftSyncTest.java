package de.brabevia.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.Set;

import de.brabevia.android.TestHost;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.helpers.AssignmentDatabase;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.updater.database.AssignmentServiceStarter;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.schedule.updater.net.AssignmentsSynchronizer;

@RunWith(RobolectricTestRunner.class)
public class ShiftSyncTest {

    @After
    public void workDone() {
        new ScheduleJobMainTest().workDone();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The local row of a shift: "user_id/start_confirm/end_confirm". */
    static String row(int id) {
        Cursor c = app().getContentResolver().query(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(id)),
                ProviderAssignment.available, null, null, null);
        String out = c.moveToFirst() ? c.getInt(c.getColumnIndex("user_id")) + "/" + !c.isNull(c.getColumnIndex("start_confirm"))
                + "/" + !c.isNull(c.getColumnIndex("end_confirm")) : "none";
        c.close();
        return out;
    }

    static Set<String> synchronizers() {
        return app().getSharedPreferences("de.brabevia.android.down.synch.name", Context.MODE_PRIVATE)
                .getStringSet("de.brabevia.android.down.synch.synchronizers", null);
    }

    @Test
    public void localChangesOfAShiftReachTheServerAndComeBack() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.TIME_SCHEDULE_USER);
        new AssignmentUpdateStarter(app()).forceUpdate();
        TestHost.waitFor(() -> row(1003).equals("101/true/false"));
        assertEquals("none", row(1001));

        AssignmentServiceStarter starter = new AssignmentServiceStarter(app());
        starter.confirmEndDate(1003, new Date());
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("endConfirmTime") != 0);
        assertEquals("101/true/true", row(1003));

        starter.removeConfirmDate(1003, false);
        starter.removeConfirmDate(1003, true);
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("beginConfirmTime") == 0
                && ScheduleJobMainTest.shift(1003).optLong("endConfirmTime") == 0);
        assertEquals("101/false/false", row(1003));

        starter.confirmMultipleStartDates(new int[]{1003}, new Date());
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("beginConfirmTime") != 0);
        starter.changeAssignedUser(1003, 102);
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optInt("user") == 102);
        assertEquals("102/true/false", row(1003));
    }

    @Test
    public void aFailedSaveWaitsForTheSynchronizerWhichStopsOnceItGotThrough() {
        String url = TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.TIME_SCHEDULE_USER);
        new AssignmentUpdateStarter(app()).forceUpdate();
        TestHost.waitFor(() -> row(1003).startsWith("101"));

        IHttpRequest.setSelfHostedWebServiceUrl("http://127.0.0.1:9/");
        new AssignmentServiceStarter(app()).confirmEndDate(1003, new Date());
        TestHost.waitFor(() -> synchronizers() != null && synchronizers().contains(AssignmentsSynchronizer.class.getName()));
        new ScheduleJobMainTest().workDone();
        assertEquals(0, ScheduleJobMainTest.shift(1003).optLong("endConfirmTime"));

        IHttpRequest.setSelfHostedWebServiceUrl(url);
        new AssignmentUpdateStarter(app()).synchronize();
        TestHost.waitFor(() -> ScheduleJobMainTest.shift(1003).optLong("endConfirmTime") != 0);
        new ScheduleJobMainTest().workDone();
        assertTrue(synchronizers().isEmpty());
    }

    /** A break begun or ended while a save is under way is left for the next save. */
    @Test
    public void breaksWrittenDuringASaveStayUnsaved() {
        AssignmentHelper helper = new AssignmentHelper(app());
        AssignmentDatabase database = new AssignmentDatabase(app());
        database.addBreak(new ModelScheduleAssignmentBreak(0, 1003, new Date(), null));
        List<ModelScheduleAssignmentBreak> sent = helper.getUnsavedBreaks();
        ModelScheduleAssignmentBreak begun = sent.get(0);
        database.updateBreak(new ModelScheduleAssignmentBreak(begun.getLocalId(), 0, 1003, begun.getActualBegin(), new Date()));
        database.addBreak(new ModelScheduleAssignmentBreak(0, 1004, new Date(), null));
        helper.markAllBreaksAsSaved(sent);
        assertEquals(2, helper.getUnsavedBreaks().size());
    }
}
