/*
 * Shows a scanned user's roster next to that user's name and number, and lets a PIN-holder switch
 * kiosk (lock-task) mode on or off. The host hands in an NFC tag through setNfcTag, and onResume
 * reads its NDEF content in the background. The text read is sent to handleIdScan, which passes it
 * to the presenter to load the roster and also starts a worker lookup whose callback fills the
 * name and number labels. The presenter answers through setListData, which switches between the
 * scan background and the list. The kiosk menu items open KioskPasswordActivity, whose result goes
 * to presenter.triggerKioskMode, and showKioskModeStateInfo starts or stops lock task.
 */
package de.brabevia.android.schedule;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestFindWorker;
import de.brabevia.android.downloader.response.ResponseFindWorker;
import de.brabevia.android.kiosk.KioskPasswordActivity;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.schedule.adapters.ScheduleAdapter;
import de.brabevia.android.schedule.adapters.UserListAdapter;
import de.brabevia.android.schedule.presenters.ScheduleUserInformationPresenter;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.StickyHeaderListView;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;

public class ScheduleUserInformationFragment extends Fragment implements INfcCallback {
    /**
     * Request code for the kiosk password screen; onActivityResult uses it to tell that result
     * apart from others.
     */
    public static final int REQUEST_KIOSK_PASSWORD = 102;

    private Menu menu;
    private View rootView;
    private ImageView backgroundView;
    private SwipeRefreshLayout refreshLayout;
    private StickyHeaderListView mainList;
    private LinearLayout flCloseSchedule;
    private Button btnCloseSchedule;
    private ListView mainListEmpty;
    private UserListAdapter adapter;
    private ScheduleAdapter scheduleAdapter;
    private ScheduleUserInformationPresenter presenter;

    /**
     * Backing list handed to ScheduleAdapter for the secondary list view; this fragment never adds
     * to it.
     */
    private ArrayList<Schedule> scheduleList = new ArrayList<>();
    /**
     * Built once and kept on the fragment instance, so a recreated view reuses the same callback.
     */
    private IDownloaderCallback<ResponseFindWorker> workerCallback;
    /**
     * Holds the downloader of the lookup in progress; both callback paths set it back to null when
     * the lookup ends.
     */
    private IDownloader<ResponseFindWorker> workerDownloader;
    private Dialog debugDialog;

