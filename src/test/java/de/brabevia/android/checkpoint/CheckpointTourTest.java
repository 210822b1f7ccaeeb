package de.brabevia.android.checkpoint;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.checkpoint.helpers.nfc.ByteConverter;
import de.brabevia.android.checkpoint.helpers.nfc.NfcEncrypter;
import de.brabevia.android.license.FEATURE;
import nfctag.NfcTagStandIn;

@RunWith(RobolectricTestRunner.class)
public class CheckpointTourTest {

    /** A checkpoint tag as the tag writer makes it: page 0x27 holds the id encrypted with the uid. */
    static Tag checkpointTag(int checkpointId) {
        byte[] uid = {0x04, 0x11, 0x22, (byte) checkpointId, 0x55, 0x66, 0x77};
        Tag tag = NfcTagStandIn.tag(uid, true, false, null);
        int key = (int) new ByteConverter(new byte[]{uid[0], uid[1], uid[2], uid[3]}).toLong();
        byte[] value = ByteConverter.fromLong(new NfcEncrypter().encrypt(checkpointId, key)).getBytes();
        System.arraycopy(value, 0, NfcTagStandIn.pages(uid), 0x27 * 4, 4);
        return tag;
    }

    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    static void typeCheckpoint(MainActivity activity, String id) {
        activity.findViewById(R.id.tour_addchk).performClick();
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) typed.findViewById(R.id.input)).setText(id);
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the tour choice, takes the given tour and returns how many were offered. */
    static int chooseTour(int index) {
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(choice).clickOnItem(index);
        return choice.getListView().getCount();
    }

    @Test
    public void tourFromFirstTagToFinish() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.scannedList);

        // 801 starts both tours: the choice dialog offers them, the first is taken
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, checkpointTag(801))).resume();
        assertEquals(2, chooseTour(0));
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Main entrance", rowText(list, 0, R.id.checkpoint_name));
        assertEquals("Scanned", rowText(list, 0, R.id.checkpoint_special));

        // 803 typed out of order: the strict tour refuses it and offers an event instead
        typeCheckpoint(activity, "803");
        TestHost.waitFor(() -> activity.getString(R.string.checkpoint_error_notour_title).equals(
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // 802 marked missed by a long tap, then 803 in order completes the tour
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> "Missed".equals(rowText(list, 1, R.id.checkpoint_special)));
        typeCheckpoint(activity, "803");
        TestHost.waitFor(() -> "Scanned".equals(rowText(list, 2, R.id.checkpoint_special)));

        TestHost.waitFor(() -> BackendStandIn.data().optJSONArray("occasions").length() == 3);
        JSONArray posted = BackendStandIn.data().getJSONArray("occasions");
        for (int i = 0; i < 3; i++) {
            assertEquals(801 + i, posted.getJSONObject(i).getInt("checkpointId"));
            assertEquals(i == 1 ? 2 : 1, posted.getJSONObject(i).getInt("status"));
            assertEquals(851, posted.getJSONObject(i).getInt("tourId"));
        }

        activity.findViewById(R.id.tour_finish).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void unknownCheckpointOffersOneEventForm() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeCheckpoint(activity, "999");
        TestHost.waitFor(() -> org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() != null
                && activity.getString(R.string.checkpoint_error_notour_title).equals(
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> true);

        Intent form = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(999, form.getIntExtra("extra_checkpoint", -1));
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
