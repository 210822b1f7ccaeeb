package de.brabevia.android.qr;

import static de.brabevia.android.qr.QrJobsTest.pick;
import static de.brabevia.android.qr.QrJobsTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.downloader.HttpDownloaderFactory;
import de.brabevia.android.downloader.request.RequestBookResource;
import de.brabevia.android.downloader.request.RequestStorageContent;
import de.brabevia.android.downloader.response.ResponseBookResource;
import de.brabevia.android.downloader.response.ResponseStorageContent;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.android.qr.models.ModelStorage;
import de.brabevia.android.signature.SignatureActivity;
import de.brabevia.android.util.PreferenceHelper;
import nfctag.NfcTagStandIn;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class QrRulesTest {

    private QrScanActivity openBen(int storageId) {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        PreferenceHelper.setSelectedStorage(new ModelStorage(storageId, "Storage", "S"));
        Intent open = new Intent().putExtra(QrScanActivity.EXTRA_WORKER, new ModelWorker(102, "1002", "Koch", "Ben", "", false));
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, open).setup().get();
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        TestHost.waitFor(() -> booked.getVisibility() == View.VISIBLE);
        return qr;
    }

    /** Waits until the latest dialog shows this message (progress dialogs come and go before it). */
    private AlertDialog dialogSaying(String message) {
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void expectToast(QrScanActivity qr, int text) {
        TestHost.waitFor(() -> qr.getString(text).equals(TestHost.latestToast()));
    }

    /** A scanned staff code opens that worker; an unknown one says so. */
    @Test
    public void workerByScannedCode() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.qr_button).performClick();
        scan(main, "04B2C3D4E5");
        TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(102, ((ModelWorker) shadowOf(main).getNextStartedActivity().getSerializableExtra(QrScanActivity.EXTRA_WORKER)).getId());

        main.findViewById(R.id.qr_button).performClick();
        scan(main, "0000000");
        TestHost.waitFor(() -> main.getString(R.string.error_empl_notfound).equals(TestHost.latestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Without a chosen storage nothing can be booked, so the screen does not open. */
    @Test
    public void needsAStorage() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        Intent open = new Intent().putExtra(QrScanActivity.EXTRA_WORKER, new ModelWorker(102, "1002", "Koch", "Ben", "", false));
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, open).setup().get();
        assertTrue(qr.isFinishing());
        assertEquals(qr.getString(R.string.qr_storage_none), TestHost.latestToast());
    }

    /** Codes that cannot be booked: unreadable, not in this storage, and returning what is not booked. */
    @Test
    public void refusedScans() {
        QrScanActivity qr = openBen(402);
        qr.findViewById(R.id.qrscan).performClick();
        scan(qr, "x;y;z");
        expectToast(qr, R.string.qr_bad_code);

        qr.findViewById(R.id.qrscan).performClick();
        scan(qr, "304;202;Safety gloves");
        expectToast(qr, R.string.qr_storage_no_item);

        qr.findViewById(R.id.qrreturn).performClick();
        scan(qr, "301;201;Drill BX-200");
        expectToast(qr, R.string.qr_res_not_booked);
    }

    /** Booking down to the stock warning level warns with the count left. */
    @Test
    public void lowStockWarns() {
        QrScanActivity qr = openBen(401);
        qr.findViewById(R.id.qrscan).performClick();
        scan(qr, "301;201;Drill BX-200");
        pick(qr, 2);
        assertTrue(dialogSaying("Only 1 item is left in the storage.").isShowing());
    }

    /** Returning the whole count closes the booking: it leaves the list and nothing is left to return. */
    @Test
    public void fullReturnLeavesTheList() {
        QrScanActivity qr = openBen(401);
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        assertEquals(1, booked.getAdapter().getCount());
        shadowOf(booked).performItemClick(0);
        dialogSaying(qr.getString(R.string.qr_res_return_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> booked.getAdapter().getCount() == 0);
        assertEquals(View.GONE, qr.findViewById(R.id.qrreturn).getVisibility());
    }

    /** A receipt signed with a staff card: another worker's card is refused, their own creates it. */
    @Test
    public void receiptByStaffCard() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        PreferenceHelper.setSelectedStorage(new ModelStorage(401, "Main store", "MS"));
        new HttpDownloaderFactory<ResponseBookResource>().getSyncDownloader(null, ResponseBookResource.class)
                .download(new RequestBookResource(302, new Date(), 101, 103, 1, 401));
        Intent open = new Intent().putExtra(QrScanActivity.EXTRA_WORKER, new ModelWorker(103, "1003", "Wolf", "Clara", "", false));
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, open).setup().get();
        ((ViewPager) qr.findViewById(R.id.pager)).setCurrentItem(2);
        ReceiptFragment outbound = (ReceiptFragment) qr.getSupportFragmentManager().getFragments().get(2);
        RecyclerView list = (RecyclerView) outbound.getView().findViewById(R.id.receipt_list);

        for (String card : new String[]{"04B2C3D4E5", "04C3D4E5F6"}) {
            TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            list.getChildAt(0).performClick();
            outbound.getView().findViewById(R.id.receipt_fab).performClick();
            Intent request = shadowOf(qr).getNextStartedActivityForResult().intent;
            shadowOf(qr).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(SignatureActivity.EXTRA_TYPE, SignatureActivity.TYPE_IDENTIFICATION)
                    .putExtra(SignatureActivity.EXTRA_IDENTIFICATION, card));
            if (card.startsWith("04B2")) {
                expectToast(qr, R.string.qr_receipts_no_identification);
            }
        }
        expectToast(qr, R.string.qr_receipts_success);
        JSONObject receipt = BackendStandIn.data().getJSONArray("receipts").getJSONObject(0);
        assertEquals("04C3D4E5F6", receipt.getString("identification"));
        assertEquals(1, BackendStandIn.data().getJSONArray("receipts").length());
    }

    /** A resource tag held to the QR screen asks whether to book or return while something is booked. */
    @Test
    public void resourceTagAsksBookOrReturn() throws Exception {
        QrScanActivity qr = openBen(401);
        Tag tag = NfcTagStandIn.tag(new byte[]{4, 6, 6, 6, 6, 6, 6}, false, true,
                new NdefMessage(NdefRecord.createUri("polish-site.example/id:301")));
        qr.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        dialogSaying(qr.getString(R.string.qr_dialog_nfc)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(qr, 1);
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        TestHost.waitFor(() -> booked.getAdapter().getCount() == 2);
        assertEquals(2, BackendStandIn.data().getJSONArray("storages").getJSONObject(0).getJSONArray("content").getJSONObject(0).getInt("count"));
    }

    /** A resource tag held to the worker search before a worker was chosen is read once the QR screen opens. */
    @Test
    public void aResourceTagHandedOnFromTheWorkerSearchIsRead() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        PreferenceHelper.setSelectedStorage(new ModelStorage(401, "Storage", "S"));
        Tag tag = NfcTagStandIn.tag(new byte[]{4, 6, 6, 6, 6, 6, 6}, false, true,
                new NdefMessage(NdefRecord.createUri("polish-site.example/id:301")));
        Intent open = new Intent().putExtra(QrScanActivity.EXTRA_WORKER, new ModelWorker(103, "1003", "Wolf", "Clara", "", false))
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, open).setup().get();
        pick(qr, 1);
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        TestHost.waitFor(() -> booked.getAdapter() != null && booked.getAdapter().getCount() == 1);
        assertEquals(2, QrJobsTest.stock(401, 301));
    }

    /** Offline a booking is answered from the local tables and queued for the synchronizer. */
    @Test
    public void offlineBookingIsQueued() {
        QrScanActivity qr = openBen(401);
        new HttpDownloaderFactory<ResponseStorageContent>().getSyncDownloader(null, ResponseStorageContent.class)
                .download(new RequestStorageContent(401));
        BackendStandIn.stop();
        qr.findViewById(R.id.qrscan).performClick();
        scan(qr, "301;201;Drill BX-200");
        pick(qr, 2);
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        TestHost.waitFor(() -> booked.getAdapter().getCount() == 2);
        Cursor queued = qr.getContentResolver().query(ProviderToPlanResource.CONTENT_URI, ProviderToPlanResource.available, null, null, null);
        assertTrue(queued.moveToFirst());
        assertEquals(301, queued.getInt(1));
        assertEquals(2, queued.getInt(8));
        assertEquals(1, queued.getCount());
        queued.close();
    }
}
