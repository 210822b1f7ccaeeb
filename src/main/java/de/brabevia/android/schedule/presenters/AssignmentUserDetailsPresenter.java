/*
 * Drives the detail screen for one assignment. A CursorLoader loads the assignment row, and the
 * presenter fills the fragment with the user name, job name and start and end times. From that
 * screen the user can confirm, edit or remove those times or reassign the worker. None of these
 * changes is applied here: each goes to AssignmentServiceStarter, and bus events only show a
 * snackbar. setImageLoader must run before the load finishes for photos to appear, onViewCreated
 * starts the load, and onParentStart and onParentStop bracket bus delivery. The date handlers read
 * startDate, endDate, the confirmation flags and canBeMofied, which are only set by a successful
 * load.
 */
package de.brabevia.android.schedule.presenters;

import android.app.TimePickerDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.R;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.helpers.OnWorkerSelectedCallback;
import de.brabevia.android.schedule.AssignmentUserDetailFragment;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.updater.database.AssignmentServiceStarter;
import de.brabevia.android.schedule.updater.database.events.EventDateRemoved;
import de.brabevia.android.schedule.updater.database.events.EventEndDateChanged;
import de.brabevia.android.schedule.updater.database.events.EventStartDateChanged;
import de.brabevia.android.schedule.updater.database.events.EventUserChanged;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;
import de.brabevia.zlog.ZLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AssignmentUserDetailsPresenter implements OnWorkerSelectedCallback,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
    private AssignmentUserDetailFragment parent;
    private AssignmentHelper assignmentHelper;
    private AssignmentServiceStarter serviceStarter;
    private Bus eventBus;
    private int assignmentId;
    /**
     * Set in onLoadFinished from whether the confirmation column is non-null. It decides which
     * timestamp startDate or endDate holds, and whether a press offers removal instead of
     * confirmation.
     */
    boolean startTimeConfirmed = false;
    boolean endTimeConfirmed = false;
    private boolean canBeMofied;
    /**
     * Shows only the hour and minute in 24-hour form, so the day of the stored date is not
     * displayed.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private Date startDate;
    private Date endDate;
    /**
     * The time onConfirmDate sends. onDatePressed sets it to the planned time for a direct
     * confirmation, or leaves it at the press time when a confirmation dialog is shown.
     */
    private Date dateToSet;
    //image loader
    private ImageLoader imageLoader;
    private DisplayImageOptions profileImageOpts;
    private int imageSize;
    /**
     * Round letter avatar used as the user picture until, or instead of, a loaded photo. Its
     * colour comes from colorGenerator keyed on the user name.
     */
    private TextDrawable.IBuilder drawableBuilder = TextDrawable.builder().round();
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;


    public AssignmentUserDetailsPresenter(AssignmentUserDetailFragment fragment,
                                          AssignmentHelper assignmentHelper,
                                          AssignmentServiceStarter serviceStarter,
                                          Bus eventBus, int assignmentId)
    {
        this.parent = fragment;
        this.assignmentHelper = assignmentHelper;
        this.assignmentId = assignmentId;
        this.serviceStarter = serviceStarter;
        this.eventBus = eventBus;
    }

    /**
     * If this is never called, imageLoader stays null and only the letter avatar is shown.
     */
    public void setImageLoader(ImageLoader imageLoader,
                               DisplayImageOptions profileImageOpts,
                               int imageSize)
    {
        this.imageLoader = imageLoader;
        this.profileImageOpts = profileImageOpts;
        this.imageSize = imageSize;
    }

    public void onParentStart()
    {
        eventBus.register(this);
    }

    public void onParentStop()
    {
        eventBus.unregister(this);
    }

    public void onViewCreated()
    {
        // Loader id 11. initLoader reuses an existing loader with this id rather than starting a
        // new query.
        parent.getLoaderManager().initLoader(11, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Queries the single assignment by appending its id to the provider URI, with the
        // projection ProviderAssignment.available and no selection or sort.
        return new CursorLoader(parent.getActivity(),
                Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)),
                ProviderAssignment.available, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Only the name column throws when it is absent; the other lookups return -1 instead.
        int userNameIndex = cursor.getColumnIndexOrThrow("name");
        int userFirstNameIndex = cursor.getColumnIndex("first_name");
        int jobNameIndex = cursor.getColumnIndex("jop_name");
        int startIndex = cursor.getColumnIndex("start_hour");
        int confirmStartIndex = cursor.getColumnIndex("start_confirm");
        int endIndex = cursor.getColumnIndex("end_hour");
        int confirmEndIndex = cursor.getColumnIndex("end_confirm");
        int workerIdIndex = cursor.getColumnIndex("worker_id");
        int userImageExistIndex = cursor.getColumnIndex("has_image");
        int editAllowed = cursor.getColumnIndex("can_be_modified");
        if(cursor.moveToFirst())
        {
            String userName = cursor.getString(userNameIndex) + " " + cursor.getString(userFirstNameIndex);
            String jobName = cursor.getString(jobNameIndex);
            // A non-null confirmation column means the time is confirmed, and its timestamp
            // replaces the planned one. Example: start_hour is planned at 08:00 and start_confirm
            // is 08:07, so 08:07 is shown.
            startTimeConfirmed = !cursor.isNull(confirmStartIndex);
            endTimeConfirmed = !cursor.isNull(confirmEndIndex);
            startDate = startTimeConfirmed ? new Date(cursor.getLong(confirmStartIndex)) : new Date(cursor.getLong(startIndex));
            endDate = endTimeConfirmed ? new Date(cursor.getLong(confirmEndIndex)) : new Date(cursor.getLong(endIndex));
            boolean userHasPicture = cursor.getInt(userImageExistIndex) == 1;
            this.canBeMofied = cursor.getInt(editAllowed) == 1;
            parent.setData(userName, jobName, dateFormat.format(startDate), dateFormat.format(endDate));
            // userName always contains at least the joining space, so charAt(0) finds a character
            // even when the name column is empty.
            parent.setUserPicture(drawableBuilder.build(String.valueOf(userName.charAt(0)), colorGenerator.getColor(userName)));
            ZLog.d("userHasPicture: " + userHasPicture + " userHasPictureIndex: " + userImageExistIndex);
            // The letter avatar is set first. A remote photo replaces it only when an image loader
            // was set and has_image is 1.
            if(imageLoader != null && userHasPicture)
            {
                ZLog.d("displayImage");
                imageLoader.displayImage(ImagePathFactory.userPictureFromId(cursor.getInt(workerIdIndex), imageSize), parent.getUserIcon(), profileImageOpts);
            }
            parent.showDateIcons(startTimeConfirmed, endTimeConfirmed);
            // A tap on the user opens worker search, with this presenter receiving the choice in
            // onWorkerSelected.
            setUserOnClickListener();
        }
        else
        {
            // With no row, placeholder text is shown and the user click is removed, so no
            // reassignment can start from an unloaded assignment.
            parent.setData("Error", "Error", "", "");
            removeUserOnClickListener();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Not used
    }

    public void setUserOnClickListener()
    {
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                parent.showWorkerSearch(AssignmentUserDetailsPresenter.this);
            }
        };
        parent.setUserClickListener(onClickListener);
    }

    public void removeUserOnClickListener()
    {
        parent.setUserClickListener(null);
    }

    /**
     * If the row may not be modified, only a warning is shown. If the time is already confirmed,
     * removal is offered. Otherwise the current time is checked against the planned time by
     * canConfirmDate. A false result does nothing. A TimeDifferenceException opens a dialog that
     * keeps the press time. A pass confirms the planned time straight away.
     */
    public void onDatePressed(boolean isStart)
    {
        if(!canBeMofied)
        {
            parent.showWarningMessage(R.string.time_schedule_cannot_change);
            return;
        }
        if( (isStart && startTimeConfirmed) || (!isStart && endTimeConfirmed))
        {
            parent.showRemoveDialog(isStart);
            return;
        }

        // Captured before the check, so the dialog path later confirms the moment of the press.
        dateToSet = Calendar.getInstance().getTime();
        Date dateToConfirm = isStart ? startDate : endDate;
        try
        {
            if (!assignmentHelper.canConfirmDate(dateToConfirm, null, dateToSet))
            {
                return;
            }
        }
        catch (AssignmentHelper.TimeDifferenceException e)
        {
            parent.showConfirmationDialog(isStart);
            return;
        }
        // Inside the allowed difference, the planned time is recorded rather than the actual press
        // time.
        dateToSet = dateToConfirm;
        onConfirmDate(isStart);
    }

    /**
     * Sends whatever dateToSet holds, so it relies on onDatePressed having run first for the same
     * start or end choice.
     */
    public void onConfirmDate(boolean isStart)
    {
        if(isStart)
        {
            serviceStarter.confirmStartDate(assignmentId, dateToSet);
        }
        else
        {
            serviceStarter.confirmEndDate(assignmentId, dateToSet);
        }
    }

    /**
     * Opens a time picker preset to the shown start or end time. The picked hour and minute
     * replace only those fields of the stored date, so the day, seconds and milliseconds stay.
     * Example: a stored 08:00:30 with 09:15 picked becomes 09:15:30 on the same day.
     */
    public void onEditDate(final boolean isStartDate)
    {
        Calendar cal = Calendar.getInstance();
        if(isStartDate)
        {
            cal.setTime(startDate);
        }
        else
        {
            cal.setTime(endDate);
        }
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        parent.showDatePickerDialog(new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                if(isStartDate)
                {
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(startDate);
                    startCal.set(Calendar.MINUTE, minute);
                    startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    serviceStarter.confirmStartDate(assignmentId, startCal.getTime());
                }
                else
                {
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(endDate);
                    endCal.set(Calendar.MINUTE, minute);
                    endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    serviceStarter.confirmEndDate(assignmentId, endCal.getTime());
                }
            }
        }, hour, minute);
    }

    /**
     * endTimeConfirmed reflects the row as last loaded, not any change sent since then.
     */
    public void removeDate(boolean isStartDate)
    {
        serviceStarter.removeConfirmDate(assignmentId, isStartDate);
        // removing the start confirmation also removes a confirmed end date
        if(isStartDate && endTimeConfirmed)
        {
            serviceStarter.removeConfirmDate(assignmentId, false);
        }
    }

    @Override
    public void onWorkerSelected(ModelWorker worker)
    {
        parent.hideWorkerSearch();
        serviceStarter.changeAssignedUser(assignmentId, worker.getId());
    }

    @Subscribe
    public void onChangedUserEvent(EventUserChanged event)
    {
        parent.showSnackbar(R.string.time_schedule_user_changed);
    }

    @Subscribe
    public void onStartDateChanged(EventStartDateChanged start)
    {
        parent.showSnackbar(R.string.time_schedule_date_changed);
    }

    @Subscribe
    public void onEndDateChanged(EventEndDateChanged end)
    {
        parent.showSnackbar(R.string.time_schedule_date_changed);
    }

    @Subscribe
    public void onDateRemoved(EventDateRemoved dateRemoved)
    {
        parent.showSnackbar(R.string.time_schedule_date_changed);
    }

    @Override
    public void onClick(View v)
    {
        parent.close();
    }
}
