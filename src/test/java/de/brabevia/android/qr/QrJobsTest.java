package de.brabevia.android.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.client.android.Intents;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.downloader.HttpDownloaderFactory;
import de.brabevia.android.downloader.request.RequestBookResource;
import de.brabevia.android.downloader.response.ResponseBookResource;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.models.ModelStorage;
import de.brabevia.android.signature.SignatureActivity;
import de.brabevia.android.util.PreferenceHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {

    /** Hands in the camera's answer for the scan the activity started last. */
    static void scan(Activity activity, String code) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    /** Picks a number in the open DialogPicker and confirms it. */
    static void pick(AppCompatActivity activity, int number) {
        TestHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static JSONObject booking(int workerId, int resId) throws Exception {
        JSONArray bookings = BackendStandIn.data().getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            if (b.getInt("toId") == workerId && b.getInt("resId") == resId) {
                return b;
            }
        }
        return null;
    }

    static int stock(int storageId, int resId) {
        try {
            return stockAt(storageId, resId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int stockAt(int storageId, int resId) throws Exception {
        JSONArray storages = BackendStandIn.data().getJSONArray("storages");
        for (int i = 0; i < storages.length(); i++) {
            if (storages.getJSONObject(i).getInt("id") == storageId) {
                JSONArray content = storages.getJSONObject(i).getJSONArray("content");
                for (int j = 0; j < content.length(); j++) {
                    if (content.getJSONObject(j).getInt("resId") == resId) {
                        return content.getJSONObject(j).getInt("count");
                    }
                }
            }
        }
        return -1;
    }

    /** J23: search a worker, open their resources, book two drills by scanning, return one by tapping. */
    @Test
    public void resourcesOfAWorker() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        PreferenceHelper.setSelectedStorage(new ModelStorage(401, "Main store", "MS"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((EditText) main.findViewById(R.id.searchEdit)).setText("Ko");
        main.findViewById(R.id.buttonSearch).performClick();
        ListView workers = (ListView) main.findViewById(R.id.workersList);
        TestHost.waitFor(() -> workers.getAdapter().getCount() == 1);
        shadowOf(workers).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), open.getComponent().getClassName());

        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, open).setup().get();
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        TestHost.waitFor(() -> booked.getVisibility() == View.VISIBLE);
        assertEquals(1, booked.getAdapter().getCount());

        qr.findViewById(R.id.qrscan).performClick();
        scan(qr, "301;201;Drill BX-200");
        pick(qr, 2);
        TestHost.waitFor(() -> booked.getAdapter().getCount() == 2);
        assertEquals(2, booking(102, 301).getInt("count"));
        assertEquals(1, stock(401, 301));

        shadowOf(booked).performItemClick(0);
        pick(qr, 1);
        TestHost.waitFor(() -> stock(401, 301) == 2);
        assertEquals(1, booking(102, 301).getInt("count"));
    }

    /** J24: choose a storage from the worker search, list its contents, filter them and pick a count. */
    @Test
    public void storages() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.getSupportActionBar().getCustomView().performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        StorageActivity storages = Robolectric.buildActivity(StorageActivity.class, request).setup().get();
        ListView list = (ListView) storages.findViewById(R.id.storageList);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        assertTrue(storages.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(storages).getResultIntent());
        assertEquals("Van 7", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(402, PreferenceHelper.getSelectedStorage().getId());

        Intent open = new Intent().putExtra(StorageContentActivity.EXTRA_STORAGE_ID, 402)
                .putExtra(StorageContentActivity.EXTRA_PICK_RES, true);
        StorageContentActivity content = Robolectric.buildActivity(StorageContentActivity.class, open).setup().get();
        ListView resources = (ListView) content.findViewById(R.id.resourceList);
        TestHost.waitFor(() -> resources.getAdapter().getCount() == 2);
        SearchView search = (SearchView) ((Toolbar) content.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("Ca", false);
        TestHost.waitFor(() -> resources.getAdapter().getCount() == 1);
        assertEquals("Cable ties (100)", ((TextView) resources.getAdapter().getView(0, null, resources).findViewById(R.id.title)).getText().toString());

        shadowOf(resources).performItemClick(0);
        pick(content, 7);
        assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
        assertEquals(303, shadowOf(content).getResultIntent().getIntExtra(StorageContentActivity.EXTRA_RES_ID, 0));
        assertEquals(7, shadowOf(content).getResultIntent().getIntExtra(StorageContentActivity.EXTRA_RES_COUNT, 0));
    }

    /** J25: two outbound items of a worker are selected, signed by drawing, and the receipt is created. */
    @Test
    public void receiptWithSignature() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        PreferenceHelper.setSelectedStorage(new ModelStorage(401, "Main store", "MS"));
        for (int resId : new int[]{301, 303}) {
            new HttpDownloaderFactory<ResponseBookResource>().getSyncDownloader(null, ResponseBookResource.class)
                    .download(new RequestBookResource(resId, new Date(), 101, 103, 1, 401));
        }
        Intent open = new Intent().putExtra(QrScanActivity.EXTRA_WORKER, new ModelWorker(103, "1003", "Wolf", "Clara", "", false));
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, open).setup().get();
        // A return on the Resources tab shows on the Inbound tab, which the pager has kept since the start.
        ListView booked = (ListView) qr.findViewById(R.id.scannedList);
        TestHost.waitFor(() -> booked.getAdapter().getCount() == 2);
        shadowOf(booked).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> stock(401, 301) + stock(401, 303) == 22);
        ((ViewPager) qr.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView inbound = (RecyclerView) qr.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.receipt_list);
        TestHost.waitFor(() -> inbound.getAdapter().getItemCount() == 1);
        ((ViewPager) qr.findViewById(R.id.pager)).setCurrentItem(2);
        ReceiptFragment outbound = (ReceiptFragment) qr.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        RecyclerView list = (RecyclerView) outbound.getView().findViewById(R.id.receipt_list);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        outbound.getView().findViewById(R.id.receipt_fab).performClick();

        File picture = File.createTempFile("signature", ".png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ShadowActivity shadow = shadowOf(qr);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), request.getComponent().getClassName());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(SignatureActivity.EXTRA_TYPE, SignatureActivity.TYPE_SIGNATURE)
                .putExtra(SignatureActivity.EXTRA_PATH, picture.getPath()));

        TestHost.waitFor(() -> qr.getString(R.string.qr_receipts_success).equals(TestHost.latestToast()));
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 0);
        JSONObject receipt = BackendStandIn.data().getJSONArray("receipts").getJSONObject(0);
        assertEquals("outbound", receipt.getString("type"));
        assertEquals(2, receipt.getJSONArray("items").length());
        assertTrue(receipt.getBoolean("signed"));
        assertEquals(1, BackendStandIn.data().getJSONArray("signatures").length());
    }
}
