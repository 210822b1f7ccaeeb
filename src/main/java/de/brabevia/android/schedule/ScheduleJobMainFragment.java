/*
 * Runs a time-scan screen where a person identifies by QR code, NFC tag or a typed number, and
 * shows the outcome either in a shift list or, when shifts are hidden, as a single result card.
 * All three input paths end in presenter.onUserIdentificationScanned. The presenter then calls
 * back into the public show and hide methods here for dialogs, messages, the result card and the
 * scan-progress overlays. NFC reads are serialized by a process-wide AtomicBoolean lock, with a
 * watchdog that frees the lock after ten seconds if the reader never reports back. The result card
 * sits at index 0 of scheduleList: it is filled first with the scan outcome, then with last and
 * next assignment data from the local database or a download, and it is removed by the OK button
 * or by a delayed handler task.
 */
package de.brabevia.android.schedule;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestLastNextSchedule;
import de.brabevia.android.downloader.response.ResponseLastNextSchedule;
import de.brabevia.android.kiosk.KioskPasswordActivity;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.ScannerZxingActivity;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.adapters.MultipleAssignmentAdapter;
import de.brabevia.android.schedule.adapters.ScheduleAdapter;
import de.brabevia.android.schedule.adapters.UserListAdapter;
import de.brabevia.android.schedule.presenters.ScheduleJobMainPresenter;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.StickyHeaderListView;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Time-scan screen: shows schedule assignments and handles QR/NFC/manual identification scans.
 */
public class ScheduleJobMainFragment extends Fragment implements INfcCallback {
    /**
     * Request codes passed to startActivityForResult and requestPermissions. onActivityResult
     * matches REQUEST_KIOSK_PASSWORD and onRequestPermissionsResult matches
     * REQUEST_CAMERA_PERMISSION. QR results arrive through _barcodeLauncher instead of
     * onActivityResult.
     */
    public static final int REQUEST_QR_SCAN = 101;
    public static final int REQUEST_KIOSK_PASSWORD = 102;
    public static final int REQUEST_CAMERA_PERMISSION = 103;

    /**
     * Delay after which the runnable armed by startNfcWatchdog frees the NFC lock if neither
     * onPostExecute nor onCancelled of the content reader has released it first.
     */
    private static final long NFC_READER_TIMEOUT_MS = 10000; // 10 seconds timeout
    /**
     * Largest gap, in either direction, between the card's end time and the next assignment's
     * start for isNextAssignmentFollowUp to count them as back-to-back. For example, an end at
     * 14:00:00 and a next start at 14:00:45 give 45000 ms, which is below 60000, so it is a
     * follow-up.
     */
    private static final long FOLLOW_UP_TOLERANCE_MS = 60 * 1000; // 60 seconds tolerance
    /**
     * Used by showTagInvalidDialog to close its dialog automatically when nobody dismisses it.
     */
    private static final long TAG_INVALID_DIALOG_TIMEOUT_MS = 5000; // 5 seconds timeout for invalid tag dialog
    
    // Global NFC Reader Lock - prevents overlapping NFC operations from different events
    private static final AtomicBoolean nfcReaderInProgress = new AtomicBoolean(false);
    /**
     * Handler created with the no-argument constructor, so it is bound to the looper of the thread
     * that builds the fragment. nfcWatchdogRunnable holds the pending watchdog task so it can be
     * cancelled, and it is null whenever no watchdog is armed.
     */
    private Handler nfcWatchdogHandler = new Handler();
    private Runnable nfcWatchdogRunnable = null;
    
    /**
     * Kept separate from the watchdog handler so that the invalid-tag auto-dismiss tasks never
     * share callbacks with NFC lock handling.
     */
    private Handler tagInvalidDialogHandler = new Handler();
    
