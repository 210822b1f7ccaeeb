/*
 * Lets the user find a worker in three ways: by a typed text search that fills a list, by scanning
 * a QR code, or by reading an NFC tag. The last two look up a single worker by id. Text search
 * results go into the shared workers list that the adapter displays. The id lookup opens
 * QrScanActivity directly with the returned worker. Picking a list entry either hands the worker
 * to a registered callback or opens QrScanActivity, forwarding any stored NFC tag. The action bar
 * can show the selected storage from PreferenceHelper, and clicking it opens StorageActivity to
 * choose another storage. Each downloader field is non-null only while its request is pending.
 */
package de.brabevia.android.qr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestFindWorker;
import de.brabevia.android.downloader.request.RequestFindWorkers;
import de.brabevia.android.downloader.response.ResponseFindWorker;
import de.brabevia.android.downloader.response.ResponseFindWorkers;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.helpers.OnWorkerSelectedCallback;
import de.brabevia.android.qr.helpers.WorkersAdapter;
import de.brabevia.android.qr.models.ModelStorage;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for searching staff. Unless the argument EXTRA_SHOW_CUSTOM_VIEW is
 * false, it shows the selected storage as ActionBar custom view.
 */
public class WorkerSearchFragment extends Fragment implements INfcCallback {
    /**
     * Argument key read in onCreate. Missing arguments and a missing key both default to true, so
     * the storage custom view is shown unless false is passed explicitly.
     */
    public static final String EXTRA_SHOW_CUSTOM_VIEW = "de.brabevia.android.workerSearch.showCustom";

    /** Requestcode for startActivityForResult **/
    private static final int CODE_CHOOSE_STORAGE = 1111;

    private ListView workerList;
    private EditText searchText;
    /**
     * Backing list shared with workerAdapter. The search callback appends to it and
     * performStaffSearch clears it, each followed by notifyDataSetChanged so the list view stays
     * in step.
     */
    private List<ModelWorker> workers;

    /** Adapter to display workers in list **/
    private WorkersAdapter workerAdapter;

    /**
     * Set when a list search starts and reset to null by both callbacks. While it is non-null,
     * performStaffSearch treats a search as still running and cancels it.
     */
    private IDownloader<ResponseFindWorkers> workersDownloader;
    private IDownloaderCallback<ResponseFindWorkers> workersCallback;
    /**
     * Same pending marker as workersDownloader, but for the single-worker lookup started by
     * onUserIdScanned.
     */
    private IDownloader<ResponseFindWorker> workerDownloader;
    private IDownloaderCallback<ResponseFindWorker> workerCallback;
    /**
     * Storage named in the custom view. Its id is passed to StorageContentActivity from the menu,
     * and while it is null the menu item stays hidden.
     */
    private ModelStorage selectedStorage;

    /**
     * True, when additional custom view should replace ActionBar title
     **/
    private boolean showCustomView;

    /**
     * List search and id lookup share this one field, so starting either request replaces the
     * dialog reference of the other.
     */
    private ProgressDialog progDialog;
    /** MenuItem of my selected storage **/
    private MenuItem storageDetailIcon;

    /**
     * Tag handed over through setNfcTag. It is set to null when handleTag starts reading it or
     * when it is forwarded with a clicked worker, so it is used at most once.
     */
    private Tag nfcTag;
    /**
     * Only the UNKNOWN type makes onResume read the tag as an employee id.
     */
    private NfcIntent.INTENT_TYPE nfcTagType;
    private View qrButton;
    private OnWorkerSelectedCallback onWorkerSelectedCallback;

