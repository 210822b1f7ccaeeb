package de.brabevia.android.schedule.presenters;

import android.database.Cursor;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.android.schedule.ScheduleUserInformationFragment;
import de.brabevia.android.schedule.helpers.AssignmentsJobService;
import de.brabevia.android.schedule.updater.net.event.EventDatabaseUpdated;
import de.brabevia.zlog.ZLog;

import java.util.Calendar;

/**
 * Shows a scanned user's upcoming assignments and hides them automatically after
 * DURATION_SHOW_INFO_IN_SECS.
 */
public class ScheduleUserInformationPresenter
{
    /**
     * The value is in seconds and is multiplied by 1000 for the timer, giving 30000 ms.
     */
    public static final int DURATION_SHOW_INFO_IN_SECS = 30;
    private final ScheduleUserInformationFragment parent;
    private final AssignmentsJobService assignmentsJobService;
    private long durationShowStartedTicks = 0;
    private final Bus communicationBus;
    private final KioskManager kioskManager;
    public static final int DAYS_IN_ADVANCE = 4;
    private String shownUserIdQuery;

    public ScheduleUserInformationPresenter(ScheduleUserInformationFragment fragment,
                                            AssignmentsJobService assignmentsJobService,
                                            Bus communicationBus, KioskManager kioskManager)
    {
        this.parent = fragment;
        this.communicationBus = communicationBus;
        this.assignmentsJobService = assignmentsJobService;
        this.kioskManager = kioskManager;
    }

    /**
     * Call when frame-owning activity is started.
     */
    public void onParentStart()
    {
        communicationBus.register(this);
    }

    /**
     * Call when frame-owning activity is stopped.
     */
    public void onParentStop()
    {
        communicationBus.unregister(this);
    }

    /**
     * Call when user information is scanned.
     *
     * @param userId Scanned user id.
     */
    public void onUserIdentificationScanned(String userId)
    {
        ZLog.e("on ident scanned: " + userId);
        // The query gets the id followed by ";", so "42" becomes "42;".
        String userIdQuery = userId + ";";
        shownUserIdQuery = userIdQuery;
        assignmentsJobService.updateAssignments(true);
        setListData(getUserScheduleCursor(userIdQuery));
        // Each scan stamps its own start time. An older timer sees a different stamp and does
        // nothing, so a rescan restarts the full display time.
        final long ticksNow = System.currentTimeMillis();
        durationShowStartedTicks = ticksNow;
        parent.startAutoHideTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (durationShowStartedTicks == ticksNow)
                {
                    hideUserSchedule();
                }
            }
        }, 1000L * DURATION_SHOW_INFO_IN_SECS);
    }

    /**
     * The scanned user's assignments from two hours ago on.
     */
    private Cursor getUserScheduleCursor(String userIdQuery)
    {
        // The window runs from two hours ago until midnight at the start of the day
        // DAYS_IN_ADVANCE days ahead. For example, a scan on Monday at 10:00 covers Monday 08:00
        // to Friday 00:00.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, DAYS_IN_ADVANCE);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        return assignmentsJobService.getUserInformationCursor(userIdQuery, start.getTimeInMillis(), end.getTimeInMillis());
    }

    /**
     * The update a scan forces brings that user's latest assignments; they replace the shown ones
     * while the scan is still on screen.
     */
    @Subscribe
    public void onDatabaseUpdated(EventDatabaseUpdated event)
    {
        if (durationShowStartedTicks != 0)
        {
            setListData(getUserScheduleCursor(shownUserIdQuery));
        }
    }

    /**
     * Call when user information should be hidden again.
     */
    public void hideUserSchedule()
    {
        // Resetting the stamp to 0 turns any pending timer from an earlier scan into a no-op.
        durationShowStartedTicks = 0;
        resetList();
    }

    /**
     * Reset the view to the base state.
     */
    private void resetList()
    {
        parent.setListData(null);
        parent.stopAutoHideTimer();
    }

    /**
     * Provide data to be shown.
     *
     * @param cursor Data containing planned assignments for the given user id.
     */
    private void setListData(Cursor cursor)
    {
        parent.setListData(cursor);
    }

    /**
     * Get current kiosk mode state.
     *
     * @return {@code true} if kiosk mode is enabled.
     */
    public boolean isKioskModeEnabled()
    {
        return kioskManager.isEnabled();
    }

    /**
     * Trigger kiosk mode with the given code.
     *
     * @param code Code passed to the kiosk manager.
     * @return Result of the kiosk manager.
     */
    public boolean triggerKioskMode(String code)
    {
        return kioskManager.triggerKioskMode(code);
    }

    /**
     * Received only while registered between onParentStart and onParentStop.
     */
    @Subscribe
    public void onKioskModeChanged(KioskManager.KioskModeEvent kioskModeEvent)
    {
        parent.setKioskIconsVisibility(kioskModeEvent.isEnabled());
        parent.showKioskModeStateInfo(kioskModeEvent.isEnabled());
    }
}