    private Button buttonOK;
    private FloatingActionButton qrButton;
    private FloatingActionButton addTimeSchedule;
    private StickyHeaderListView mainList;
    private ListView mainListEmpty;
    private ListView mainListEmptyGreen;
    private ListView mainListEmptyRed;
    private ImageView backgroundView;
    /**
     * Adapter for the single result card, bound to the plain ListView. It wraps scheduleList
     * itself, so changes to the list appear only after notifyDataSetChanged.
     */
    private ScheduleAdapter scheduleAdapter;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * Cursor-backed shift list adapter. It starts without a cursor and is fed later through
     * setListData.
     */
    private UserListAdapter adapter;
    private ScheduleJobMainPresenter presenter;
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new Handler on every showScheduleList call and used for the card's auto-clear
     * tasks. The OK button cancels callbacks on whichever handler is current.
     */
    private Handler handler;
    /**
     * Set by setNfcTag and consumed by handleTag. Every path through handleTag after its null
     * check sets this back to null, so a stored tag is read at most once.
     */
    private Tag nfcTag;
    /**
     * onResume reads the stored tag only when this type is UNKNOWN.
     */
    private NfcIntent.INTENT_TYPE nfcTagType;
    private Dialog assignmentDialog;
    /**
     * When true, the single result card view is shown instead of the shift list. It is set from
     * kiosk mode in onStart and from the PIN activity's returned extra.
     */
    private boolean bHideShifts;
    private Menu menu;
    /**
     * Never holds more than one entry: showScheduleList removes index 0 before inserting the new
     * card at index 0. fillScheduleList, the OK button and the timers all act on that single card.
     */
    private ArrayList<Schedule> scheduleList = new ArrayList<>();
    private Dialog newBreakDialog;
    private Dialog newAssignmentDialog;
    /**
     * Last downloader built by downloadLastNextSchedule; each call replaces it with a new one.
     */
    IDownloader<ResponseLastNextSchedule> downloader;
    /**
     * Formatted dates from fillScheduleList. They are copied into the next Schedule that
     * showScheduleList builds, and resetView clears them to empty strings.
     */
    private String lastAssignment;
    private String nextAssignment;
    /**
     * Text typed in the manual entry dialog, captured just before it is handed to the presenter.
     */
    private String sText;
    private LinearLayout scanStatusBar;
    private TextView scanStatusBarText;
    private ProgressBar scanStatusProgress;
    private FrameLayout inputBlockerOverlay;
    private View scanLockOverlayContent;
    /**
     * Registered in a field initializer, which meets the AndroidX rule that result launchers are
     * registered before the fragment is started. A cancelled scan returns null contents and is
     * ignored, so only a real code reaches the presenter.
     */
    private final ActivityResultLauncher<ScanOptions> _barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> { // <-- handle QR Code here
                if (result.getContents() != null) {
                    ZLog.i("Scan received: " + result.getContents());
                    presenter.onUserIdentificationScanned(result.getContents());
                }
            });
    /**
     * Created lazily by isRepeatedBlockingAttempt. It counts blocked NFC attempts per
     * identifier-and-minute key.
     */
    private Map<String, Integer> blockingAttempts = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called, which is where the menu used by
        // setKioskIconsVisibility is captured.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_main, container, false);

        BrabeviaApplication app = (BrabeviaApplication) getActivity().getApplication();

        // The presenter gets this fragment as its view. Later code reads kiosk and scan-lock state
        // from it, so it must exist before any listener below can fire.
        presenter = new ScheduleJobMainPresenter(
            this, app.getAssignmentsJobService(), BrabeviaApplication.getScheduleBus(), app.getKioskManager()
        );

        qrButton = rootView.findViewById(R.id.button_show_qr);
        qrButton.setOnClickListener(v -> {
            // Opens the external QR scanner with the shared scan options; the result returns
            // through _barcodeLauncher.
            _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions());
        });

        buttonOK = (Button) rootView.findViewById(R.id.buttonOK);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the pending auto-clear tasks before the card is dropped, so a timer does
                // not reset the view again after the user has already dismissed it.
                handler.removeCallbacksAndMessages(null);
                if (scheduleList != null && !scheduleList.isEmpty()) {
                    scheduleList.remove(0);
                    resetView();
                }
            }
        });

        // Stays hidden until showScheduleList displays a result card; resetView hides it again.
        buttonOK.setVisibility(View.INVISIBLE);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.time_schedule_name);

        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        // Builds both list views, the background image and the refresh layout. setLayoutVisibility
        // and showScheduleList need these to exist.
        initListView();

        // Hands the inflated root view to the presenter after the lists exist. The update check
        // below then asks the presenter for fresh assignments on every view creation.
        presenter.onViewCreate(rootView);

        // fetch latest data on each view load
        presenter.checkAssignmentsUpdate();

        // In kiosk mode, QR code button should always be hidden.
        if (presenter.isKioskModeEnabled()) {
            qrButton.hide();
        }

        //  Zeitskan Hinzufügen

        addTimeSchedule = (FloatingActionButton) rootView.findViewById(R.id.schedule_addtime);
        // Manual entry path. The typed number goes to the same presenter entry point as QR and NFC
        // scans, and an empty entry is passed on unchanged.
        addTimeSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sText = "";

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Ausweis Nummer:");

                // Set up the input
                View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.text_add_chk, null);

                final EditText input = (EditText) promptView.findViewById(R.id.input);
                builder.setView(promptView);
                // Set up the buttons
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the soft keyboard before the dialog closes so it does not stay
                        // open over the result screen.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        dialog.dismiss();
                        sText = input.getText().toString();
                        // From here on a manual entry is handled exactly like a QR or NFC result.
                        presenter.onUserIdentificationScanned(sText);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; nothing is sent to the presenter.
                        dialog.cancel();
                    }
                });
                builder.show();

            }
        });

        // Initialize scan status UI elements
        scanStatusBar = rootView.findViewById(R.id.scan_status_bar);
        // The scan-progress methods below null-check these views before use, because they can also
        // be called before onCreateView has assigned them.
        scanStatusBarText = rootView.findViewById(R.id.scan_status_bar_text);
        scanStatusProgress = rootView.findViewById(R.id.scan_status_progress);
        inputBlockerOverlay = rootView.findViewById(R.id.input_blocker_overlay);
        scanLockOverlayContent = rootView.findViewById(R.id.scan_lock_overlay_content);

        return rootView;
    }

    /**
     * Both lists are kept in the layout. setLayoutVisibility picks which one is visible, and
     * pull-to-refresh is routed to presenter.onLayoutRefresh.
     */
    public void initListView(){

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.onLayoutRefresh();
            }
        });

        // Setup refresh colors
        refreshLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_red_light);


        // Looked up by view tag rather than id.
        mainList = (StickyHeaderListView) rootView.findViewWithTag("schedule_list");
        backgroundView = (ImageView)rootView.findViewById(R.id.nfc_background);
        backgroundView.setVisibility(View.GONE);
        mainListEmpty = (ListView) rootView.findViewById(R.id.schedule_list_empty);

        // scheduleAdapter is bound to the plain list used for the result card, while the cursor
        // adapter is bound to the sticky-header shift list.
        scheduleAdapter = new ScheduleAdapter(getActivity(), scheduleList);
        mainListEmpty.setAdapter(scheduleAdapter);

        // No cursor yet; the presenter supplies one later through setListData. Missed assignments
        // are highlighted and rows are not checkable.
        adapter = new UserListAdapter(getActivity(), LayoutInflater.from(getActivity()), null);
        adapter.setHighlightMissedAssignments(true);
        adapter.setShowHeaders(true);
        adapter.setListItemsCheckable(false);
        mainList.setAdapter(adapter);

        // Adds scrollable listener to listview for refresh
        mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is enabled only when the list is at its top. canScrollVertically(-1)
            // is true while rows are hidden above, so a downward swipe mid-list scrolls instead of
            // refreshing.
            if (mainList.getListView().canScrollVertically(-1)) refreshLayout.setEnabled(false);
                else refreshLayout.setEnabled(true);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with presenter.onParentStop in onDestroyView, so the presenter's start and stop
        // calls follow the view's lifetime rather than onStart and onStop.
        presenter.onParentStart();

    }

    @Override
    public void onDestroyView() {
        // The presenter is stopped before the progress dialog is dismissed and the watchdog is
        // cancelled; super runs last.
        presenter.onParentStop();

        dismissProgressDialog();
        
        // Clean up NFC watchdog to prevent memory leaks
        if (nfcWatchdogRunnable != null) {
            // Only the pending task is cancelled here; the static lock is left as it is, unlike in
            // onStop.
            nfcWatchdogHandler.removeCallbacks(nfcWatchdogRunnable);
            nfcWatchdogRunnable = null;
            ZLog.d("NFC watchdog handler cleaned up in onDestroyView");
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Turns on the application-wide orientation listener whenever the screen becomes visible.
        BrabeviaApplication.getOrientationEventListener().enable();

        // Kiosk mode decides at start whether shifts are hidden. The PIN activity's result can
        // change this later through onActivityResult.
        bHideShifts = presenter.isKioskModeEnabled();
        setLayoutVisibility();
        setTimescanBackground();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Clean up NFC watchdog to prevent memory leaks
        if (nfcWatchdogRunnable != null) {
            // The watchdog is removed here, so the static lock is released with it. A reader
            // callback that arrives later finds the lock already free.
            nfcWatchdogHandler.removeCallbacks(nfcWatchdogRunnable);
            nfcWatchdogRunnable = null;
            nfcReaderInProgress.set(false);
            ZLog.d("NFC watchdog handler cleaned up");
        }
    }

    public void setListData(Cursor cursor) {
        // Replaces the shift list's cursor. The adapter's own swapCursor decides what happens to
        // the old one.
        adapter.swapCursor(cursor);
    }

    public void cancelRefreshing() {
        // Stops the pull-to-refresh spinner once the presenter has finished refreshing.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_KIOSK_PASSWORD:
                if (data != null) {

                    // The PIN activity returns the hide-shifts choice as a string. Only "true"
                    // hides shifts; any other value shows the shift list.
                    if (data.getStringExtra("de.brabevia.hideShifts").equals("true")) {
                        bHideShifts = true;
                    } else {
                        bHideShifts = false;
                    }
                    // On RESULT_OK the password goes to the presenter, which decides whether kiosk
                    // mode changes. A false return is reported as a wrong PIN.
                    if (resultCode == Activity.RESULT_OK) {
                        String password = data.getStringExtra("de.brabevia.password");
                        if (!presenter.triggerKioskMode(password)) {
                            UiHelper.createErrorToast(getActivity(), R.string.time_schedule_kiosk_pin_incorrect);
                        }
                    }
                    // On cancel, the returned hide-shifts choice is applied to the layout and the
                    // PIN activity is opened again immediately, so each cancel loops back into it.
                    if(resultCode == Activity.RESULT_CANCELED) {
                        setLayoutVisibility();
                        showPinDialog();
                    }

                    // Refreshes the background image for the possibly changed bHideShifts,
                    // whatever the result code was.
                    setTimescanBackground();
                }
                break;
            default:
                // Any other request code is passed to the framework.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type) {
        ZLog.i("NFC tag received, type: " + type + ", tag technologies: " + Arrays.toString(tag.getTechList()));
        this.nfcTag = tag;
        this.nfcTagType = type;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_schedule_job, menu);

        this.menu = menu;

        // Shows the open or close kiosk icon to match the presenter's current kiosk state.
        setKioskIconsVisibility(presenter.isKioskModeEnabled());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public  boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();

        switch (menuItem) {
            case R.id.menu_kiosk_open:
            case R.id.menu_kiosk_close:

                // Both kiosk items open the same PIN activity; the presenter decides in
                // triggerKioskMode whether kiosk mode is turned on or off.
                showPinDialog();
                break;
            default:
                break;
        }

        // Returns false for every item, including the two kiosk items it handled.
        return false;
    }

    private void showPinDialog() {

        // Sends the current hide-shifts flag as a string; onActivityResult reads the same key
        // back.
        Intent intent = new Intent(getActivity(), KioskPasswordActivity.class);
        intent.putExtra("de.brabevia.hideShifts", String.valueOf(bHideShifts));
        startActivityForResult(intent, REQUEST_KIOSK_PASSWORD);

    }

    /**
     * Needs menu to be non-null, which holds once onCreateOptionsMenu has run. Exactly one of the
     * two kiosk items is visible at a time.
     */
    public void setKioskIconsVisibility(boolean kioskMode) {
        menu.findItem(R.id.menu_kiosk_open).setVisible(!kioskMode);
        menu.findItem(R.id.menu_kiosk_close).setVisible(kioskMode);
    }

    /**
     * Shows a snackbar and keeps the activity's lock-task state in step with kiosk mode. Lock task
     * is started or stopped only when the current state differs, so a repeated call does nothing
     * extra.
     */
    public void showKioskModeStateInfo(boolean kioskEnabled) {
        if(kioskEnabled) {
            UiHelper.createSnackbar(rootView, R.string.time_schedule_kiosk_enabled);

            if (!isAppInLockTaskMode()) {
                MainActivity.mainActivity.startLockTask();
            }
        } else {
            UiHelper.createSnackbar(rootView, R.string.time_schedule_kiosk_disabled);

            if (isAppInLockTaskMode()) {
                MainActivity.mainActivity.stopLockTask();
            }
        }
    }

    public boolean isAppInLockTaskMode() {
        // Any lock-task state other than LOCK_TASK_MODE_NONE counts as locked, whether pinned or
        // full lock-task.
        return ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState() !=
                ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public void setLayoutVisibility() {
        // The background image is always shown; bHideShifts then picks between the result-card
        // list and the shift list.
        backgroundView.setVisibility(View.VISIBLE);

        if (bHideShifts) {
            mainList.setVisibility(View.INVISIBLE);
            mainListEmpty.setVisibility(View.VISIBLE);
        } else {
            mainListEmpty.setVisibility(View.INVISIBLE);
            mainList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding or showing goes through the FAB's own animated hide and show.
     */
    public void setFabVisibility(boolean bVisible) {
        if (bVisible) {
            qrButton.show();
        } else {
            qrButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ZLog.i("onResume");

        // Asks for camera permission on every resume until it is granted. The answer reaches the
        // presenter through onRequestPermissionsResult, while an already granted permission is
        // reported directly here.
        if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ZLog.i("Requesting camera permission");
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            ZLog.i("Camera permission already granted");
            presenter.setHasCameraPermission(true);
        }

        // Check for unhandled NFC tag
        if (nfcTag != null && nfcTagType == NfcIntent.INTENT_TYPE.UNKNOWN) {
            // Only a tag whose type is UNKNOWN is read. A tag with any other type stays in nfcTag
            // and produces a "reading" toast on each resume.
            ZLog.i("Processing unhandled NFC tag");
            handleTag();
        } else if (nfcTag != null) {
            ZLog.w("NFC tag present but already has a type: " + nfcTagType);
            UiHelper.createErrorToast(getActivity(), R.string.scan_tag_reading);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == REQUEST_CAMERA_PERMISSION) {

            // An empty result array leaves the presenter's camera flag as it was; otherwise only
            // the first entry is checked, since just one permission was requested.
            if (grantResults.length > 0) {
                presenter.setHasCameraPermission((grantResults[0] == PackageManager.PERMISSION_GRANTED));
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the pending tag under two locks. The static reader lock is taken with compareAndSet,
     * so only one read runs per process, and the presenter's scan lock is checked next. The reader
     * lock is held across the asynchronous content reader. It is freed by onPostExecute,
     * onCancelled, the watchdog or onStop, whichever comes first; later releases find it free and
     * only log.
     */
    public void handleTag() {
        ZLog.i("=== NFC SCAN ATTEMPT === External NFC scan detected, checking system state");
        ZLog.i("=== NFC SYSTEM STATUS === NFC Reader Status: " + NfcContentReader.getReaderStatus());
        ZLog.i("=== NFC SYSTEM STATUS === NFC Reader Lock State: " + nfcReaderInProgress.get());
        ZLog.i("=== NFC SYSTEM STATUS === Presenter Scan Lock State: " + presenter.isScanInProgress());
        
        // A missing tag returns before any lock is touched, so nothing needs to be released.
        if (nfcTag == null) {
            ZLog.e("Attempted to handle null NFC tag");
            return;
        }

        // Global NFC Reader Lock - atomic check-and-set to prevent race conditions
        if (!nfcReaderInProgress.compareAndSet(false, true)) {
            // Security tracking for blocking attempts
            trackNfcBlockingAttempt(nfcTag);
            ZLog.w("=== NFC SCAN BLOCKED === NFC reader lock active - another NFC operation in progress");
            showErrorToast(R.string.scan_please_wait);
            nfcTag = null;
            return;
        }

        // Also check presenter's scan lock for additional security
        if (presenter.isScanInProgress()) {
            // The reader lock was already taken by the compareAndSet above, and no watchdog is
            // armed yet, so the lock is handed back here before returning. Without this, every
            // later tag would be turned away.
            trackNfcBlockingAttempt(nfcTag);
            ZLog.w("=== NFC SCAN BLOCKED === Presenter scan lock active - regular scan operation in progress");
            nfcReaderInProgress.set(false);
            showErrorToast(R.string.scan_please_wait);
            nfcTag = null;
            return;
        }

        // Works on a local copy, because nfcTag is cleared before the asynchronous read finishes.
        Tag tag = nfcTag;
        String[] tags = tag.getTechList();
        // Tech list entries are fully qualified class names, so they are compared with the Ndef
        // class name.
        String ndef = Ndef.class.getName();

        // Lock acquired successfully

        ZLog.i("Tag ID: " + bytesToHexString(tag.getId()) + ", Available technologies: " + Arrays.toString(tags));

        // The first NDEF entry starts the read and returns. Tags without NDEF fall through to the
        // invalid-tag path below.
        for (String tech : tags) {
            if (ndef.equals(tech)) {
                ZLog.i("NDEF technology found, creating content reader");
                
                // Start watchdog timer to prevent permanent lock
                startNfcWatchdog();
                
                // The watchdog is armed before the reader starts, so a reader that never calls
                // back cannot hold the lock forever. The onPostExecute and onCancelled overrides
                // are the normal release points.
                new NfcContentReader(getActivity()) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        ZLog.i("NFC content read complete, result length: " + (result != null ? result.length() : "null"));
                        
                        // Release NFC reader lock immediately when operation completes
                        releaseNfcReaderLock("onPostExecute");
                        
                        // The lock is released before forwarding, so the presenter's own scan lock
                        // guards the processing that follows. A new tag can be read while the
                        // presenter is still busy, and handleTag's presenter check then turns it
                        // away.
                        if (result != null) {
                            ZLog.i("Forwarding scan result to presenter for processing");
                            // Call presenter directly - let presenter handle its own locking logic
                            presenter.onUserIdentificationScanned(result);
                        } else {
                            ZLog.e("Failed to read content from NFC tag");
                            // A null result from the reader is shown as an invalid tag, the same
                            // message used for tags without NDEF.
                            showErrorToast(R.string.scan_tag_invalid);
                        }
                    }
                    
                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        ZLog.w("NFC content reader cancelled");
                        
                        // Release NFC reader lock when operation is cancelled
                        releaseNfcReaderLock("onCancelled");
                    }
                }.execute(tag);

                // Clearing the tag right after the read starts keeps the next onResume from
                // reading the same tag again.
                nfcTag = null;
                return;
            }
        }

        ZLog.e("NDEF technology not found in NFC tag");
        
        // Release NFC reader lock when tag is invalid
        releaseNfcReaderLock("no NDEF tech");
        
        showErrorToast(R.string.scan_tag_invalid);
        nfcTag = null;
    }

    /**
     * Renders each byte as two uppercase hex digits followed by a space. For example, bytes 0x04
     * and 0xA1 give "04 A1 ", trailing space included.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, %X prints a negative value as its unsigned form, so the byte
            // -95 prints as A1 rather than a negative number.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    public void showErrorToast(int msgId) {
        ZLog.e("showErrorToast called with stringId=" + msgId);
        // Logs the resource id before showing the toast, so failures appear in the log as well.
        UiHelper.createErrorToast(getActivity(), msgId);
    }

    public void showErrorToast(int msgId, String name) {
        ZLog.e("showErrorToast called with stringId=" + msgId + ", userName=" + name);
        // The name is inserted into the format string of the given resource.
        UiHelper.createErrorToast(getActivity(), getString(msgId, name));
    }

    /**
     * The name is wrapped in an HTML font span before it is inserted into the message.
     * Html.fromHtml turns that into styled text for the long snackbar.
     */
    public void showScanMessage(int msgId, String name) {
        String message = getString(msgId, "<font color='#f9b232'>" + name + "</font>");

        Snackbar.make(rootView, Html.fromHtml(message), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Builds the single result card from a scan outcome. startEnd selects the case: "Start" and
     * "End" use the confirmed start or end time, "Nothing" marks a worker with no shifts, and any
     * other value takes the event from whichever confirmed date is set, end before start. Nothing
     * is displayed unless bHideShifts is true. The new card replaces any earlier one, last and
     * next data is requested, and a timer clears the card again.
     */
    public void showScheduleList(ModelScheduleAssignment schedule, String startEnd, String sText, String identification) {
        boolean bNothing = false;

        // Only the exact string "Nothing" sets the no-shift flag, which skips the last/next lookup
        // and picks the no-shift colour.
        if (startEnd.equals("Nothing")) {
            bNothing = true;
        }

        //  Fehlerbehandlung

        if (bNothing || (schedule == null && startEnd.equals("Error"))) {

            ZLog.e("showScheduleList - No shifts or error. startEnd=" + startEnd + ", message=" + sText + ", identification=" + identification);

        }

        // A new handler on every call; the OK button cancels callbacks only on this latest one.
        handler = new Handler();

        // Hour and minute only, formatted with the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new
                SimpleDateFormat("HH:mm");

        //  Nur wenn die Zeitansicht aktiviert ist, wird die Liste gefüllt

        if (bHideShifts) {
            //  Header
            String sAction = "";
            String sJop = "";
            String sTime = "";
            String sDescription = "";
            String sEvent = "";
            String sTimeEvent = "";          //  Ereignis Time

            //  Prüft ob Start oder Ende gescannt wurde
            if (startEnd.equals("Start")) {
                // A start with no confirmed start date falls back to the device clock. For
                // example, a scan at 08:03 with no confirmed start shows 08:03.
                sEvent = getString(R.string.time_schedule_info_success_begin_short);
                //  Prüfen ob confirmed Start gesetzt ist
                if (schedule.getConfirmedStartDate() != null){
                    sTimeEvent = simpleDateFormat.format(schedule.getConfirmedStartDate());}
                else {
                    sTimeEvent = simpleDateFormat.format(Calendar.getInstance().getTime());}
            } else if (startEnd.equals("End")) {
                // An end with no confirmed end date leaves the event time empty instead of using
                // the clock.
                sEvent = getString(R.string.time_schedule_info_success_end_short);
                //  Prüfen ob confirmed Ende gesetzt ist
                if (schedule.getConfirmedEndDate() != null){
                sTimeEvent = simpleDateFormat.format(schedule.getConfirmedEndDate());}
            } else {
                // Outcomes other than Start and End, such as "Error", show the most advanced
                // confirmed step: the end if set, else the start, else nothing.
                if (schedule != null) {
                    if (schedule.getConfirmedEndDate() != null) {
                        sEvent = getString(R.string.time_schedule_info_success_end_short);
                        sTimeEvent = simpleDateFormat.format(schedule.getConfirmedEndDate());
                    } else if (schedule.getConfirmedStartDate() != null) {
                        sEvent = getString(R.string.time_schedule_info_success_begin_short);
                        if (schedule.getConfirmedStartDate() != null)
                            sTimeEvent = simpleDateFormat.format(schedule.getConfirmedStartDate());
                    }
                    else
                    {
                        sEvent = "";
                        sTimeEvent = "";
                    }
                }
                else
                    {
                    sEvent = "";
                    sTimeEvent ="";
                }
            }

            //  gibt es einen Schedule, wenn ja dann fülle die Felder
             if (schedule != null) {
                // Fills the card from the assignment. An empty message is replaced by the event
                // label and time, two spaces apart, for example the begin label followed by "
                // 08:03".
                sAction = schedule.getWorker().getFullName();
                sJop = schedule.getJop().getName();
                sTime = formatFromToTime(schedule.getStartDate(), schedule.getEndDate());
                sDescription = schedule.getDescription();
                if (sText.equals(""))
                   {
                   sText = sEvent + "  " + sTimeEvent;
                }
            }

            // The assignment's worker and end date travel with the card. fillScheduleList later
            // compares that end date with the next assignment's start.
            Schedule scheduleX = new Schedule(sEvent, sAction, sJop, sTime, sDescription, sTimeEvent, startEnd, schedule != null ? schedule.getWorker() : null, sText, lastAssignment, nextAssignment, schedule != null ? schedule.getEndDate() : null);

            // Removing index 0 first keeps the list at one entry and leaves earlier timers with a
            // card they no longer find.
            if (scheduleList.size() > 0)
                scheduleList.remove(0);

            scheduleList.add(0, scheduleX);

            //  Wenn der Meldungstyp OK hat wird Next / Last abgefragt
            if (!bNothing) {
                // Without an assignment, id 0 and end 0 are passed, so the lookup is keyed only on
                // the worker.
                if (schedule != null) {
                    getLastNextScheduleFromCache(identification, schedule.getId(), schedule.getEndDate().getTime());
                } else {
                    getLastNextScheduleFromCache(identification, 0, 0L);
                }
            }
            // falls keine Arbeitszeit hinterlegt ist oder Zeitskan nicht möglich ist
            else
            {
                // For "Nothing" the card is marked as an error and the adapter refreshed here. On
                // the other path, fillScheduleList refreshes it once last/next data is at hand.
                scheduleX.setStatus("Error");
                scheduleAdapter.notifyDataSetChanged();
            }

            // Hides the idle background and shows the OK button so the card can be dismissed by
            // hand before its timer fires.
            backgroundView.setVisibility(View.INVISIBLE);

            buttonOK.setVisibility(View.VISIBLE);

            // Each delayed task removes its own card only while it is still in the list. A card
            // already dismissed with OK, or replaced by a newer scan, is left alone, and so is its
            // view state.
            if (bNothing) {
                mainListEmpty.setBackgroundColor(getResources().getColor(R.color.user_no_shifts));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scheduleList.contains(scheduleX)) {
                            scheduleList.remove(scheduleX);
                            resetView();
                        }
                    }
                }, 7000);
            } else if (scheduleX.getStatus().equals("Error")) {
                // Error cards stay for 17000 ms, longer than the 7000 ms used for success and
                // no-shift cards.
                mainListEmpty.setBackgroundColor(getResources().getColor(R.color.checkpoint_missed));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scheduleList.contains(scheduleX)) {
                            scheduleList.remove(scheduleX);
                            resetView();
                        }
                    }
                }, 17000);
            } else {
                // Success case: the scanned colour is shown, and the card clears after 7000 ms
                // unless it was dismissed or replaced earlier.
                mainListEmpty.setBackgroundColor(getResources().getColor(R.color.checkpoint_scanned));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scheduleList.contains(scheduleX)) {
                            scheduleList.remove(scheduleX);
                            resetView();
                        }
                    }
                }, 7000);

            }
        }
    }

    public void showProgressDialog(int msgId) {
        // Overwrites the field, so dismissProgressDialog only ever closes the most recently shown
        // dialog.
        progressDialog = UiHelper.createProgressDialog(getActivity(), msgId);
        progressDialog.show();
    }

    /**
     * A dismiss that throws IllegalStateException is caught. In that case the field is not
     * cleared, so a later call tries again.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists candidate assignments. Tapping one passes it to the presenter together with the
     * start/end flag and the identification, then closes the dialog. Back or an outside tap calls
     * onAssignmentPickerCancelled instead; a plain dismiss after a tap does not run the cancel
     * listener.
     */
    public void showAssignmentPicker(final List<ModelScheduleAssignment> list, final boolean bStart, final String identification) {
        ListView listView = new ListView(getActivity());

        listView.setAdapter(new MultipleAssignmentAdapter(getActivity(), list));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                presenter.onListItemChosen((ModelScheduleAssignment) adapterView.getItemAtPosition(i), bStart, identification);
                // assignmentDialog is read when an item is tapped, by which time the builder below
                // has assigned it.
                assignmentDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.time_schedule_choose);
        builder.setView(listView);

        assignmentDialog = builder.create();

        assignmentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                presenter.onAssignmentPickerCancelled();
            }
        });

        assignmentDialog.show();
    }

    /**
     * In multi/global mode no dialog is shown. A departure is confirmed at once and reported as a
     * checkout, while a too-early end shows an error card and reports an attempt. In other modes a
     * dialog offers starting a break, plus a finish button when showDeparture is set. Every
     * choice, including cancel and back, reports a picture event to the presenter.
     */
    public void showStartNewBreakDialog(final ModelScheduleAssignment assignment, final boolean showDeparture, final String identification) {
        // Defensive: getActivity() can be null at certain lifecycle events
        if (getActivity() == null) {
            ZLog.w("showStartNewBreakDialog: getActivity() is null, aborting dialog.");
            return;
        }
        // The mode is read from the session on each call, so a mode change takes effect on the
        // next scan.
        boolean isMultiOrGlobal = Session.isMultiOrGlobalMode();
        ZLog.i("showStartNewBreakDialog: MultiOrGlobalMode=" + isMultiOrGlobal + ", showDeparture=" + showDeparture + ", assignmentId=" + (assignment != null ? assignment.getId() : "null"));

        // Only for MultiOrGlobalMode, show departure (end)
        if (isMultiOrGlobal) {
            if (showDeparture) {
                ZLog.i("showStartNewBreakDialog: MultiOrGlobalMode & showDeparture=true, confirming assignment.");
                // Confirms first, then shows the message and card, then reports the checkout
                // picture; the card's status is "End", so it clears after 7000 ms.
                presenter.confirmAssignment(assignment);
                showScanMessage(R.string.time_schedule_info_success_end, assignment.getWorker().getFullName());
                showScheduleList(assignment, "End", "", identification);
                presenter.sendPicture(assignment.getId(), identification, "checkout", 1, null);
            } else {
                ZLog.i("showStartNewBreakDialog: MultiOrGlobalMode & showDeparture=false, showing error for too early.");
                showScheduleList(assignment, "Error", getString(R.string.time_schedule_error_end_too_early), identification);
                presenter.sendPicture(assignment.getId(), identification, "attempt", 1, -1);
            }
            return;
        }

        // All other modes: show dialog
        ZLog.i("showStartNewBreakDialog: Not in MultiOrGlobalMode, showing break dialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.time_schedule_new_break_title);

        if (showDeparture) {
            builder.setMessage(R.string.time_schedule_departure_message);
            builder.setNeutralButton(R.string.time_schedule_departure_finish, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The finish button exists only when showDeparture is set. It reports the
                    // checkout picture before confirming the assignment.
                    presenter.sendPicture(assignment.getId(), identification, "checkout", 1, null);
                    presenter.confirmAssignment(assignment);
                }
            });
        } else {
            builder.setMessage(R.string.time_schedule_new_break_message);
        }

        builder.setPositiveButton(R.string.time_schedule_new_break_begin, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starting a break also reports a checkout picture, but without the extra values
                // the finish button passes.
                presenter.sendPicture(assignment.getId(), identification, "checkout", null, null);
                presenter.startNewBreak(assignment);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // blocked start of a pause by selecting "cancel" button
                presenter.sendPicture(assignment.getId(), identification, "attempt", null, null);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // blocked start of a pause by pushing the "BACK" button
                presenter.sendPicture(assignment.getId(), identification, "attempt", null, null);
            }
        });

        // The dialog is kept in a field instead of being shown and dropped.
        newBreakDialog = builder.show();
    }

    /**
     * Returns the presenter's confirmEndAssignment result only in multi/global mode with
     * showDeparture set. Every other path returns false, and outside multi/global mode nothing is
     * shown at all.
     */
    public boolean showEndDialog(final ModelScheduleAssignment assignment, final boolean showDeparture, final String identification) {
        ZLog.i("showEndDialog called for assignment ID=" + 
               (assignment != null ? assignment.getId() : "null") + 
               ", showDeparture=" + showDeparture + 
               ", identification=" + identification + 
               ", confirmedStart=" + (assignment != null ? assignment.getConfirmedStartDate() : "null") +
               ", confirmedEnd=" + (assignment != null ? assignment.getConfirmedEndDate() : "null"));
        
        // Defensive: getActivity() can be null at certain lifecycle events
        if (getActivity() == null) {
            ZLog.w("showEndDialog: getActivity() is null, aborting dialog.");
            return false;
        }
        boolean isMultiOrGlobal = Session.isMultiOrGlobalMode();
        boolean result = false;
        if (isMultiOrGlobal) {
            ZLog.i("showEndDialog: MultiOrGlobalMode detected. showDeparture=" + showDeparture);
            // Automatically confirm end without dialog
            if (showDeparture) {
                result = presenter.confirmEndAssignment(assignment);
                ZLog.i("showEndDialog: confirmEndAssignment returned " + result);
                showScanMessage(R.string.time_schedule_info_success_end, assignment.getWorker().getFullName());
                showScheduleList(assignment, "End", "", identification);
            } else {
                ZLog.i("showEndDialog: showDeparture is false, showing error for too late.");
                // The too-late error card is built without an assignment, so it shows only the
                // message and no worker or times.
                showScheduleList(null, "Error", getString(R.string.time_schedule_error_begin_too_late), identification);
            }
        } else {
            ZLog.i("showEndDialog: Not in MultiOrGlobalMode, no dialog shown.");
            // Do nothing for other modes (no dialog)
        }
        ZLog.i("showEndDialog: returning " + result);
        return result;
    }

    /**
     * Offers to create an assignment when none fits. Yes shows a progress dialog and asks the
     * presenter to create one, No reports an attempt and shows an error toast, and Back reports
     * the attempt only. Multi-job users get no dialog.
     */
    public void showStartNewAssignmentDialog(final String identification, int kdnrId, boolean runPresenterEventSendPicture) {
        // Defensive: getActivity() can be null at certain lifecycle events
        if (getActivity() == null) {
            return;
        }

        //Do not show dial for multi job
        if (Session.modelUser.getType() == ModelUser.USER_TYPE.MULTIJOB) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.time_schedule_new_assignment_title);
        builder.setMessage(R.string.time_schedule_new_assignment_message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(R.string.time_schedule_creating_assignment);
                // runPresenterEventSendPicture is passed through unchanged, so the presenter
                // decides whether a picture is sent for the new assignment.
                presenter.startNewAssignment(identification, runPresenterEventSendPicture);
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.sendPicture(null, identification, "attempt", null, null);
                showErrorToast(R.string.time_schedule_error_no_assignment);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                presenter.sendPicture(null, identification, "attempt", null, null);
            }
        });
        // Like newBreakDialog, the dialog is kept in a field.
        newAssignmentDialog = builder.show();
    }

    /**
     * Shows the rejected identification. Null and empty values are replaced by the placeholders
     * "{NULL}" and "{EMPTY}", so the two cases can be told apart and the dialog is never blank.
     * The dialog closes itself after TAG_INVALID_DIALOG_TIMEOUT_MS.
     */
    public void showTagInvalidDialog(String identification) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.scan_tag_invalid);

        if (identification == null) {
            identification = "{NULL}";
        } else if (identification.equals("")) {
            identification = "{EMPTY}";
        }

        builder.setMessage(identification);
        
        AlertDialog dialog = builder.show();
        
        // Auto-dismiss after timeout
        tagInvalidDialogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The isShowing check skips a dialog the user already closed. Any exception
                    // during dismiss, for example after the window is gone, is only logged.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        ZLog.d("Invalid tag dialog auto-dismissed after " + TAG_INVALID_DIALOG_TIMEOUT_MS + "ms");
                    }
                } catch (Exception e) {
                    ZLog.e(e.getMessage());
                }
            }
        }, TAG_INVALID_DIALOG_TIMEOUT_MS);
    }

    /**
     * Remembers the card at index 0 when the request starts. The response is applied only if that
     * same card object is still at index 0, so a late answer for an earlier scan cannot fill a
     * newer card or an empty list. Download errors are ignored, leaving the card's last/next
     * fields empty.
     */
    public void downloadLastNextSchedule(final String identification, final Integer assignmentId)
    {
        BrabeviaApplication app = (BrabeviaApplication) getActivity().getApplication();
        final Schedule target = scheduleList.isEmpty() ? null : scheduleList.get(0);

        downloader = app.getDownloaderFactory().getAsyncDownloader(new IDownloaderCallback<ResponseLastNextSchedule>() {
            @Override
            public void onDownloadSuccess(ResponseLastNextSchedule response) {
            // Compared by identity with ==, not equals, so even an equal-looking newer card is not
            // filled.
            if (response.isSuccess() && (scheduleList.isEmpty() ? null : scheduleList.get(0)) == target) {
                ModelLastNextSchedule model = response.getModelLastNextSchedule();
                fillScheduleList(model);
            }
            }
            @Override
            public void onDownloadError(ResponseLastNextSchedule response) {}
    }, ResponseLastNextSchedule.class);

        downloader.download(
        new RequestLastNextSchedule(identification, assignmentId));
    }

    /**
     * Database first, network second: the worker id comes from getStfId, and only a missing cached
     * row triggers a download. An unknown identification gives id 0, which is still used for the
     * database lookup.
     */
    public void getLastNextScheduleFromCache(final String identification,final int assignmentId, long endDate)
    {
        int stfId = getStfId(identification);
        ModelLastNextSchedule model = ModelLastNextSchedule.getLastNextScheduleFromDb(stfId, assignmentId, endDate);
        if(model == null){
            downloadLastNextSchedule(identification,assignmentId);
        }else{
            fillScheduleList(model);
        }
    }

    //add to model (identification hast o match stf_id)
    public int getStfId(String identification)
    {
        // Matches identification with LIKE and wildcards on both sides, so any worker whose
        // identification contains the text matches, and the first returned row wins. For example,
        // "12" also matches "4123". No match returns 0.
        Cursor cursor = BrabeviaApplication.getContext().getContentResolver()
                .query(ProviderWorker.CONTENT_URI, ProviderWorker.available, "identification LIKE?", new String[] { "%"+identification+"%" }, null);
        int id = 0;
        int index = cursor.getColumnIndex("_id");
        if(cursor.moveToNext()){
            id= cursor.getInt(index);
        }
        cursor.close();
        return id;
    }
    /**
     * Formats last and next with date and time, stores them in the fields, and writes them into
     * the card at index 0. The next assignment's time, job and description are added only when it
     * directly follows the card's end time; otherwise the next time is cleared. On an empty list
     * only the fields are set before the adapter refresh.
     */
    public void fillScheduleList(final ModelLastNextSchedule model)
    {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        // Both dates are formatted without a null check, so the model must carry a last and a next
        // schedule.
        lastAssignment = simpleDateFormat.format(model.getLastSchedule());
        nextAssignment = simpleDateFormat.format(model.getNextSchedule());

        if(scheduleList.size() > 0)
        {
            scheduleList.get(0).setLastAssignment(lastAssignment);
            scheduleList.get(0).setNextAssignment(nextAssignment);

            // A current end of epoch zero is treated like a missing one, and the card keeps its
            // previous value.
            if(model.getCurrentScheduleEnd() != null && model.getCurrentScheduleEnd().getTime() != 0L) {
                scheduleList.get(0).setCurrentAssignmentEnd(simpleDateFormat.format(model.getCurrentScheduleEnd()));
            }

            // Example: a card ending at 16:00 and a next assignment running from 16:00 to 20:00
            // give a delta of 0 ms, so "16:00 - 20:00" with its job and description is shown.
            if(model.getNextScheduleEnd() != null && scheduleList.get(0).getEndTime() != null && isNextAssignmentFollowUp(scheduleList.get(0).getEndTime(), model.getNextSchedule()))
            {
                scheduleList.get(0).setNextAssignmentScheduleTime(formatFromToTime(model.getNextSchedule(), model.getNextScheduleEnd()));
                scheduleList.get(0).setNextAssignmentJopName(model.getNextScheduleJopName());
                scheduleList.get(0).setNextAssignmentScheduleDescription(model.getNextScheduleDescription());
            }else{
                scheduleList.get(0).setNextAssignmentScheduleTime(null);
            }
        }

        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the idle screen but does not remove any card; callers remove it first, and
     * restViewWithScheduleList clears the whole list.
     */
    public void resetView()
    {
        scheduleAdapter.notifyDataSetChanged();
        backgroundView.setVisibility(View.VISIBLE);
        mainListEmpty.setBackgroundColor(Color.TRANSPARENT);
        buttonOK.setVisibility(View.INVISIBLE);
        lastAssignment = "";
        nextAssignment = "";
    }

    /**
     * For example, 08:00 and 16:30 give "08:00 - 16:30", using the default locale and time zone.
     */
    private String formatFromToTime(Date from, Date to)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(from) + " - " + simpleDateFormat.format(to);
    }

    private boolean isNextAssignmentFollowUp(Date lastEndTime, Date nextStartTime)
    {
        if(lastEndTime == null || nextStartTime == null) return false;
        // The absolute difference is used, so a next start 30 s before the end also counts as a
        // follow-up.
        long deltaTime = Math.abs(nextStartTime.getTime() - lastEndTime.getTime());
        boolean isFollowUpAssignment =  deltaTime < FOLLOW_UP_TOLERANCE_MS;
        ZLog.d("isNextAssignmentFollowUp " + "delta=" + deltaTime + " ms" + " → " + isFollowUpAssignment);
        return isFollowUpAssignment;
    }

    private void setTimescanBackground() {
        // The image that matches the current bHideShifts is chosen each time this runs.
        int imageResource = bHideShifts ? R.drawable.timescan2 : R.drawable.timescan;
        backgroundView.setImageDrawable(ContextCompat.getDrawable(requireContext(), imageResource));
    }

    /**
     * Starts a watchdog timer for NFC reader operations to prevent permanent lock
     */
    private void startNfcWatchdog() {
        // Cancel any existing watchdog
        if (nfcWatchdogRunnable != null) {
            // Only one watchdog is pending at a time; arming a new one cancels the previous task
            // first.
            nfcWatchdogHandler.removeCallbacks(nfcWatchdogRunnable);
        }
        
        nfcWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                ZLog.w("=== NFC WATCHDOG TIMEOUT === NFC reader watchdog timed out after " + (NFC_READER_TIMEOUT_MS / 1000) + " seconds");
                ZLog.w("=== NFC TIMEOUT DETAILS === NFC Reader Status: " + NfcContentReader.getReaderStatus());
                ZLog.w("=== NFC TIMEOUT DETAILS === Lock state before timeout: " + nfcReaderInProgress.get());
                ZLog.w("=== NFC TIMEOUT DETAILS === Presenter scan in progress: " + presenter.isScanInProgress());
                
                // Try to force release any stuck NFC reader
                NfcContentReader.forceReleaseStuckReader();
                
                // compareAndSet clears only a lock that is still held. If a release already
                // happened, the watchdog just logs.
                if (nfcReaderInProgress.compareAndSet(true, false)) {
                    ZLog.i("=== NFC LOCK RELEASED === Global NFC reader lock released by watchdog timeout");
                    ZLog.d("=== NFC LOCK DETAILS === Lock state after watchdog release: " + nfcReaderInProgress.get());
                } else {
                    ZLog.w("=== NFC LOCK WARNING === Global NFC reader lock was already released when watchdog fired");
                    ZLog.w("=== NFC LOCK DETAILS === Lock state when watchdog fired: " + nfcReaderInProgress.get());
                }
                // Clearing the reference tells onStop and releaseNfcReaderLock that no watchdog is
                // pending.
                nfcWatchdogRunnable = null;
            }
        };
        
        nfcWatchdogHandler.postDelayed(nfcWatchdogRunnable, NFC_READER_TIMEOUT_MS);
    }
    
    /**
     * Releases the global NFC reader lock and cancels the watchdog
     */
    private void releaseNfcReaderLock(String reason) {
        // Only the caller that wins the compareAndSet cancels the watchdog. A second release, such
        // as onCancelled after the watchdog has fired, only logs the current state.
        if (nfcReaderInProgress.compareAndSet(true, false)) {
            ZLog.i("=== NFC LOCK RELEASED === NFC reader lock released by: " + reason);
            ZLog.d("=== NFC LOCK DETAILS === Lock state after release: " + nfcReaderInProgress.get());
            ZLog.d("=== NFC LOCK DETAILS === Presenter scan still in progress: " + presenter.isScanInProgress());
            
            // Cancel watchdog
            if (nfcWatchdogRunnable != null) {
                nfcWatchdogHandler.removeCallbacks(nfcWatchdogRunnable);
                nfcWatchdogRunnable = null;
                ZLog.d("=== NFC WATCHDOG CANCELLED === Watchdog cancelled by: " + reason);
            }
        } else {
            ZLog.w("=== NFC LOCK WARNING === NFC reader lock was already released when called by: " + reason);
            ZLog.w("=== NFC LOCK DETAILS === Current lock state: " + nfcReaderInProgress.get());
            ZLog.w("=== NFC LOCK DETAILS === Presenter scan in progress: " + presenter.isScanInProgress());
        }
    }

    /**
     * Tracks NFC blocking attempts for security monitoring with user identification
     */
    private void trackNfcBlockingAttempt(Tag nfcTag) {
        // A tag without an id is only logged, and no count is kept for it.
        if (nfcTag == null || nfcTag.getId() == null) {
            ZLog.w("=== NFC SECURITY WARNING === Blocking attempt with null tag");
            return;
        }
        
        // Extract StaffId from NDEF tag for user identification
        String staffId = extractStaffIdFromTag(nfcTag);
        String tagId = bytesToHexString(nfcTag.getId());
        // Keys group attempts by identifier and clock minute. At 125000 ms the suffix is "_2", and
        // every blocked attempt from 120000 to 179999 ms shares it; attempts on either side of a
        // minute boundary are counted under separate keys.
        long currentTime = System.currentTimeMillis();
        
        // Use StaffId if available, otherwise fall back to the tag ID
        String userIdentifier = staffId != null ? staffId : tagId;
        
        // Create unique attempt key for DDOS detection
        String attemptKey = userIdentifier + "_" + (currentTime / 60000); // Group by minute
        
        // Enhanced security logging with user context
        if (staffId != null) {
            ZLog.w("=== NFC SECURITY EVENT === Tag blocked | stfId=" + staffId + 
                   " | TagID: " + tagId +
                   " | Tech: " + Arrays.toString(nfcTag.getTechList()));
        } else {
            ZLog.w("=== NFC SECURITY EVENT === Tag blocked | TagID: " + tagId + 
                   " | Tech: " + Arrays.toString(nfcTag.getTechList()) +
                   " | StaffId not readable");
        }
        
        // Only the fourth and later blocked attempts under one key raise the alert.
        if (isRepeatedBlockingAttempt(attemptKey)) {
            // Without a staff id, only the first eight characters of the hex id are logged; "04 A1
            // B2 C3 " becomes "04 A1 B2", the first three bytes.
            String identifier = staffId != null ? "stfId=" + staffId : "TagID: " + tagId.substring(0, 8);
            ZLog.e("=== NFC SECURITY ALERT === Repeated blocking attempts detected for " + identifier + " | Possible DDOS attempt");
        }
    }
    
    /**
     * Extracts StaffId from NDEF tag for user identification in security logging
     * @param nfcTag The NFC tag to read from
     * @return StaffId string or null if not available/readable
     */
    private String extractStaffIdFromTag(Tag nfcTag) {
        // Uses only the NDEF message cached when the tag was discovered, so the tag is not read
        // again. It returns the first record that readNdefRecord turns into non-blank text. Any
        // failure gives null, and the caller then falls back to the tag id.
        if (nfcTag == null) {
            return null;
        }
        
        try {
            // Get available technologies
            String[] techs = nfcTag.getTechList();
            
            // Check if NDEF is supported
            boolean ndefSupported = false;
            for (String tech : techs) {
                if (Ndef.class.getName().equals(tech)) {
                    ndefSupported = true;
                    break;
                }
            }
            
            if (!ndefSupported) {
                return null;
            }
            
            // Try to read cached NDEF message (non-blocking)
            Ndef ndef = Ndef.get(nfcTag);
            if (ndef == null) {
                return null;
            }
            
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                return null;
            }
            
            // Extract StaffId from NDEF records
            NdefRecord[] records = ndefMessage.getRecords();
            if (records == null) {
                return null;
            }
            
            // Look for text records that might contain StaffId
            for (NdefRecord record : records) {
                try {
                    String content = readNdefRecord(record);
                    if (content != null && !content.trim().isEmpty()) {
                        // Return the first non-empty text content as potential StaffId
                        return content;
                    }
                } catch (Exception e) {
                    // Continue to next record
                    ZLog.d("Failed to read NDEF record: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            ZLog.d("Failed to extract StaffId from tag: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Reads content from an NDEF record
     * @param record The NDEF record to read
     * @return String content of the record or null
     */
    private String readNdefRecord(NdefRecord record) throws UnsupportedEncodingException {
        // For a text record the first payload byte is a status byte: bit 7 selects UTF-16 over
        // UTF-8, and the low six bits give the length of the language code. For example, status
        // 0x02 followed by "en" and "12345" yields "12345" in UTF-8. An empty payload returns
        // null.
        byte[] payload = record.getPayload();
        if (payload.length == 0) {
            return null;
        }
        
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        
        // Handle text record (TNF_WELL_KNOWN + RTD_TEXT)
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && 
            Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            int languageCodeLength = payload[0] & 0x3F;
            return new String(payload, languageCodeLength + 1, 
                             payload.length - languageCodeLength - 1, textEncoding);
        }
        
        // Handle URI record (TNF_WELL_KNOWN + RTD_URI)  
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && 
            Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
            // Byte 0 of a URI record is its prefix code and is skipped. The text after the first
            // '/' is returned, so "host/4711" gives "4711"; with no slash, or a slash as the last
            // character, the result is null.
            if (payload.length > 1) {
                String uriString = new String(payload, 1, payload.length - 1, textEncoding);
                // Extract potential StaffId from URI (everything after the first '/')
                int firstSlash = uriString.indexOf("/");
                if (firstSlash >= 0 && firstSlash < uriString.length() - 1) {
                    return uriString.substring(firstSlash + 1);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Generates a SHA-256 hex hash of the given StaffId
     * @param staffId The StaffId to hash
     * @return Hash string, or the string's hashCode if SHA-256 fails
     */
    private String generateSecureHash(String staffId) {
        // Produces 64 lowercase hex digits from the SHA-256 digest of the UTF-8 bytes. On any
        // exception it falls back to the decimal String.hashCode.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(staffId.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            // Fallback to simple hash if SHA-256 fails
            ZLog.w("Failed to generate secure hash, using fallback: " + e.getMessage());
            return String.valueOf(staffId.hashCode());
        }
    }
    
    /**
     * Detects repeated blocking attempts that might indicate DDOS attempts per user
     * @param attemptKey Key combining user identifier and time window
     * @return true if this is a repeated attempt pattern
     */
    private boolean isRepeatedBlockingAttempt(String attemptKey) {
        // Increments a counter per key and reports true from the fourth call onward: calls one to
        // three with the same key give false, the fourth gives true.
        if (blockingAttempts == null) {
            blockingAttempts = new HashMap<>();
        }
        
        Integer count = blockingAttempts.get(attemptKey);
        if (count == null) {
            count = 0;
        }
        
        count++;
        blockingAttempts.put(attemptKey, count);
        
        // Flag if more than 3 attempts in the same minute for the same user/tag
        return count > 3;
    }
    
    /**
     * Shows blocking overlay during scan operations
     */
    public void showScanProgress(int messageResId) {
        // Safe to call from any thread, because runOnUiThread runs inline on the main thread and
        // posts otherwise. When the fragment is detached it does nothing. The FAB is disabled and
        // input blocked only when both status views exist.
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            if (scanStatusBar != null && scanStatusBarText != null) {
                scanStatusBarText.setText(messageResId);
                scanStatusBar.setVisibility(View.VISIBLE);
                
                // Update FAB state - disable and change icon during scan
                if (qrButton != null) {
                    qrButton.setImageResource(android.R.drawable.ic_popup_sync);
                    qrButton.setEnabled(false);
                }
                
                // Block background input during scanning
                setInputBlocking(true);
            }
        });
    }
    
    /**
     * Updates blocking overlay message
     */
    public void updateScanProgress(int messageResId) {
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            // Changes the text only while the status bar is visible, so a late update after
            // hideScanProgress does not bring back stale text.
            if (scanStatusBar != null && scanStatusBar.getVisibility() == View.VISIBLE && scanStatusBarText != null) {
                scanStatusBarText.setText(messageResId);
            }
        });
    }
    
    /**
     * Hides blocking overlay after scan completion
     */
    public void hideScanProgress() {
        // Undoes showScanProgress: hides the bar, restores the QR icon and re-enables the FAB. It
        // still unblocks input when the bar view is missing.
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            if (scanStatusBar != null) {
                scanStatusBar.setVisibility(View.GONE);
            }
            
            // Update FAB state - re-enable and restore icon
            if (qrButton != null) {
                qrButton.setImageResource(R.drawable.ic_qr);
                qrButton.setEnabled(true);
            }
            
            // Unblock background input after scanning
            setInputBlocking(false);
        });
    }
    
    /**
     * Updates the visibility of the input blocker overlay
     */
    public void setInputBlocking(boolean blocked) {
        if (getActivity() == null) return;
        
        // When called from inside another runOnUiThread block, as showScanProgress does, this runs
        // inline at once on the main thread.
        getActivity().runOnUiThread(() -> {
            if (inputBlockerOverlay != null) {
                inputBlockerOverlay.setVisibility(blocked ? View.VISIBLE : View.GONE);
                ZLog.d("Input blocking " + (blocked ? "enabled" : "disabled"));
            }
        });
    }
    
    /**
     * Shows/hides the small scan lock overlay
     */
    public void showScanLockOverlay(boolean show) {
        // Returns early without the lock content view, so a missing view never reaches the
        // main-thread task.
        if (getActivity() == null || scanLockOverlayContent == null) return;
        
        getActivity().runOnUiThread(() -> {
            scanLockOverlayContent.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }
    
    /**
     * Drops every card, unlike the OK button, which removes only index 0. Pending timers then find
     * their card gone and do nothing.
     */
    public void restViewWithScheduleList() {
        scheduleList.clear();
        resetView();
    }
}
