/*
 * Hosts one NfcFragment and routes each resource code into it, whether it comes from a tag read
 * while the activity is in front, from a tag in the launching intent, or from a QR scan. onCreate
 * reads the job from the launching intent, builds the PendingIntent and filters for foreground
 * dispatch, and creates or restores the fragment. onResume and onPause switch dispatch on and off,
 * so tags reach onNewIntent only while the activity is visible. Tags go through handleIntent to
 * NfcFragment.handleTag, and QR text goes straight to NfcFragment.onNfcReadDone; both paths rely
 * on nfcFragment having been created or restored in onCreate.
 */
package de.brabevia.android.nfc;

import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.brabevia.android.R;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.qr.ScannerZxingActivity;
import de.brabevia.android.qr.models.ModelQrItem;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

public class NfcActivity extends AppCompatActivity{

    /**
     * Key under which callers pass a serialized ModelJob. When it is absent, selectedJob is null,
     * the QR button is never wired up or made visible, and the fragment later refuses tag
     * bookings.
     */
    public static final String EXTRA_JOB ="de.brabevia.android.modeljob";

    private static final String LOG = "NfcActivity";
    // contains selected job entered by user from opened activity
    private ModelJob selectedJob;

    /**
     * Null when the device has no NFC hardware; onResume and onPause then skip the dispatch calls
     * entirely.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag found while it is in
     * front arrives through onNewIntent instead of starting a second instance.
     */
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    /**
     * Created fresh on first start and restored from the saved bundle after recreation;
     * handleIntent and the QR result callback both dereference it without a null check.
     */
    private NfcFragment nfcFragment;

    private View buttonQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZLog.i(LOG + ": onCreate");
        // Keeps the display awake so the activity stays resumed, and foreground dispatch stays
        // enabled, while the user holds tags to the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_nfc);
        setTitle(R.string.scan_title);

        // Check for available NFC Adapter
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A missing or disabled adapter only produces a toast. The activity still opens, so the
        // booked list shows and QR scanning still works when a job is set.
        if(mNfcAdapter == null) {
            ZLog.e(LOG + ": NFC adapter is null");
            Toast.makeText(this, R.string.scan_no_nfc, Toast.LENGTH_LONG).show();
        } else if (!mNfcAdapter.isEnabled()) {
            ZLog.w(LOG + ": NFC adapter is disabled");
            Toast.makeText(this, R.string.scan_nfc_off, Toast.LENGTH_LONG).show();
        } else {
            ZLog.i(LOG + ": NFC adapter is enabled");
        }

        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.

        mPendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);

        // Declare intent filters to handle the intents that the developer wants
        // to intercept.
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // addDataType declares a checked exception. It is rethrown unchecked so a bad filter would
        // crash onCreate instead of silently dropping the filter.
        try {
            tech.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        // Two ACTION_TAG_DISCOVERED filters, one with the catch-all MIME type and one with none,
        // so tags both with and without typed data can match.
        mFilters = new IntentFilter[]{
                tech, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };

        mTechLists = new String[][]{
                new String[]{NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName()},
        };

        // getSerializableExtra returns null when the extra is missing, which leaves the activity
        // in its no-job mode.
        selectedJob = (ModelJob) getIntent().getSerializableExtra(EXTRA_JOB);       // get the JOB from intent

        buttonQr = findViewById(R.id.button_qr);
        // The scan launcher is only hooked up with a job, because a booking in
        // NfcFragment.onNfcReadDone needs the job id.
        if (selectedJob != null) {
            buttonQr.setOnClickListener((v)->
                    _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions())
            );
            buttonQr.setVisibility(View.VISIBLE);
        }

        FragmentManager manager = getSupportFragmentManager();
        // A null bundle means first creation. After recreation the framework restores the fragment
        // itself, so creating and replacing a new one here would discard the restored instance.
        if (savedInstanceState == null) {
            FragmentTransaction trans = manager.beginTransaction();
            nfcFragment = new NfcFragment();
            nfcFragment.setJob(selectedJob);
            trans.replace(R.id.fragmentContainer, nfcFragment);
            trans.commit();
            // if this activity was started through a NFC-intent (means if a NFC-tag
            // was discovered, after that via the Options the user chose this Activity)
            // handle the NFC-intent in here
            if(selectedJob!=null) {
                // true makes handleIntent ask for confirmation before booking. If the launching
                // intent carries no tag, handleIntent only logs.
                handleIntent(getIntent(), true);
            }
        } else {
            // Uses the same "content" key written in onSaveInstanceState. setJob is repeated
            // because the fragment keeps the job only in a plain field.
            nfcFragment = (NfcFragment) manager.getFragment(savedInstanceState, "content");
            nfcFragment.setJob(selectedJob);
        }

        // Runs after setContentView so the toolbar view exists; the title it sets replaces the
        // scan_title set earlier in onCreate.
        setupToolbar();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager manager = getSupportFragmentManager();
        // The key must match the getFragment call in onCreate, or restoration after recreation
        // yields null.
        manager.putFragment(outState, "content", nfcFragment);
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (selectedJob == null) {
            setTitle(R.string.scan_my_res);
        } else {
            setTitle(selectedJob.getName());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed so it plays the same exit animation.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ZLog.i(LOG + ": onNewIntent called. Action=" + (intent != null ? intent.getAction() : "null"));
        // Tags from foreground dispatch arrive here while the user is already looking at the
        // screen, so they are booked without the confirmation dialog.
        handleIntent(intent,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ZLog.i(LOG + ": onResume");
        if (mNfcAdapter != null) {
            ZLog.i(LOG + ": Enabling NFC foreground dispatch");
            // Dispatch is enabled only while resumed and disabled again in onPause; the
            // PendingIntent, filters and tech lists all come from onCreate.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
    }

    /**
     * Takes EXTRA_TAG from the intent and hands it to the fragment, either directly or after a
     * yes/no dialog when showAlert is true. A null intent or an intent without a tag is only
     * logged.
     */
    private void handleIntent(Intent intent, boolean showAlert) {
        ZLog.i(LOG + ": handleIntent called. Action=" + (intent != null ? intent.getAction() : "null"));
        if (intent != null) {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                ZLog.i(LOG + ": Tag found in intent. showAlert=" + showAlert);
                if(showAlert) {
                    // The dialog is not cancelable, so the user must pick a button. "No" does
                    // nothing, and "yes" books the captured tag.
                    new AlertDialog.Builder(this)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    nfcFragment.handleTag(tag);

                                }
                            })
                            .setMessage(R.string.scan_res_proceed)
                            .setCancelable(false).show();
                } else {
                    nfcFragment.handleTag(tag);
                }
            } else {
                ZLog.e(LOG + ": No tag found in intent");
            }
        } else {
            ZLog.e(LOG + ": handleIntent called with null intent");
        }
    }

    @Override
    public void onPause() {
        ZLog.i(LOG + ": onPause");
        if (mNfcAdapter != null) {
            ZLog.i(LOG + ": Disabling NFC foreground dispatch");
            // Pairs with the enable call in onResume and runs before super.onPause.
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher<ScanOptions> _barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // Null contents means the scan was cancelled or produced nothing, which is only
                // logged.
                if (result.getContents() != null) {
                    ZLog.i(LOG + ": Barcode scan received: " + result.getContents());
                    // ModelQrItem throws if the scanned content is not a valid code
                    try {
                        ModelQrItem item = new ModelQrItem(result.getContents());
                        // The code from getNfcnum enters the same booking path as text read from
                        // an NFC tag.
                        nfcFragment.onNfcReadDone(item.getNfcnum());
                    } catch (Exception e) {
                        ZLog.e(LOG + ": Barcode scan error: " + e.getMessage());
                        UiHelper.createErrorToast(NfcActivity.this, R.string.qr_bad_code);
                    }
                } else {
                    ZLog.w(LOG + ": Barcode scan result is null");
                }
            });
}
