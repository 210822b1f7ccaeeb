/*
 * Loads the assignment list into the fragment and turns list checks, clicks, long clicks, badge
 * scans and action-bar taps into start or end confirmations that AssignmentServiceStarter runs in
 * the background. A CursorLoader queries the assignment provider, and each finished cursor is
 * swapped into the fragment's adapter. When a confirmation needs a dialog, the assignment id and
 * the current time are kept in fields so onConfirmDate or onEditDate can finish it later. Results
 * come back as bus events, which arrive only between onParentStart and onParentStop; they vibrate,
 * clear the selection or stop the refresh indicator.
 */
package de.brabevia.android.schedule.presenters;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.R;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.schedule.ScheduleUserMainFragment;
import de.brabevia.android.schedule.adapters.UserListAdapter;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.helpers.OnListItemCheckListener;
import de.brabevia.android.schedule.updater.database.AssignmentServiceStarter;
import de.brabevia.android.schedule.updater.database.events.EventConfirmMultipleAssignments;
import de.brabevia.android.schedule.updater.database.events.EventEndDateChanged;
import de.brabevia.android.schedule.updater.database.events.EventStartDateChanged;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.schedule.updater.net.event.EventDatabaseUpdated;
import de.brabevia.android.util.ArrayUtil;
import de.brabevia.zlog.ZLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class ScheduleUserMainPresenter implements LoaderManager.LoaderCallbacks<Cursor>, OnListItemCheckListener {

    /**
     * Loader id used both to start the loader and to dispatch its callbacks; any other id gets no
     * sort order and no cursor swap.
     */
    public static final int LOADER_JOPS = 101;

    private Bus communicationBus;
    private ScheduleUserMainFragment parent;
    private AssignmentServiceStarter serviceStarter;
    private AssignmentUpdateStarter updateStarter;
    private AssignmentHelper assignmentHelper;

    private UserListAdapter listAdapter;
    /**
     * Pending confirmation target, captured together with lastSelectedConfirmDate whenever a
     * dialog is shown and read back by onConfirmDate or onEditDate.
     */
    private int lastSelectedConfirmId;
    private Date lastSelectedConfirmDate;
    /**
     * True when the current confirmation came from a scan, so its success or failure is also
     * reported as a scan message.
     */
    private boolean isLastSelectedFromScan;
    /**
     * Set only by onUserIdentificationScanned; it keeps its value afterwards, but it is shown only
     * while isLastSelectedFromScan is true.
     */
    private String lastSelectedConfirmName;

    public ScheduleUserMainPresenter(ScheduleUserMainFragment parent, AssignmentServiceStarter serviceStarter,
            Bus communicationBus, AssignmentHelper assignmentHelper, AssignmentUpdateStarter updateStarter) {
        this.parent = parent;
        this.communicationBus = communicationBus;
        this.serviceStarter = serviceStarter;
        this.assignmentHelper = assignmentHelper;
        this.updateStarter = updateStarter;
    }

    public void onParentStart() {
        communicationBus.register(this);
    }

    public void onParentStop() {
        communicationBus.unregister(this);
    }

    public void setListAdapter(UserListAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * Hides the action-bar icons, then starts the loader with this presenter as its callbacks;
     * initLoader reuses an existing loader with the same id instead of creating a new one.
     */
    public void onViewCreated() {
        parent.showIconsOnActionBar(false, false);
        parent.getLoaderManager().initLoader(LOADER_JOPS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sort = null;

        switch (id) {
            case LOADER_JOPS:
                // The CASE term yields 1 for a null jop_name and 0 otherwise, so within one
                // job_name the rows without a jop_name sort after the named ones, then by
                // jop_name, start hour and name.
                sort = "job_name, CASE WHEN jop_name IS NULL THEN 1 ELSE 0 END, jop_name, start_hour, name";
                break;
        }

        // No selection is given, so every row the provider returns is loaded, with the columns
        // from ProviderAssignment.available.
        CursorLoader cursorLoader = new CursorLoader(parent.getActivity(), ProviderAssignment.CONTENT_URI, ProviderAssignment.available, null, null,
                sort);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        switch (loader.getId()) {
            case LOADER_JOPS:
                parent.swapAdaptersCursor(c);
                break;
        }

        // Icons are hidden after every load, whatever the loader id.
        parent.showIconsOnActionBar(false, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the old one is no longer used after the loader releases
        // it.
        parent.swapAdaptersCursor(null);
    }

    /**
     * Icons are chosen only when an item becomes checked while no icon is visible, so the first
     * checked item decides them; later checks, and unchecks that leave items selected, change
     * nothing. For example, a modifiable assignment with a confirmed start and no confirmed end
     * gives showIconsOnActionBar(true, true).
     */
    @Override
    public void onListItemChecked(int position, boolean checked) {

        boolean shouldShowStartDate = false;
        boolean shouldShowEndDate = false;

        if (listAdapter.getCheckedItems().size() == 0) {
            parent.showIconsOnActionBar(false, false);
        } else if (checked) {
            if (!parent.isIconVisible()) {
                ModelScheduleAssignment assignment = assignmentHelper.getAssignment(position);
                if (!assignment.canBeModified()) {
                    parent.showIconsOnActionBar(false, false);
                    return;
                }

                if (assignment.getConfirmedStartDate() == null) {
                    shouldShowStartDate = false;
                } else {
                    shouldShowStartDate = true;
                }

                if (assignment.getConfirmedEndDate() == null) {
                    shouldShowEndDate = true;
                } else {
                    shouldShowEndDate = false;
                }

                // The end-date flag is passed first and the start-date flag second.
                parent.showIconsOnActionBar(shouldShowEndDate, shouldShowStartDate);
            }
        }
    }

    /**
     * True when selectedDate is more than one day after confirmedStartDate; both must be non-null.
     * Start 08:00 on day 1 and selected 09:00 on day 2 gives -25h + 24h = -1h, so true; exactly
     * 24h later gives 0, so false.
     */
    public boolean shouldShow24hTimeWarning(Date confirmedStartDate, Date selectedDate) {
        return confirmedStartDate.getTime() - selectedDate.getTime() + DateUtils.DAY_IN_MILLIS < 0;
    }

    public void onListItemClicked(int position) {
        ZLog.e("onListItemClicked: " + position);
        parent.startDetailsActivity(position);
    }

    /**
     * Uses the current time. The start date is tried first; if it cannot be confirmed, the 24h
     * warning is checked, then the end date. A TimeDifferenceException from the start check opens
     * the dialog with true, and one from the end check opens it with false; both store the id and
     * time first.
     */
    public void onListItemLongClicked(boolean canBeModified, int assignmentID, Date startDate, Date endDate, Date confirmedStartDate, Date confirmedEndDate,
            boolean isScannerActive) {

        ZLog.e("onListItemLongClicked: " + assignmentID);
        if (!canBeModified) {
            parent.showErrorToast(R.string.time_schedule_cannot_change);
            return;
        }
        // Stored before any branch so onConfirmDate, reached later through a dialog, still knows
        // whether to show a scan message.
        isLastSelectedFromScan = isScannerActive;

        Calendar calendar = Calendar.getInstance();

        try {
            if (assignmentHelper.canConfirmDate(startDate, confirmedStartDate, calendar.getTime())) {

                if (isLastSelectedFromScan) {
                    parent.showScanMessage(R.string.time_schedule_info_success, lastSelectedConfirmName);
                }

                // Direct confirmations send the scheduled startDate, while the dialog path later
                // sends the captured current time.
                serviceStarter.confirmStartDate(assignmentID, startDate);

            } else {
                try {
                    // The warning path stores the pending target and returns before the end date
                    // is checked at all.
                    if (shouldShow24hTimeWarning(confirmedStartDate, calendar.getTime())) {
                        lastSelectedConfirmDate = calendar.getTime();
                        lastSelectedConfirmId = assignmentID;
                        parent.show24hConfirmationDialog();
                        return;
                    }

                    boolean canConfirmEndDate = assignmentHelper.canConfirmDate(endDate, confirmedEndDate, calendar.getTime());

                    if (canConfirmEndDate) {
                        if (isLastSelectedFromScan) {
                            parent.showScanMessage(R.string.time_schedule_info_success, lastSelectedConfirmName);
                        }

                        serviceStarter.confirmEndDate(assignmentID, endDate);
                    } else if (!canConfirmEndDate && isLastSelectedFromScan) {
                        parent.showScanMessage(R.string.time_schedule_info_fail, lastSelectedConfirmName);
                    }
                } catch (AssignmentHelper.TimeDifferenceException timeDifferenceException) {
                    lastSelectedConfirmDate = calendar.getTime();
                    lastSelectedConfirmId = assignmentID;
                    parent.showConfirmationDialog(false);
                }
            }
        } catch (AssignmentHelper.TimeDifferenceException timeDifferenceException) {
            lastSelectedConfirmDate = calendar.getTime();
            lastSelectedConfirmId = assignmentID;
            parent.showConfirmationDialog(true);
        }
    }

    public void onUserIdentificationScanned(String scanned) {
        ZLog.e("on user identification scanned: ");

        String bolsterSearchStr = scanned + ";";

        try {
            // The lookup gets the scanned text with a trailing semicolon and the current time; it
            // throws when zero or several assignments match, and each case is mapped to its own
            // toast below.
            ModelScheduleAssignment assignment = assignmentHelper.getAssignment(bolsterSearchStr, Calendar.getInstance());
            // Set before delegating so the scan messages shown inside onListItemLongClicked carry
            // this worker's name.
            lastSelectedConfirmName = assignment.getWorker().getRevertedFullName();

            onListItemLongClicked(assignment.canBeModified(), assignment.getId(), assignment.getStartDate(), assignment.getEndDate(),
                    assignment.getConfirmedStartDate(), assignment.getConfirmedEndDate(), true);
        } catch (AssignmentHelper.MultipleAssignmentException e) {
            parent.showErrorToast(R.string.time_schedule_error_multiple_assignment);
        } catch (AssignmentHelper.NoAssignmentException e) {
            parent.showErrorToast(R.string.time_schedule_error_no_assignment);
        }
    }

    /**
     * Finishes a dialog with the stored id and time; isStart picks the start or the end
     * confirmation. Unlike onEditDate, it leaves the stored values in place.
     */
    public void onConfirmDate(boolean isStart) {
        if (isLastSelectedFromScan) {
            parent.showScanMessage(R.string.time_schedule_info_success, lastSelectedConfirmName);
        }

        if (isStart) {
            serviceStarter.confirmStartDate(lastSelectedConfirmId, lastSelectedConfirmDate);
        } else {
            serviceStarter.confirmEndDate(lastSelectedConfirmId, lastSelectedConfirmDate);
        }
    }

    public void onEditDate() {
        parent.startDetailsActivity(lastSelectedConfirmId);

        // Cleared after use so a later dialog cannot reuse a stale target.
        lastSelectedConfirmId = -1;
        lastSelectedConfirmDate = null;
    }

    /**
     * Returns true when the item id is handled. Item 102 confirms the start of every checked item
     * with the current time. Item 101 sends a single checked item through the long-click rules and
     * confirms the end of several checked items with the current time.
     */
    public boolean onActionBarIconClicked(int itemID) {
        switch (itemID) {
            case 102:
                Calendar calendar = Calendar.getInstance();
                serviceStarter.confirmMultipleStartDates(ArrayUtil.toArray(listAdapter.getCheckedItems()), calendar.getTime());
                return true;
            case 101:
                calendar = Calendar.getInstance();
                Set<Integer> checkedItems = listAdapter.getCheckedItems();
                if (checkedItems.size() == 1) {
                    ModelScheduleAssignment assignment = assignmentHelper.getAssignment(checkedItems.iterator().next());
                    onListItemLongClicked(assignment.canBeModified(), assignment.getId(), assignment.getStartDate(), assignment.getEndDate(),
                            assignment.getConfirmedStartDate(), assignment.getConfirmedEndDate(), false);
                } else {
                    serviceStarter.confirmMultipleEndDates(ArrayUtil.toArray(listAdapter.getCheckedItems()), calendar.getTime());
                }

                return true;
        }

        return false;
    }

    /**
     * The event's content is not read; the device vibrates whether or not the change succeeded.
     */
    @Subscribe
    public void onStartDateChanged(EventStartDateChanged event) {
        parent.vibrate();
    }

    @Subscribe
    public void onEndDateChanged(EventEndDateChanged event) {
        parent.vibrate();
    }

    @Subscribe
    public void onMultipleAssignmentsEdit(EventConfirmMultipleAssignments event) {
        parent.vibrate();
        // After a bulk change the selection is cleared and the icons are hidden, so the next check
        // chooses them again.
        listAdapter.uncheckAllItems();
        parent.showIconsOnActionBar(false, false);

        if (!event.isSuccess()) {
            // The plural resource is given the number of rows the worker could not change.
            parent.showErrorToast(R.plurals.time_schedule_not_affected_rows, event.getNotChangedItemsCount());
        }
    }

    @Subscribe
    public void onDatabaseUpdate(EventDatabaseUpdated event) {
        parent.cancelRefreshing();
    }

    /**
     * The refresh indicator stays active until onDatabaseUpdate receives the resulting
     * EventDatabaseUpdated.
     */
    public void onLayoutRefresh() {
        updateStarter.forceUpdate();
    }
}
