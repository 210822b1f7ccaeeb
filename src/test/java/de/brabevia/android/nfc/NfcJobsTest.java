package de.brabevia.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.nfc.database.ProviderJob;
import de.brabevia.android.nfc.database.ProviderPlanedResource;
import nfctag.NfcTagStandIn;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {

    static Intent tagIntent(byte[] uid, String uri) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                NfcTagStandIn.tag(uid, false, true, new NdefMessage(NdefRecord.createUri(uri))));
    }

    static int rows(android.net.Uri uri) {
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** J26: the first use caches jobs and resources, a job is chosen, a resource tag books one unit for it. */
    @Test
    public void nfcBooking() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(main).getNextStartedService();
        while (service.getComponent() == null || !ServiceOnNewLogin.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(main).getNextStartedService();
        }
        Robolectric.buildService(ServiceOnNewLogin.class, service).create().get().onHandleIntent(service);
        assertEquals(2, rows(ProviderJob.CONTENT_URI));
        assertEquals(1, rows(ProviderPlanedResource.CONTENT_URI));

        ((EditText) main.findViewById(R.id.searchEdit)).setText("");
        main.findViewById(R.id.buttonSearch).performClick();
        ListView jobs = (ListView) main.findViewById(R.id.workersList);
        TestHost.waitFor(() -> jobs.getAdapter().getCount() == 2);
        shadowOf(jobs).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertNotNull(open.getSerializableExtra(NfcActivity.EXTRA_JOB));

        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, open).setup();
        ListView mine = (ListView) controller.get().findViewById(R.id.scannedList);
        TestHost.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);

        controller.newIntent(tagIntent(new byte[]{4, 1, 2, 3, 4, 5, 6}, "polish-site.example/NFC-301"));
        TestHost.waitFor(() -> mine.getAdapter().getCount() == 2);
        JSONArray bookings = BackendStandIn.data().getJSONArray("bookings");
        JSONObject booked = bookings.getJSONObject(bookings.length() - 1);
        assertEquals(301, booked.getInt("resId"));
        assertEquals(101, booked.getInt("toId"));
        assertEquals(501, booked.getInt("jobId"));
    }

    /** Tags that cannot be booked say why; a tag written for a resource without NFC number books it by its id. */
    @Test
    public void nfcTagRules() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.NFC);
        ActivityController<NfcActivity> mine = Robolectric.buildActivity(NfcActivity.class, new Intent()).setup();
        mine.newIntent(tagIntent(new byte[]{4, 3, 3, 3, 3, 3, 3}, "polish-site.example/NFC-301"));
        assertEquals(mine.get().getString(R.string.scan_job_select), TestHost.latestToast());

        Intent open = new Intent().putExtra(NfcActivity.EXTRA_JOB, new ModelJob(501, "J-501", "Warehouse North"));
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, open).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.scannedList);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        controller.newIntent(tagIntent(new byte[]{4, 4, 4, 4, 4, 4, 4}, "polish-site.example/NFC-999"));
        TestHost.waitFor(() -> controller.get().getString(R.string.error_res_notfound).equals(TestHost.latestToast()));

        controller.newIntent(tagIntent(new byte[]{4, 5, 5, 5, 5, 5, 5}, "polish-site.example/id:304"));
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
        JSONArray bookings = BackendStandIn.data().getJSONArray("bookings");
        assertEquals(304, bookings.getJSONObject(bookings.length() - 1).getInt("resId"));
    }
}
