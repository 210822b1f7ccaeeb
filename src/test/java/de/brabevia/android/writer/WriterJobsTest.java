package de.brabevia.android.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.checkpoint.helpers.nfc.INfcReaderCallback;
import de.brabevia.android.checkpoint.helpers.nfc.NfcContent;
import de.brabevia.android.checkpoint.helpers.nfc.NfcReaderTask;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelWorker;
import nfctag.NfcTagStandIn;

@RunWith(RobolectricTestRunner.class)
public class WriterJobsTest {

    static void scan(Activity activity, String code) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    static Intent tagIntent(byte[] uid, boolean ultralight, NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                NfcTagStandIn.tag(uid, ultralight, true, message));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** J27: a scanned code and a resource tag each show the resource, its heading and NFC number. */
    @Test
    public void resourceInformation() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.RESOURCE_INFO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        main.findViewById(R.id.showQrScanner).performClick();
        scan(main, "302;201;Angle grinder");
        TestHost.waitFor(() -> text(main, R.id.info_resource_name).equals("Angle grinder"));
        assertEquals("Group: Power tools", text(main, R.id.info_res_header));
        assertEquals("NFC number: NFC-302", text(main, R.id.info_res_nfc_number));

        controller.newIntent(tagIntent(new byte[]{4, 9, 9, 9, 9, 9, 9}, false,
                new NdefMessage(NdefRecord.createUri("polish-site.example/id:304"))));
        TestHost.waitFor(() -> text(main, R.id.info_resource_name).equals("Safety gloves"));
        assertEquals("Group: Consumables", text(main, R.id.info_res_header));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.info_res_nfc_number).getVisibility());

        main.findViewById(R.id.showQrScanner).performClick();
        scan(main, "999;201;Unknown");
        TestHost.waitFor(() -> main.getString(R.string.info_error_no_resource).equals(TestHost.latestToast()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.info_resource_name).getVisibility());
    }

    /** J28: a heading opens its resources, one is chosen and the next tag gets its URI. */
    @Test
    public void writeResourceTags() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC_WRITER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView headings = (ListView) main.findViewById(R.id.resourceList);
        TestHost.waitFor(() -> headings.getAdapter().getCount() == 2);
        shadowOf(headings).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        ActivityController<ResourceListActivity> controller = Robolectric.buildActivity(ResourceListActivity.class, open).setup();
        ListView resources = (ListView) controller.get().findViewById(R.id.resourceList);
        TestHost.waitFor(() -> resources.getAdapter() != null && resources.getAdapter().getCount() == 2);
        shadowOf(resources).performItemClick(1);
        TestHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);

        byte[] uid = {4, 7, 7, 7, 7, 7, 7};
        controller.newIntent(tagIntent(uid, false, null));
        assertEquals(controller.get().getString(R.string.writer_nfc_success), ShadowToast.getTextOfLatestToast());
        assertEquals("polish-site.example/id:304", new String(NfcTagStandIn.message(uid).getRecords()[0].getPayload(), 1, 26));
    }

    /** J29: a checkpoint is chosen, the tag gets its encrypted id, the write time is uploaded and the tag reads back as that checkpoint. */
    @Test
    public void writeCheckpointTags() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC_WRITER_CHECKPOINT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(4).performClick();

        byte[] uid = {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        Intent tagIntent = tagIntent(uid, true, null);
        controller.newIntent(tagIntent);
        TestHost.waitFor(() -> BackendStandIn.data().optJSONArray("tagWrites").length() == 1);
        assertEquals(804, BackendStandIn.data().getJSONArray("tagWrites").getJSONObject(0).getInt("checkpointId"));

        final NfcContent[] read = new NfcContent[1];
        new NfcReaderTask(new INfcReaderCallback() {
            public void onNfcReadStart() {
            }

            public void onNfcReadFailed() {
            }

            public void onNfcReadCanceled() {
            }

            public void onNfcReadDone(NfcContent content) {
                read[0] = content;
            }
        }).execute((Tag) tagIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        TestHost.waitFor(() -> read[0] != null);
        assertEquals(804, read[0].getValue());
    }

    /** J30: a worker is chosen, the staff card gets their identification and is recorded at the server. */
    @Test
    public void writeStaffCards() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC_WRITER_WORKER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.searchEdit)).setText("o");
        main.findViewById(R.id.buttonSearch).performClick();
        ListView workers = (ListView) main.findViewById(R.id.workersList);
        TestHost.waitFor(() -> workers.getAdapter().getCount() == 3);
        int wolf = 0;
        while (((ModelWorker) workers.getAdapter().getItem(wolf)).getId() != 103) {
            wolf++;
        }
        shadowOf(workers).performItemClick(wolf);

        byte[] uid = {4, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};
        controller.newIntent(tagIntent(uid, false, null));
        TestHost.waitFor(() -> BackendStandIn.data().optJSONArray("staffCards").length() == 1);
        JSONObject card = BackendStandIn.data().getJSONArray("staffCards").getJSONObject(0);
        assertEquals(103, card.getInt("cardStaff"));
        assertEquals("040A0B0C0D0E0F", card.getString("nfcUid"));
        assertTrue(new String(NfcTagStandIn.message(uid).getRecords()[0].getPayload()).contains("04C3D4E5F6"));
    }

    /** Without a connection and with a blank tag the information screen says so instead of failing. */
    @Test
    public void resourceInformationFailures() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.RESOURCE_INFO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BackendStandIn.stop();
        main.findViewById(R.id.showQrScanner).performClick();
        scan(main, "302;201;Angle grinder");
        TestHost.waitFor(() -> main.getString(R.string.error_connection).equals(TestHost.latestToast()));

        controller.newIntent(tagIntent(new byte[]{4, 5, 5, 5, 5, 5, 5}, false, null));
        TestHost.waitFor(() -> main.getString(R.string.scan_tag_invalid).equals(TestHost.latestToast()));
    }

    /** A tag held with no checkpoint chosen, or a tag without Ultralight pages, is not written. */
    @Test
    public void checkpointTagMistakes() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC_WRITER_CHECKPOINT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 5);
        controller.newIntent(tagIntent(new byte[]{4, 1, 1, 1, 1, 1, 1}, true, null));
        assertEquals(main.getString(R.string.checkpoint_no_checkpoint_selected), TestHost.latestToast());

        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(1).performClick();
        controller.newIntent(tagIntent(new byte[]{4, 2, 2, 2, 2, 2, 2}, false, null));
        assertEquals(main.getString(R.string.writer_nfc_failed), TestHost.latestToast());

        // The next successful write uploads only its own time, not the failed one's.
        list.getChildAt(4).performClick();
        controller.newIntent(tagIntent(new byte[]{4, 3, 3, 3, 3, 3, 3}, true, null));
        TestHost.waitFor(() -> BackendStandIn.data().optJSONArray("tagWrites").length() > 0);
        assertEquals(1, BackendStandIn.data().getJSONArray("tagWrites").length());
        assertEquals(804, BackendStandIn.data().getJSONArray("tagWrites").getJSONObject(0).getInt("checkpointId"));
    }

    /** With NFC switched off a resource cannot be chosen for writing. */
    @Test
    public void resourceWriterNeedsNfc() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC_WRITER);
        Intent open = new Intent().putExtra(ResourceListActivity.INTENT_RES_ID, 201);
        ResourceListActivity activity = Robolectric.buildActivity(ResourceListActivity.class, open).setup().get();
        ListView resources = (ListView) activity.findViewById(R.id.resourceList);
        TestHost.waitFor(() -> resources.getAdapter() != null && resources.getAdapter().getCount() == 2);
        shadowOf(resources).performItemClick(0);
        assertEquals(activity.getString(R.string.scan_nfc_off), TestHost.latestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }
}
