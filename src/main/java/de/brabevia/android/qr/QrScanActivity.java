package de.brabevia.android.qr;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.brabevia.android.R;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.helpers.ReceiptService;
import de.brabevia.android.qr.models.ModelStorage;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

/**
 * The QR screen of one worker (extra "de.brabevia.android.model_worker"): the resources booked to
 * them from the selected storage (QrFragment) and their inbound and outbound receipts
 * (ReceiptFragment). Resource tags held to the device go to QrFragment.onNfcItemScanned.
 */
public class QrScanActivity extends AppCompatActivity {

    public static final String EXTRA_WORKER = "de.brabevia.android.model_worker";

    private ModelWorker worker;
    private ModelStorage storage;
    private QrFragment qrFragment;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        worker = (ModelWorker) getIntent().getSerializableExtra(EXTRA_WORKER);
        storage = PreferenceHelper.getSelectedStorage();
        super.onCreate(savedInstanceState);
        // Bookings and returns need a storage: it is chosen in the worker search's action bar.
        if (storage == null) {
            UiHelper.createErrorToast(this, R.string.qr_storage_none);
            finish();
            return;
        }
        setContentView(R.layout.activity_qr_scan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(worker.getName() + " · " + storage.getName());

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new QrFragment();
                    case 1:
                        return ReceiptFragment.newInstance(ReceiptService.RECEIPT_IN, worker.getId());
                    default:
                        return ReceiptFragment.newInstance(ReceiptService.RECEIPT_OUT, worker.getId());
                }
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int[] titles = {R.string.qr_resources, R.string.qr_receipts_inbound, R.string.qr_receipts_outbound};
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * QrFragment needs its worker and storage before its view is created, also when the fragment
     * manager restores it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof QrFragment) {
            qrFragment = (QrFragment) fragment;
            qrFragment.setWorker(worker);
            qrFragment.setStorage(storage);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A tag handed on by the worker search. The pager creates QrFragment at its first layout,
        // so the tag is handled after that.
        if (savedInstanceState == null) {
            getWindow().getDecorView().post(() -> handleTag(getIntent()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)}, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTag(intent);
    }

    /**
     * A resource tag holds "id:<resspcId>" or the resource's NFC number, which is looked up in the
     * local resources.
     */
    private void handleTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null || qrFragment == null) {
            return;
        }
        new NfcContentReader(this) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                ZLog.i("QrScanActivity tag: " + result);
                if (result == null) {
                    UiHelper.createErrorToast(QrScanActivity.this, R.string.qr_bad_code);
                    return;
                }
                int resspcId;
                if (result.startsWith("id:")) {
                    resspcId = NfcIntent.getResourceIdFromPath(result);
                } else {
                    ModelResource resource = ModelResource.getResourceFromDb(getContentResolver(), result);
                    resspcId = resource == null ? -1 : resource.getResspcId();
                }
                if (resspcId < 0) {
                    UiHelper.createErrorToast(QrScanActivity.this, R.string.qr_res_not_found);
                } else {
                    qrFragment.onNfcItemScanned(resspcId);
                }
            }
        }.execute(tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
