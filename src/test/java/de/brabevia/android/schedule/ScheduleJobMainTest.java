package de.brabevia.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.zxing.client.android.Intents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderAssignmentLastNext;
import de.brabevia.android.util.Session;
import de.brabevia.android.schedule.updater.database.AssignmentDatabaseService;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateWorker;
import de.brabevia.android.view.StickyHeaderListView;
import nfctag.NfcTagStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobMainTest {

    static final long MINUTE = 60000L;

    static JSONObject shift(int id) {
        try {
            JSONArray all = BackendStandIn.data().getJSONArray("assignments");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("id") == id) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The scan pictures the stand-in received, as "type/tms". */
    static List<String> pictures() {
        try {
            List<String> out = new ArrayList<>();
            JSONArray all = BackendStandIn.data().getJSONArray("scanPictures");
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                out.add(p.getString("scanType") + "/" + p.optInt("tms"));
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a planned shift to the stand-in, from/to in minutes from now. */
    static void addShift(int id, int worker, int jop, int from, int to) throws JSONException {
        long now = System.currentTimeMillis();
        BackendStandIn.data().getJSONArray("assignments").put(new JSONObject().put("id", id).put("user", worker)
                .put("jop", jop).put("beginTime", now + from * MINUTE).put("endTime", now + to * MINUTE)
                .put("description", "Extra").put("canBeModified", true).put("isPlanned", true)
                .put("beginConfirmTime", 0).put("endConfirmTime", 0).put("breaks", new JSONArray()));
    }

    /**
     * The app's workers run on WorkManager's own threads; a test ends only once they did, so
     * none of them reaches the next test's stand-in.
     */
    @After
    public void workDone() {
        WorkQuery pending = WorkQuery.Builder.fromTags(Arrays.asList(AssignmentUpdateWorker.class.getName(), AssignmentDatabaseService.class.getName()))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build();
        TestHost.waitFor(() -> {
            try {
                return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(pending).get().isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // the scan pictures' upload threads, which would post into the next test's stand-in
        TestHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().endsWith("RunImageResize"))));
    }

    static ActivityController<MainActivity> openTerminal() {
        TestHost.startBackend();
        TestHost.loginAs("terminal", "terminal", "1234", FEATURE.TIME_SCHEDULE_JOB);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = list(controller.get());
        TestHost.waitFor(() -> list.getAdapter().getCount() > 0);
        return controller;
    }

    static ListView list(Activity activity) {
        return ((StickyHeaderListView) activity.findViewById(R.id.refreshLayout).findViewWithTag("schedule_list")).getListView();
    }

    static void typeId(Activity activity, String id) {
        activity.findViewById(R.id.schedule_addtime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void scanQr(Activity activity, String code) {
        activity.findViewById(R.id.button_show_qr).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    /** Waits for a dialog whose positive button reads the given text, and clicks that button. */
    static void answer(Activity activity, int positiveText) {
        String text = activity.getString(positiveText);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && text.contentEquals(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String rowTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView big = row.findViewById(R.id.header_text_big);
            TextView small = row.findViewById(R.id.header_text);
            TextView name = row.findViewById(R.id.user_name);
            out.append(name != null ? name.getText() : big.getVisibility() == 0 ? big.getText() : small.getText()).append('|');
        }
        return out.toString();
    }

    @Test
    public void terminalListsTheDayAndBooksArrivalAndBreakOfScannedIds() throws Exception {
        MainActivity activity = openTerminal().get();
        // job, jop, then the shifts: today's early and late shift and tomorrow's.
        assertEquals("Warehouse North|Early shift|Wolf Clara|Koch Ben|Late shift|Koch Ben|", rowTexts(list(activity)));
        // Pull to refresh brings a shift the office added meanwhile.
        addShift(1108, 104, 602, 60, 300);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestHost.waitFor(() -> rowTexts(list(activity)).contains("Sommer Emil"));

        typeId(activity, "1003");
        TestHost.waitFor(() -> shift(1001).optLong("beginConfirmTime") != 0);
        scanQr(activity, "1003");
        answer(activity, R.string.time_schedule_new_break_begin);
        TestHost.waitFor(() -> shift(1001).toString().contains("actualBegin"));
        typeId(activity, "1003");
        TestHost.waitFor(() -> shift(1001).toString().contains("actualEnd"));
        assertEquals(1, shift(1001).getJSONArray("breaks").length());
        assertEquals("checkin/1001", pictures().get(0));
    }

    static void scanTag(ActivityController<MainActivity> controller, String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, NfcTagStandIn.tag(new byte[]{4, 1, 2, 3, 4, 5, 6}, false, true, message));
        controller.pause().newIntent(intent).resume();
    }

    static int breakRows(int tms) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProviderAssignmentBreak.CONTENT_URI, null, "tms=?", new String[]{String.valueOf(tms)}, null);
        int rows = c.getCount();
        c.close();
        return rows;
    }

    @Test
    public void withoutServerABreakIsBegunAndEndedInItsOwnRow() throws Exception {
        MainActivity activity = openTerminal().get();
        typeId(activity, "1003");
        TestHost.waitFor(() -> shift(1001).optLong("beginConfirmTime") != 0);
        BackendStandIn.stop();

        typeId(activity, "1003");
        answer(activity, R.string.time_schedule_new_break_begin);
        typeId(activity, "1003");
        TestHost.waitFor(() -> endedRow(1001));
        assertEquals(1, breakRows(1001));
    }

    @Test
    public void aCachedShiftThatEndsAsItStartsEndsTheWalkToTheCurrentEnd() throws Exception {
        long start = System.currentTimeMillis() + 86400000L;
        ContentValues row = new ContentValues();
        row.put("tms_id", 1009);
        row.put("stf_id", 109);
        row.put("next_schedule", start);
        row.put("next_schedule_end", start);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderAssignmentLastNext.CONTENT_URI, row);

        Thread walk = new Thread(() -> ModelLastNextSchedule.getLastNextScheduleFromDb(109, 1001, start));
        walk.setDaemon(true);
        walk.start();
        walk.join(5000);
        assertFalse(walk.isAlive());
    }

    static boolean endedRow(int tms) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProviderAssignmentBreak.CONTENT_URI, null, "tms=? AND actualEnd IS NOT NULL", new String[]{String.valueOf(tms)}, null);
        boolean ended = c.getCount() > 0;
        c.close();
        return ended;
    }

    @Test
    public void tagOfAWorkerWithoutShiftCreatesOneAndTwoShiftsOfferAPicker() throws Exception {
        ActivityController<MainActivity> controller = openTerminal();
        scanTag(controller, "1004");
        TestHost.waitFor(() -> BackendStandIn.data().optJSONArray("createdShifts").length() == 1);
        JSONObject created = BackendStandIn.data().getJSONArray("createdShifts").getJSONObject(0);
        assertEquals(104, created.getInt("user"));
        int createdId = created.getInt("id");
        TestHost.waitFor(() -> pictures().contains("checkin/" + createdId));

        addShift(1101, 103, 602, -2, 300);
        typeId(controller.get(), "1003");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView() == null);
        ListView picker = (ListView) ((android.view.ViewGroup) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(2, picker.getAdapter().getCount());
        int extra = ((ModelScheduleAssignment) picker.getAdapter().getItem(0)).getId() == 1101 ? 0 : 1;
        shadowOf(picker).performItemClick(extra);
        TestHost.waitFor(() -> shift(1101).optLong("beginConfirmTime") != 0);
        assertEquals(0, shift(1001).optLong("beginConfirmTime"));
        TestHost.waitFor(() -> pictures().contains("checkin/1101"));
        Thread.sleep(500);
        TestHost.waitFor(() -> true);
        assertEquals(1, java.util.Collections.frequency(pictures(), "checkin/1101"));
    }

    @Test
    public void aGlobalTerminalMarksTooEarlyScansAndAnIdWithoutDigitsIsInvalid() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("terminal", "terminal", "1234", FEATURE.TIME_SCHEDULE_JOB);
        Session.userid = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        addShift(1102, 104, 601, 240, 600);
        TestHost.waitFor(() -> list(activity).getAdapter().getCount() > 0);

        // (an earlier offline test's queued picture may still arrive: only this test's kinds count)
        typeId(activity, "1004");
        TestHost.waitFor(() -> pictures().contains("attempt/1102"));
        assertFalse(pictures().contains("checkin/1102"));
        assertEquals(0, shift(1102).optLong("beginConfirmTime"));

        typeId(activity, "abc");
        TestHost.waitFor(() -> activity.getString(R.string.scan_tag_invalid).equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        assertEquals(1, pictures().stream().filter(p -> p.startsWith("attempt/")).count());
    }
}
