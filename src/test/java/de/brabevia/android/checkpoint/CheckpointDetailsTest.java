package de.brabevia.android.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.custom_layout.CustomLayoutActivity;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class CheckpointDetailsTest {

    @Test
    public void tappedCheckpointShowsItsScansAndEventsAndAddsAnEvent() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView tour = main.findViewById(R.id.scannedList);
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, CheckpointTourTest.checkpointTag(801))).resume();
        CheckpointTourTest.chooseTour(0);
        TestHost.waitFor(() -> tour.getAdapter() != null && tour.getAdapter().getItemCount() == 3);

        // 803 already has an event of an earlier round (stand-in data)
        tour.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        CheckpointDetailsActivity activity = Robolectric.buildActivity(CheckpointDetailsActivity.class, details).setup().get();
        assertEquals("Roof access", ((TextView) activity.findViewById(R.id.checkpoint_name)).getText().toString());
        RecyclerView occasions = activity.findViewById(R.id.checkpoint_occasions_parent);
        TestHost.waitFor(() -> occasions.getAdapter().getItemCount() > 0);
        occasions.measure(0, 0);
        occasions.layout(0, 0, 1000, 1000);
        assertEquals(1, occasions.getAdapter().getItemCount());
        String row = ((TextView) occasions.findViewHolderForAdapterPosition(0).itemView).getText().toString();
        assertEquals(true, row.startsWith("Event: "));

        activity.findViewById(R.id.checkpoint_add_occasion).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomLayoutActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(803, add.getIntExtra(CustomLayoutActivity.EXTRA_CHECKPOINT, -1));
        assertEquals(502, add.getIntExtra(CustomLayoutActivity.EXTRA_JOB, -1));
        assertEquals(3, add.getIntExtra(CustomLayoutActivity.EXTRA_CHECKPOINT_TOUR_SORT, -1));
    }
}
