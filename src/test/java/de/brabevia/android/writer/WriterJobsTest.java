package de.brabevia.android.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;
import nfctag.NfcTagStandIn;

@RunWith(RobolectricTestRunner.class)
public class WriterJobsTest {

    static void scan(Activity activity, String code) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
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
}
