package de.brabevia.android.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;

import backend.BackendStandIn;
import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.presenters.CheckpointListPresenter;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class WarningFormTest {

    @Test
    public void plainWarningIsSentWithPicturesAndTheFormResets() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckpointListFragment list = (CheckpointListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        new CheckpointListPresenter(list, BrabeviaApplication.getCheckpointBus()).createNewEvent(new ModelOccasion(0, new Date()));

        Intent started = shadowOf(main).getNextStartedActivity();
        CheckpointWarningActivity activity = Robolectric.buildActivity(CheckpointWarningActivity.class, started).setup().get();
        Spinner types = activity.findViewById(R.id.warning_type);
        TestHost.waitFor(() -> types.getCount() == 4);
        types.setSelection(1);
        ((EditText) activity.findViewById(R.id.warning_text)).setText("Fence damaged at the gate");
        Fragment form = activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (String name : new String[]{"w1.png", "w2.png"}) {
            form.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(EventDetailsTest.pictureFile(name)))));
        }
        LinearLayout photos = activity.findViewById(R.id.warning_photo_container);
        assertEquals(2, photos.getChildCount());

        // no job chosen yet
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        assertEquals(activity.getString(R.string.scan_job_select), TestHost.latestToast());

        activity.findViewById(R.id.jobSelectView).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        JobSelectActivity jobs = Robolectric.buildActivity(JobSelectActivity.class, search).setup().get();
        ((EditText) jobs.findViewById(R.id.searchEdit)).setText("Office");
        jobs.findViewById(R.id.buttonSearch).performClick();
        ListView found = jobs.findViewById(R.id.workersList);
        TestHost.waitFor(() -> found.getCount() > 0);
        shadowOf(found).performItemClick(0);
        shadowOf(activity).receiveResult(search, shadowOf(jobs).getResultCode(), shadowOf(jobs).getResultIntent());

        shadowOf(activity).clickMenuItem(R.id.menu_send);
        TestHost.waitFor(() -> photos.getChildCount() == 0);
        assertEquals("", ((EditText) activity.findViewById(R.id.warning_text)).getText().toString());
        JSONObject event = BackendStandIn.data().getJSONArray("events").getJSONObject(1);
        assertEquals("Fence damaged at the gate", event.getString("description"));
        assertEquals(502, event.getInt("job_id"));
        assertEquals(2, event.getInt("type"));
        assertEquals(2, event.getJSONArray("pictures").length());
    }

    @Test
    public void chosenTypeOutlivesRecreation() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        Intent intent = new Intent().putExtra(CheckpointWarningActivity.EXTRA_EVENT,
                new de.brabevia.android.checkpoint.models.ModelEvent(new ModelOccasion(801, new Date())));
        ActivityController<CheckpointWarningActivity> controller = Robolectric.buildActivity(CheckpointWarningActivity.class, intent).setup();
        Spinner types = controller.get().findViewById(R.id.warning_type);
        TestHost.waitFor(() -> types.getCount() == 4);
        types.setSelection(2);

        Spinner recreated = controller.recreate().get().findViewById(R.id.warning_type);
        TestHost.waitFor(() -> recreated.getCount() == 4);
        assertEquals(2, recreated.getSelectedItemPosition());
    }

    @Test
    public void failedSendKeepsTheForm() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        Intent intent = new Intent().putExtra(CheckpointWarningActivity.EXTRA_EVENT,
                new de.brabevia.android.checkpoint.models.ModelEvent(new ModelOccasion(801, new Date())));
        CheckpointWarningActivity activity = Robolectric.buildActivity(CheckpointWarningActivity.class, intent).setup().get();
        Spinner types = activity.findViewById(R.id.warning_type);
        TestHost.waitFor(() -> types.getCount() == 4);
        ((EditText) activity.findViewById(R.id.warning_text)).setText("Door left open");
        BackendStandIn.stop();

        shadowOf(activity).clickMenuItem(R.id.menu_send);
        TestHost.waitFor(() -> activity.getString(R.string.error_unknown).equals(TestHost.latestToast()));
        assertEquals("Door left open", ((EditText) activity.findViewById(R.id.warning_text)).getText().toString());
    }
}
