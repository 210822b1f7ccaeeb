/*
 * Lists the user's own assignments and lets them confirm arrival and leaving times. A user
 * identifies either by scanning a QR code through the barcode launcher or by holding an NFC tag,
 * read on resume. Both routes end in presenter.onUserIdentificationScanned. The presenter gets the
 * list adapter, check events, clicks, long clicks carrying the row's times, pull-to-refresh and
 * action-bar clicks. It answers by calling swapAdaptersCursor, showIconsOnActionBar, the
 * confirmation dialogs, toasts and cancelRefreshing. The presenter is built in onCreateView and is
 * started and stopped in onStart and onStop.
 */
package de.brabevia.android.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.ScannerZxingActivity;
import de.brabevia.android.schedule.adapters.UserListAdapter;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.presenters.ScheduleUserMainPresenter;
import de.brabevia.android.schedule.updater.database.AssignmentServiceStarter;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.StickyHeaderListView;
import de.brabevia.zlog.ZLog;

import java.util.Date;

public class ScheduleUserMainFragment extends Fragment implements INfcCallback {
    /**
     * Item ids for the arrive and leave action icons added in onCreateOptionsMenu;
     * onOptionsItemSelected passes them to the presenter.
     */
    public static final int MENU_LEFT_ID = 101;
    public static final int MENU_ARRIVE_ID = 102;

    public static final int CODE_QR = 10001;

    /**
     * Read in onCreateOptionsMenu to decide which icons to add; set through showIconsOnActionBar.
     */
    private boolean actionArriveVisible;
    private boolean actionLeftVisible;

    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private StickyHeaderListView mainList;
    private UserListAdapter adapter;

    private ScheduleUserMainPresenter presenter;

    private Tag nfcTag;
    private NfcIntent.INTENT_TYPE nfcTagType;

    /**
     * Registered as a field initializer, which meets the AndroidX rule that result launchers be
     * registered before the fragment is created. A cancelled scan gives null contents, and that is
     * ignored.
     */
    private final ActivityResultLauncher<ScanOptions> _barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
        if(result.getContents() != null) {
            presenter.onUserIdentificationScanned(result.getContents());
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_schedule_main, container, false);

        // Long-lived helpers get the application context; only AssignmentUpdateStarter receives
        // the activity.
        Context appContext = requireActivity().getApplicationContext();

        AssignmentUpdateStarter assignmentUpdateStarter = new AssignmentUpdateStarter(this.getActivity());
        AssignmentServiceStarter assignmentJobStarter = new AssignmentServiceStarter(appContext);
        AssignmentHelper helper = new AssignmentHelper(appContext);
        // Built before initListView, because that method hands the presenter to the adapter and
        // the list listeners.
        presenter = new ScheduleUserMainPresenter
                (this, assignmentJobStarter, BrabeviaApplication.getScheduleBus(), helper, assignmentUpdateStarter);

