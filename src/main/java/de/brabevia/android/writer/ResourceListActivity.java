/*
 * Hosts the resource list for one heading and writes the chosen resource to an NFC tag. Selecting
 * a resource stores it and opens a progress dialog. While the activity is resumed, NFC foreground
 * dispatch routes discovered tags back here through onNewIntent. That method writes the stored
 * resource with NfcTagWriter, vibrates and reports the outcome. Dismissing the dialog clears the
 * stored resource, so each selection leads to at most one write, and tags scanned with nothing
 * selected are ignored.
 */
package de.brabevia.android.writer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.writer.helpers.NfcTagWriter;
import de.brabevia.android.writer.helpers.OnResourceSelectedListener;
import de.brabevia.zlog.ZLog;

public class ResourceListActivity extends AppCompatActivity implements
        OnResourceSelectedListener, IToolbarHostActivity {

    /**
     * Extra key for the heading id; the heading list puts the tapped row's _id here.
     */
    public static final String INTENT_RES_ID = "de.brabevia.android.writer.res_id";
    private ModelResource selectedResource;
    private PendingIntent mPendingIntent;
    private NfcProgressDialog dialog;
    private NfcAdapter mNfcAdapter;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);

        setTitle(R.string.feature_writer);

        // Without the extra, the heading id defaults to 0.
        int resHeadingId = getIntent().getIntExtra(INTENT_RES_ID, 0);

        ResourceListFragment resFragment = ResourceListFragment
                .getInstance(resHeadingId);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, resFragment).commit();

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Missing or disabled NFC only warns here; onResourceSelected refuses to open the writer
        // dialog in both cases.
        if (mNfcAdapter == null) {
            Toast.makeText(this, R.string.scan_no_nfc, Toast.LENGTH_LONG)
                    .show();
        } else if (!mNfcAdapter.isEnabled()) {
            Toast.makeText(this, R.string.scan_nfc_off, Toast.LENGTH_LONG)
                    .show();
        }

        // SINGLE_TOP makes the dispatched tag intent reach this running instance through
        // onNewIntent rather than starting a new one.
        Intent intent = new Intent(this, getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires.
        mPendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_MUTABLE);

        // Setup an intent filter for all MIME based dispatches
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        // The second filter matches tag discoveries that carry no data type.
        mFilters = new IntentFilter[]{ndef,
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};

        mTechLists = new String[][]{new String[]{NfcV.class.getName(),
                NfcF.class.getName(), NfcA.class.getName(),
                NfcB.class.getName(),}};
    }

    @Override
    public void onResume() {
        super.onResume();
        ZLog.e("onResume");
        // Tries the adapter lookup again in case onCreate got none.
        if (mNfcAdapter == null) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        if (mNfcAdapter != null) {
            // Foreground dispatch is on only while the activity is resumed and is turned off in
            // onPause, as the NFC API requires.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
                    mFilters, mTechLists);
        }
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        ZLog.e("onPause");
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onResourceSelected(ModelResource resource) {
        // The resource is stored only when NFC can be used, so a tag arriving later has something
        // to write.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            selectedResource = resource;

            dialog = new MyNfcWriterDialog(this);
            dialog.show(getSupportFragmentManager(), "dialog");

        } else {
            UiHelper.createErrorToast(this, R.string.scan_nfc_off);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tags that arrive while no resource is selected are ignored.
        if (intent != null && selectedResource != null) {
            Parcelable data;

            data = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (data != null) {
                ZLog.e("tag not null");
                Tag tag = (Tag) data;
                NfcTagWriter writer = new NfcTagWriter(selectedResource);
                boolean ok = writer.writeTag(tag);

                // Vibrate on write
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 500 ms on every write attempt, whether or not it succeeded.
                v.vibrate(500);

                // Dismissing runs MyNfcWriterDialog.onDismiss, which clears selectedResource so
                // the next tag is not written again.
                dialog.dismiss();

                if (ok) {
                    Toast.makeText(this, R.string.writer_nfc_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    UiHelper.createErrorToast(this, R.string.writer_nfc_failed);
                }
            }

        }
    }

    public void resetSelectedResource() {
        selectedResource = null;
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * Dialog that clears the host's selected resource when it closes. The framework recreates the
     * fragment through the no-argument constructor, and in that case the host comes from
     * getActivity().
     */
    public static class MyNfcWriterDialog extends NfcProgressDialog {

        private final ResourceListActivity activity;

        public MyNfcWriterDialog() {
            this.activity = null;
        }

        public MyNfcWriterDialog(ResourceListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ResourceListActivity host = activity != null
                    ? activity : (ResourceListActivity) getActivity();
            if (host != null) {
                host.resetSelectedResource();
            }
            ZLog.e("onDismiss");
        }
    }

}