    /**
     * Runs the auto-hide runnable; stopAutoHideTimer can only cancel the runnable last stored in
     * autoHideTimer.
     */
    private Handler handler = new Handler();
    private Runnable autoHideTimer = null;
    /**
     * Tag delivered by the host and waiting to be read; handleTag clears it once its NDEF read has
     * started.
     */
    private Tag nfcTag;
    private NfcIntent.INTENT_TYPE nfcTagType;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs, which is where the menu field is first assigned.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_info, container, false);

        // The presenter must exist before onViewCreated calls onParentStart, and before the close
        // button or the menu can call into it.
        BrabeviaApplication application = (BrabeviaApplication)getActivity().getApplication();
        presenter = new ScheduleUserInformationPresenter(this,
                application.getAssignmentsJobService(),
                BrabeviaApplication.getScheduleBus(),
                application.getKioskManager());

        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feature_roster_information);
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        // Must run before setDisplayMode below, because that method uses backgroundView and
        // mainList, which are assigned here.
        initListView();

        flCloseSchedule = (LinearLayout) rootView.findViewById(R.id.ll_schedule_close);
        btnCloseSchedule = (Button)rootView.findViewById(R.id.btn_schedule_close);
        btnCloseSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.hideUserSchedule();
            }
        });

        // Only NFC scanning is offered on this screen, so the QR button is hidden.
        rootView.findViewById(R.id.button_show_qr).setVisibility(View.GONE);

        // Starts in scan mode: the NFC background is shown, and the list and close button are
        // hidden until a cursor arrives.
        setDisplayMode(false);
        if (workerCallback == null) {
            workerCallback = new IDownloaderCallback<ResponseFindWorker>() {
                @Override
                public void onDownloadSuccess(ResponseFindWorker data) {
                    // Releases the finished downloader so nothing keeps a reference to a completed
                    // request.
                    workerDownloader = null;
                    ZLog.e("onSuccess");
                    ModelWorker worker = data.getWorker();
                    // If the response has no worker, the labels keep whatever they showed before.
                    if (worker != null)
                        setEmployeeInfo(worker.getRevertedFullName(), worker.getNumber());
                }

                @Override
                public void onDownloadError(ResponseFindWorker e) {
                    workerDownloader = null;
                    // A failed lookup is treated like an unreadable tag: error toast plus "-"
                    // placeholders.
                    UiHelper.createErrorToast(getActivity(), R.string.scan_tag_invalid);
                    setEmployeeInfo("-", "-");
                }
            };
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Presenter start and stop are tied to the view lifetime; onDestroyView stops it before
        // the view is torn down.
        presenter.onParentStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZLog.e("onResume");
        // A tag stored by setNfcTag while the fragment was paused is processed here.
        scanNFCTag();
    }

    @Override
    public void onDestroyView() {
        presenter.onParentStop();
        super.onDestroyView();
    }

    private void scanNFCTag() {
        // Only UNKNOWN-type tags are read. Any other type gets a "reading" toast but stays stored,
        // so the toast comes back on each later resume or null cursor until setNfcTag replaces the
        // tag.
        if (nfcTag != null && nfcTagType == NfcIntent.INTENT_TYPE.UNKNOWN) {
            handleTag();
        } else if (nfcTag != null) {
            UiHelper.createErrorToast(getActivity(), R.string.scan_tag_reading);
        }
    }

    private void setDebugFunctionality() {
    }


    public void initListView() {
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh stays off on this screen; the layout is only given its colours.
        refreshLayout.setEnabled(false);

        refreshLayout.setColorSchemeResources(
                R.color.holo_blue_light, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_red_light);

        // The list is looked up by its view tag, not by its id.
        mainList = (StickyHeaderListView)rootView.findViewWithTag("schedule_list");

        backgroundView = (ImageView)rootView.findViewById(R.id.nfc_background);
        backgroundView.setVisibility(View.VISIBLE);

        mainListEmpty = (ListView)rootView.findViewById(R.id.schedule_list_empty);
        scheduleAdapter = new ScheduleAdapter(getActivity(), scheduleList);
        mainListEmpty.setAdapter(scheduleAdapter);

        // Starts with no cursor; setListData swaps one in once the presenter has loaded the
        // roster.
        adapter = new UserListAdapter(getActivity(), LayoutInflater.from(getActivity()), null);

        adapter.setHighlightMissedAssignments(true);
        adapter.setShowHeaders(true);
        adapter.setListItemsCheckable(false);
        adapter.setUseLargeFontSizeInHeader(true);
        adapter.setHighlightComingGoing(true);
        mainList.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_schedule_job, menu);
        this.menu = menu;

        boolean kioskEnabled = presenter.isKioskModeEnabled();
        setKioskIconsVisibility(kioskEnabled);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both kiosk items open the same password screen, whatever the current state. Returning
        // false lets other menu handlers see the event too.
        switch (item.getItemId()) {
            case R.id.menu_kiosk_close:
            case R.id.menu_kiosk_open:
                showPinDialog();
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for other request codes are passed to the superclass.
        boolean callParent = true;

        if (requestCode == REQUEST_KIOSK_PASSWORD) {
            callParent = false;

            // If no data Intent came back, nothing happens, even on cancel.
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    String password = data.getStringExtra("de.brabevia.password");
                    // A wrong PIN only shows a toast. The dialog is reopened only when the result
                    // is RESULT_CANCELED.
                    if (!presenter.triggerKioskMode(password)) {
                        UiHelper.createErrorToast(getActivity(), R.string.time_schedule_kiosk_pin_incorrect);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showPinDialog();
                }
            }
        }
        if (callParent) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPinDialog() {
        Intent passIntent = new Intent(getActivity(), KioskPasswordActivity.class);
        // Extra read by KioskPasswordActivity.
        passIntent.putExtra("de.brabevia.dontShowHideShifts", true);

        startActivityForResult(passIntent, REQUEST_KIOSK_PASSWORD);
    }

    public void setKioskIconsVisibility(boolean kioskEnabled) {
        // Exactly one of the two kiosk items is visible. This needs onCreateOptionsMenu to have
        // run first, because menu is only assigned there.
        menu.findItem(R.id.menu_kiosk_open).setVisible(!kioskEnabled);
        menu.findItem(R.id.menu_kiosk_close).setVisible(kioskEnabled);
    }

    public void showKioskModeStateInfo(boolean active) {
        // The lock-task state is checked first, so start is only called when lock task is not
        // already on, and stop only when it is.
        if (active) {
            UiHelper.createSnackbar(rootView, R.string.time_schedule_kiosk_enabled);
            if (!isAppInLockTaskMode())
                MainActivity.mainActivity.startLockTask();
        } else {
            UiHelper.createSnackbar(rootView, R.string.time_schedule_kiosk_disabled);
            if (isAppInLockTaskMode())
                MainActivity.mainActivity.stopLockTask();
        }
    }

    public boolean isAppInLockTaskMode() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Any state other than NONE, locked or pinned, counts as being in lock-task mode.
        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    @Override
    public void setNfcTag(Tag nfcTag, NfcIntent.INTENT_TYPE type) {
        this.nfcTag = nfcTag;
        this.nfcTagType = type;
    }

    public void handleTag() {
        // The tag is read only if its tech list includes Ndef. A tag without Ndef stays stored and
        // is never read.
        String[] techList = nfcTag.getTechList();
        String ndef = Ndef.class.getName();
        for (String str : techList) {
            if (ndef.equals(str)) {
                new NfcContentReader(getActivity()) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        handleIdScan(result);
                    }
                }.execute(nfcTag);
                // Cleared right after the read starts, so a later resume does not read the same
                // tag again.
                nfcTag = null;
                break;
            }
        }
    }

    public void setListData(Cursor data) {
        // A non-null cursor switches to list mode, and null switches back to scan mode.
        ZLog.e("setListData " + (data == null ? "null" : "not null"));
        setDisplayMode(data != null);

        adapter.swapCursor(data);

        View emptyListTv = rootView.findViewById(R.id.tv_empty_shift_list);
        // The empty-list label is hidden first, and shown again only for a non-null cursor with
        // zero rows.
        emptyListTv.setVisibility(View.GONE);

        if (data == null) {
            // Going back to scan mode also retries any tag that is still stored.
            scanNFCTag();
        } else if (data.getCount() == 0) {
            emptyListTv.setVisibility(View.VISIBLE);
        }
    }

    public void startAutoHideTimer(Runnable timer, long ms) {
        // Only the last runnable is kept. If this is called twice without stopAutoHideTimer, the
        // first runnable stays scheduled.
        autoHideTimer = timer;
        handler.postDelayed(autoHideTimer, ms);
    }

    public void stopAutoHideTimer() {
        handler.removeCallbacks(autoHideTimer);
    }

    /**
     * true shows the close button and the list, and hides the background; false does the opposite.
     */
    private void setDisplayMode(boolean mode) {
        flCloseSchedule.setVisibility(mode ? View.VISIBLE : View.GONE);
        backgroundView.setVisibility(mode ? View.GONE : View.VISIBLE);
        mainList.setVisibility(mode ? View.VISIBLE : View.GONE);
    }

    private void handleIdScan(String identification) {
        // Null or empty tag content resets the screen: error toast, "-" labels and scan mode.
        if (TextUtils.isEmpty(identification)) {
            UiHelper.createErrorToast(getActivity(), R.string.scan_tag_invalid);
            setEmployeeInfo("-", "-");
            setListData(null);
        } else {
            // Two separate requests start here: the presenter loads the roster, and the downloader
            // below looks up the worker to fill the name and number.
            presenter.onUserIdentificationScanned(identification);

            workerDownloader = ((BrabeviaApplication)getActivity().getApplication())
                    .getDownloaderFactory()
                    .getAsyncDownloader(workerCallback, ResponseFindWorker.class);
            workerDownloader.download(new RequestFindWorker(identification));
        }
    }

    /**
     * Writes the two header labels. Failure paths call it with "-" for both.
     */
    private void setEmployeeInfo(String name, String id) {
        ((TextView)rootView.findViewById(R.id.tv_employee_name_value)).setText(name);
        ((TextView)rootView.findViewById(R.id.tv_employee_id_value)).setText(id);
    }
}