        // QR scanning is the second way to identify, alongside NFC.
        rootView.findViewById(R.id.button_show_qr).setOnClickListener(view -> _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions()));

        ((ImageView)rootView.findViewById(R.id.nfc_background)).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.timescan));

        rootView.findViewById(R.id.buttonOK).setVisibility(View.GONE);

        Toolbar mToolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.time_schedule_name);
        ((IToolbarHostActivity) requireActivity()).setToolbar(mToolbar);

        initListView();

        // Called after initListView, so the adapter is already registered with the presenter.
        presenter.onViewCreated();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are paired with the fragment's visible lifetime, unlike the information
        // fragment, which pairs them with the view.
        presenter.onParentStart();
    }

    @Override
    public void onStop() {
        presenter.onParentStop();
        super.onStop();
    }

    public void initListView() {
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The presenter ends the spinner by calling cancelRefreshing.
                presenter.onLayoutRefresh();
            }
        });

        refreshLayout.setColorSchemeResources(
                R.color.holo_blue_light, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_red_light);

        mainList = (StickyHeaderListView)rootView.findViewWithTag("schedule_list");

        adapter = new UserListAdapter(getActivity(), LayoutInflater.from(getActivity()), null);
        // The presenter listens for item check changes and keeps the adapter so it can update it.
        adapter.setListItemCheckListener(presenter);
        presenter.setListAdapter(adapter);

        mainList.setAdapter(adapter);
        mainList.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id from the cursor adapter is cast to int and used as the job id, as in
                // the long-click path.
                presenter.onListItemClicked((int)id);
            }
        });
        mainList.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to this row, so the reads below take
                // this row's columns.
                Cursor cursor = (Cursor) adapter.getItem(position);

                // The row is modifiable only when its column holds exactly 1; 0 or any other value
                // means not modifiable.
                boolean isModifiable = cursor.getInt(adapter.getCanBeModifiedIndex()) == 1;
                int jobId = (int)id;
                // Always false here; the presenter is never told the row is confirmed from this
                // path.
                boolean confirmed = false;

                Date plannedStart = new Date(cursor.getLong(adapter.getStartTimeIndex()));
                Date plannedEnd = new Date(cursor.getLong(adapter.getEndTimeIndex()));

                // The confirmed times may be SQL NULL. They then become null Dates instead of the
                // epoch, which getLong would return.
                Date startTime = cursor.isNull(adapter.getStartTimeConfirmIndex())
                        ? null : new Date(cursor.getLong(adapter.getStartTimeConfirmIndex()));
                Date endTime = cursor.isNull(adapter.getEndTimeConfirmIndex())
                        ? null : new Date(cursor.getLong(adapter.getEndTimeConfirmIndex()));

                presenter.onListItemLongClicked(isModifiable, jobId, plannedStart, plannedEnd, startTime, endTime, confirmed);
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
        mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Pull-to-refresh is enabled only when the list is at the top.
                // canScrollVertically(-1) is true while there is content above.
                if (mainList.getListView().canScrollVertically(-1)) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(true);
                }
            }
        });
    }

    public void swapAdaptersCursor(Cursor dates) {
        // Headers are turned on with every new cursor, before the swap.
        adapter.setShowHeaders(true);
        adapter.swapCursor(dates);
    }

    public void showIconsOnActionBar(boolean arriveActionVisible, boolean leftActionVisible) {
        actionArriveVisible = arriveActionVisible;
        actionLeftVisible = leftActionVisible;
        // Invalidating the menu makes onCreateOptionsMenu run again with the new flags.
        getActivity().invalidateOptionsMenu();
    }

    public boolean isIconVisible() {
        // The non-short-circuit OR gives the same result as || for two booleans: true if either
        // icon is shown.
        return actionArriveVisible | actionLeftVisible;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Icons are added in code, not from a menu resource, so only the flags decide which
        // appear.
        if (actionArriveVisible)
            menu.add(1, MENU_ARRIVE_ID, 1, android.R.string.ok).setIcon(R.drawable.ic_menu_arrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (actionLeftVisible)
            menu.add(1, MENU_LEFT_ID, 1, android.R.string.ok).setIcon(R.drawable.ic_menu_left).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whether the click counts as handled is decided by the presenter.
        return presenter.onActionBarIconClicked(item.getItemId());
    }

    @Override
    public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type) {
        nfcTag = tag;
        nfcTagType = type;
    }

    @Override
    public void onResume() {
        super.onResume();
        ZLog.e("onResume");
        // Unlike the information fragment, a tag that is not UNKNOWN gets a "select employee"
        // toast and is cleared, so the toast shows only once.
        if (nfcTag != null && nfcTagType == NfcIntent.INTENT_TYPE.UNKNOWN) {
            handleTag();
        } else if (nfcTag != null) {
            UiHelper.createErrorToast(getActivity(), R.string.qr_empl_select);
            nfcTag = null;
        }
    }

    public void handleTag() {
        String[] techList = nfcTag.getTechList();
        String ndef = Ndef.class.getName();
        // Only a tag whose tech list includes Ndef is read; otherwise the tag stays stored.
        for (String str : techList) {
            if (ndef.equals(str)) {
                new NfcContentReader(getActivity()) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        ZLog.e("result: " + result);
                        // The read result goes to the presenter unchanged, even if it is null or
                        // empty.
                        presenter.onUserIdentificationScanned(result);
                    }
                }.execute(nfcTag);
                nfcTag = null;
                break;
            }
        }
    }

    public void startDetailsActivity(int jobId) {
        Intent intent = new Intent(getActivity(), ScheduleUserDetailActivity.class);
        // Opens the detail screen in USER mode for the given assignment id.
        intent.putExtra("de.brabevia.android.detail.type", ScheduleUserDetailActivity.DETAIL_TYPE.USER);
        intent.putExtra("de.brabevia.assignmentFragment.id", jobId);
        startActivity(intent);
    }

    public void showConfirmationDialog(final boolean startDate) {
        // Inserted into the confirmation text as a format argument.
        int timeGap = 30;
        AlertDialog dialog;
        if (startDate)
            dialog = UiHelper.createWarningDialog(getActivity(), getString(R.string.time_schedule_confirm_start_desc, timeGap));
        else
            dialog = UiHelper.createWarningDialog(getActivity(), getString(R.string.time_schedule_confirm_end_desc, timeGap));

        dialog.setTitle(R.string.time_schedule_confirm_title);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive confirms the start or end time, and neutral switches to editing.
                // Negative has no case, so it only closes the dialog.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.onConfirmDate(startDate);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        presenter.onEditDate();
                        break;
                }
            }
        };

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), listener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.time_schedule_edit), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), listener);
        dialog.show();
    }

    public void show24hConfirmationDialog() {
        AlertDialog dialog = UiHelper.createWarningDialog(getActivity(), getString(R.string.time_schedule_confirm_24h_message));
        dialog.setTitle(R.string.time_schedule_confirm_24h_title);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the edit button acts; cancel just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    presenter.onEditDate();
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.time_schedule_edit), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), listener);
        dialog.show();
    }

    public void showErrorToast(int resId, int count) {
        // count is used both to pick the plural form and as the format argument; for example, 3
        // picks the "other" form in English and inserts 3.
        UiHelper.createErrorToast(getActivity(), getActivity().getResources().getQuantityString(resId, count, count));
    }

    public void showErrorToast(int resId) {
        UiHelper.createErrorToast(getActivity(), resId);
    }

    public void vibrate() {
        // Vibrates for a fixed value of 200 through UiHelper.
        UiHelper.vibrate(getActivity(), 200);
    }

    public void cancelRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    public void showScanMessage(int resId, String tagId) {
        // The tag id is wrapped in a font colour tag and rendered through Html.fromHtml, so it
        // shows highlighted inside the message.
        String infoText =
                getString(resId, "<font color='#f9b232'>" + tagId + "</font>");
        Snackbar.make(rootView, Html.fromHtml(infoText), Snackbar.LENGTH_LONG).show();
    }
}