    // Launches the barcode scanner and handles its result
    private final ActivityResultLauncher<ScanOptions> _barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // A cancelled scan returns null contents, so only a real scan starts the lookup.
                if (result.getContents() != null) {
                    onUserIdScanned(result.getContents());
                }
            });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as workers, the callbacks and selectedStorage
        // across configuration changes. That is why onCreateView creates them only when they are
        // still null.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            showCustomView = getArguments().getBoolean(
                    EXTRA_SHOW_CUSTOM_VIEW, true);
        } else {
            showCustomView = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
        		R.layout.fragment_worker_search, container, false);

        ZLog.e("onCreateView");
        // On a recreated view the retained list is kept, so the new adapter shows the earlier
        // results again.
        if (workers == null) {
            workers = new ArrayList<ModelWorker>();
        }
        workerList = (ListView) view.findViewById(R.id.workersList);
        workerAdapter = new WorkersAdapter(getActivity(), workers);
        // searchText is null on the first call. On later calls it still holds the previous view's
        // EditText, so the last query is highlighted again before the field is reassigned below.
        if (searchText != null) {
            workerAdapter.wordToHighlight(searchText.getText().toString());
        }
        workerList.setAdapter(workerAdapter);

        workerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                    long id) {
                // With a callback registered, the host handles the selection, no activity is
                // started, and any stored NFC tag stays in place.
                if (WorkerSearchFragment.this.onWorkerSelectedCallback != null) {
                    // Set worker and hand it to parent
                    onWorkerSelectedCallback.onWorkerSelected((ModelWorker) workerAdapter.getItem(position));

                } else {
                    // Start scan_code screen with given worker
                    Intent intent = new Intent(getActivity(),
                            QrScanActivity.class);
                    intent.putExtra("de.brabevia.android.model_worker",
                            (Serializable) workerAdapter.getItem(position));

                    // Forwards a stored tag so the scan screen receives it too. Clearing the field
                    // ensures the tag goes out with only one worker.
                    if (nfcTag != null) {
                        // Delegate stored tag too
                        intent.putExtra(NfcAdapter.EXTRA_TAG, nfcTag);
                        nfcTag = null;
                    }
                    WorkerSearchFragment.this.startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_right,
                            R.anim.out_left);
                }

            }
        });

        searchText = (EditText) view.findViewById(R.id.searchEdit);
        // Perform search when user clicks on searchbutton
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // A search starts on the IME search action, on IME_NULL as sent for a hardware
                // Enter, or on an Enter key event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    performStaffSearch();
                    return true;
                }
                return false;
            }
        });

        // Perform search with click on search button
        view.findViewById(R.id.buttonSearch).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performStaffSearch();
                    }
                });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The host activity must implement IToolbarHostActivity, otherwise this cast throws
        // ClassCastException.
        IToolbarHostActivity activity = (IToolbarHostActivity) getActivity();
        activity.setToolbar(toolbar);

        showCustomView(showCustomView);
        qrButton = view.findViewById(R.id.qr_button);
        // Opens the barcode scanner. Its result arrives in _barcodeLauncher and from there in
        // onUserIdScanned.
        qrButton.setOnClickListener(clickedView -> {
            _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions());
        });

        // Both callbacks are created once per retained instance. They read the fields workers,
        // workerAdapter and searchText rather than captured view locals, so they keep working
        // after onCreateView reassigns those fields.
        if (workersCallback == null) {
            workersCallback = new IDownloaderCallback<ResponseFindWorkers>() {

                @Override
                public void onDownloadSuccess(ResponseFindWorkers result) {
                    // Go through list of employees and add them to the surface
                    workers.addAll(result.getWorkers());
                    // Highlighting uses the current text of the field, which may differ from the
                    // text that was sent if the user edited it meanwhile.
                    workerAdapter.wordToHighlight(searchText.getText()
                            .toString());
                    workerAdapter.notifyDataSetChanged();
                    dismissDialog();
                    // Clearing the field marks that no list search is pending any more.
                    workersDownloader = null;
                }

                @Override
                public void onDownloadError(ResponseFindWorkers result) {
                    dismissDialog();
                    UiHelper.createErrorToast(getActivity(),
                            R.string.error_connection);
                    workersDownloader = null;
                }
            };
        }

        if (workerCallback == null) {
            workerCallback = new IDownloaderCallback<ResponseFindWorker>() {

                @Override
                public void onDownloadSuccess(ResponseFindWorker result) {
                    dismissDialog();
                    // Clearing the field marks that no lookup is pending any more.
                    workerDownloader = null;
                    ZLog.e("onSuccess");
                    // Start scan_code screen with given worker
                    Intent intent = new Intent(getActivity(),
                            QrScanActivity.class);
                    // Only the worker from the response is passed on; unlike a list click, no
                    // stored NFC tag is forwarded here.
                    intent.putExtra("de.brabevia.android.model_worker",
                            result.getWorker());
                    WorkerSearchFragment.this.startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_right,
                            R.anim.out_left);
                }

                @Override
                public void onDownloadError(ResponseFindWorker result) {
                    dismissDialog();
                    workerDownloader = null;
                    // Every error is reported as employee not found, whatever its cause.
                    UiHelper.createErrorToast(getActivity(),
                            R.string.error_empl_notfound);
                }
            };
        }
        return view;
    }

    public void setOnWorkerSelectedCallback(OnWorkerSelectedCallback onWorkerSelectedCallback) {
        this.onWorkerSelectedCallback = onWorkerSelectedCallback;
    }

    /**
     * Hides the keyboard, cancels any running search, clears the old results, shows a progress
     * dialog and sends the query. Results arrive later in workersCallback.
     */
    private void performStaffSearch() {
        // Hide keyboard if it is open
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText
                        .getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Only one search runs at a time. A pending one loses its dialog and request first.
        if (workersDownloader != null) {
            workersDownloader.cancel();
            dismissDialog();
        }

        // Old results disappear before the new request starts, so the list never mixes two
        // queries.
        workers.clear();
        workerAdapter.notifyDataSetChanged();
        progDialog = UiHelper.createProgressDialog(getActivity(),
                R.string.qr_empl_search);

        // Cancelling the dialog, for example with the back key, also cancels the pending request.
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (workersDownloader != null) {
                    workersDownloader.cancel();
                }
            }
        });
        progDialog.show();

        BrabeviaApplication app = (BrabeviaApplication) getActivity()
                .getApplication();

        // A new downloader is made for each search but bound to the same shared workersCallback.
        workersDownloader = app.getDownloaderFactory().getAsyncDownloader(
                workersCallback, ResponseFindWorkers.class);
        // The query is the raw field text, sent as it is, including an empty string.
        RequestFindWorkers request = new RequestFindWorkers(searchText.getText()
                .toString());
        workersDownloader.download(request);
    }

    /**
     * Creates the ActionBar custom layout and adds some listener.
     */
    public void showCustomView(boolean showCustomView) {
        // The host must be an AppCompatActivity that has a support action bar.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (showCustomView) {
            // actionbar configuration
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.view_storage_actionbar);
            // The chosen storage comes back in onActivityResult under CODE_CHOOSE_STORAGE.
            actionBar.getCustomView().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    StorageActivity.class);
                            startActivityForResult(intent, CODE_CHOOSE_STORAGE);
                        }
                    });

            fillCustomView();
        } else {
            // Turning the view off restores the plain title, while the home-as-up setting is left
            // unchanged.
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * Fills the custom view in actionbar with current storage name.
     */
    private void fillCustomView() {

        // Replaces selectedStorage with the value read from preferences on every call, so the name
        // shown is always the stored one.
        selectedStorage = PreferenceHelper.getSelectedStorage();
        // With nothing stored, the title keeps its layout default and the storage menu item stays
        // hidden.
        if (selectedStorage == null) {
            // No storage selected yet!
            return;
        }

        TextView titleText = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar()
                .getCustomView().findViewById(R.id.actionbar_title);
        titleText.setText(selectedStorage.getName());
    }

    /**
     * Looks up the employee for a scanned QR/EAN code or NFC content and
     * opens the scan screen for it, otherwise displays an error.
     *
     * @param employeeId an id of a given employee
     */
    protected void onUserIdScanned(String employeeId) {
        // A pending lookup is dropped together with its dialog before a new one starts, as in the
        // list search.
        if (workerDownloader != null) {
            progDialog.dismiss();
            workerDownloader.cancel();
        }

        progDialog = UiHelper.createProgressDialog(getActivity(),
                R.string.qr_empl_search);

        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                workerDownloader.cancel();
            }
        });
        progDialog.show();

        BrabeviaApplication app = (BrabeviaApplication) getActivity()
                .getApplication();

        // A new downloader for each id is bound to the shared workerCallback, which opens
        // QrScanActivity on success.
        workerDownloader = app.getDownloaderFactory().getAsyncDownloader(
                workerCallback, ResponseFindWorker.class);
        workerDownloader.download(new RequestFindWorker(employeeId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZLog.e("onActivityResult");
        switch (requestCode) {
            case (CODE_CHOOSE_STORAGE):
                // A cancelled chooser leaves the storage and the action bar unchanged.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                selectedStorage = (ModelStorage) data
                        .getSerializableExtra("de.brabevia.android.selectedstorage");
                fillCustomView();
                // The menu may not exist yet. In that case, onCreateOptionsMenu later decides
                // visibility from selectedStorage.
                if (storageDetailIcon != null) {
                    storageDetailIcon.setVisible(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ZLog.e("onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_activity_storage, menu);
        // The storage contents item is shown only once a storage is known.
        storageDetailIcon = menu.findItem(R.id.menu_my_res);
        if (selectedStorage == null) {
            storageDetailIcon.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_my_res) {
            // Opens the contents of the selected storage by passing its id.
            Intent intent = new Intent(getActivity(),
                    StorageContentActivity.class);
            intent.putExtra(
                    "de.brabevia.storage.storage_id",
                    selectedStorage.getId());
            startActivity(intent);
            return true;
        }
        // Returning false leaves all other items to the host activity.
        return false;
    }

    @Override
    public void setNfcTag(Tag nfcTag, NfcIntent.INTENT_TYPE nfcTagType) {
        // The tag is only stored here; onResume decides whether it is read as an id.
        this.nfcTag = nfcTag;
        this.nfcTagType = nfcTagType;
    }

    @Override
    public void onResume() {
        super.onResume();
        ZLog.e("onResume");
        // Handle a stored tag only if it came without a known intent type
        if ((nfcTag != null) && (nfcTagType == NfcIntent.INTENT_TYPE.UNKNOWN)) {
            // A tag of UNKNOWN type is read now. A tag of any other type stays stored after the
            // toast, so the next worker picked from the list carries it to QrScanActivity.
            handleTag();
        } else if (nfcTag != null) {
            // Tag could not be handled
            UiHelper.createErrorToast(getActivity(), R.string.qr_empl_select);
        }

    }

    /**
     * Reads only tags whose tech list names Ndef. NfcContentReader reads the content, and the
     * resulting string goes to onUserIdScanned as an employee id. If no tech entry matches,
     * nothing is read and nfcTag stays set.
     */
    public void handleTag() {
        // check if ndef is supported
        for (String tech : nfcTag.getTechList()) {
            if (Ndef.class.getName().equals(tech)) {
                new NfcContentReader(getActivity()) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        ZLog.e("result: " + result);
                        onUserIdScanned(result);
                    }
                }.execute(nfcTag);

                // Cleared as soon as reading starts, so a later onResume does not read the same
                // tag again.
                nfcTag = null;
                break;
            }
        }
    }

    /**
     * Does nothing before any dialog has been created. A dismiss that throws
     * IllegalArgumentException is printed instead of propagating to the download callbacks.
     */
    private void dismissDialog() {
        if (progDialog == null) {
            return;
        }
        try {
            progDialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
