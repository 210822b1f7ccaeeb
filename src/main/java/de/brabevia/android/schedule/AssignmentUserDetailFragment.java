/*
 * Shows one assignment's worker and its start and end times, and hands user actions to an
 * AssignmentUserDetailsPresenter. It exposes public show and set methods for updating the screen.
 * onCreateView binds every view and builds the presenter from the assignment id argument, the
 * helper, the service starter and the schedule bus before it calls onViewCreated. onStart and
 * onStop forward the lifecycle to the presenter. Dialogs report the chosen button to the
 * presenter, and worker search and closing go through the host ScheduleUserDetailActivity.
 */
package de.brabevia.android.schedule;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.qr.helpers.OnWorkerSelectedCallback;
import de.brabevia.android.schedule.helpers.AssignmentHelper;
import de.brabevia.android.schedule.presenters.AssignmentUserDetailsPresenter;
import de.brabevia.android.schedule.updater.database.AssignmentServiceStarter;
import de.brabevia.android.util.UiHelper;

public class AssignmentUserDetailFragment extends Fragment
{

    /**
     * Argument key for the assignment id; the fragment must be given arguments, or getArguments()
     * is null in onCreateView and the call throws.
     */
    public static final String EXTRA_ID = "de.brabevia.assignmentFragment.id";

    private View root;
    private AssignmentUserDetailsPresenter presenter;

    private ImageView userIcon;
    private TextView userNameT, userIdT, startDateT, endDateT, startDateIcon, endDateIcon;
    private View startContainer, endContainer, userContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        root = inflater.inflate(R.layout.fragment_assignment_detail, container, false);

        // Every view field is bound before the presenter exists and onViewCreated runs, so setters
        // called from then on find their views.
        userIcon = (ImageView) root.findViewById(R.id.user_icon);
        userNameT = (TextView) root.findViewById(R.id.user_name);
        userIdT = (TextView) root.findViewById(R.id.user_identification);
        startDateT = (TextView) root.findViewById(R.id.schedule_start_time);
        endDateT = (TextView) root.findViewById(R.id.schedule_end_time);
        startDateIcon = (TextView) root.findViewById(R.id.schedule_start_text);
        endDateIcon = (TextView) root.findViewById(R.id.schedule_end_text);

        startContainer = root.findViewById(R.id.schedule_start_container);
        endContainer = root.findViewById(R.id.schedule_end_container);

        userContainer = root.findViewById(R.id.user_container);

        // getInt yields 0 if the key is missing.
        int assignmentId = getArguments().getInt(EXTRA_ID);

        AssignmentServiceStarter serviceStarter = new AssignmentServiceStarter(getActivity().getApplicationContext());
        presenter = new AssignmentUserDetailsPresenter(AssignmentUserDetailFragment.this,
                new AssignmentHelper(getActivity().getApplicationContext()), serviceStarter,
                BrabeviaApplication.getScheduleBus(), assignmentId);

        ImageLoader imageLoader = ImageLoader.getInstance();

        int pictureSize = UiHelper.getDefaultUserPictureSize(getActivity());
        // Images are cached in memory and on disk, and a corner radius equal to the picture size
        // rounds them fully.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(pictureSize)).build();

        presenter.setImageLoader(imageLoader, options, pictureSize);

        Button saveButton = (Button) root.findViewById(R.id.button_save);
        // The presenter itself handles clicks on the save button.
        saveButton.setOnClickListener(presenter);

        presenter.onViewCreated();

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // The host activity must implement IToolbarHostActivity, because the toolbar is handed to
        // it right after; otherwise the cast fails.
        toolbar.setTitle(R.string.time_schedule_detail_title);

        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        return root;
    }

    /**
     * Shows already formatted strings; no parsing happens here.
     */
    public void setData(String name, String id, String start, String end)
    {
        userNameT.setText(name);
        userIdT.setText(id);
        startDateT.setText(start);
        endDateT.setText(end);
    }

    public ImageView getUserIcon()
    {
        return userIcon;
    }

    public void setUserPicture(Drawable picture)
    {
        userIcon.setImageDrawable(picture);
    }

    public void setUserClickListener(View.OnClickListener listener) {userContainer.setOnClickListener(listener);}

    /**
     * Both listeners are cleared first. The start row then always gets a listener that calls
     * onDatePressed(true), while the end row gets one calling onDatePressed(false) only when
     * showGreenArrow is true. A resource id of 0 removes the arrow, so showDateIcons(true, false)
     * shows a green start arrow and no end arrow and leaves both rows clickable.
     */
    public void showDateIcons(boolean showGreenArrow, boolean showRedArrow)
    {
        startContainer.setOnClickListener(null);
        endContainer.setOnClickListener(null);

        int startDrawableResource = showGreenArrow ? R.drawable.arrow_green : 0;
        startContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onDatePressed(true);
            }
        });

        int endDrawableResource = showRedArrow ? R.drawable.arrow_red : 0;
        if (showGreenArrow)
        {
            endContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    presenter.onDatePressed(false);
                }
            });
        }

        startDateIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0, startDrawableResource, 0);
        endDateIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0, endDrawableResource, 0);

    }

    /**
     * The message is filled with 30 minutes. Yes calls onConfirmDate and the neutral edit button
     * calls onEditDate, both with the same start-or-end flag, while cancel only closes the dialog.
     */
    public void showConfirmationDialog(final boolean showStartDate)
    {

        final AlertDialog alertDialog;
        Integer minutes = 30;

        if (showStartDate)
        {
            alertDialog = UiHelper.createWarningDialog(getActivity(), getString(R.string.time_schedule_confirm_start_desc, minutes));
        }
        else
        {
            alertDialog = UiHelper.createWarningDialog(getActivity(), getString(R.string.time_schedule_confirm_end_desc, minutes));
        }

        alertDialog.setTitle(R.string.time_schedule_confirm_title);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.onConfirmDate(showStartDate);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        presenter.onEditDate(showStartDate);
                        break;
                }
            }
        };

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), onClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.time_schedule_edit), onClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), onClickListener);

        alertDialog.show();

    }
    /**
     * Only the yes button acts, calling removeDate with the start-or-end flag; this dialog gets no
     * title, unlike the confirmation dialog.
     */
    public void showRemoveDialog(final boolean showStartDate)
    {
        final AlertDialog alertDialog;
        Integer minutes = 30;
        alertDialog = UiHelper.createWarningDialog(getActivity(), getString(R.string.time_schedule_remove_dialog, minutes));



        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.removeDate(showStartDate);
                        break;
                }
            }
        };

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), onClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), onClickListener);

        alertDialog.show();

    }

    /**
     * Opens a time picker in 24-hour mode at the given hour and minute, and the chosen time goes
     * to the caller's listener.
     */
    public void showDatePickerDialog(TimePickerDialog.OnTimeSetListener onTimeSetListener, int startHour, int startMinute)
    {
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), onTimeSetListener, startHour, startMinute, true);
        tpd.show();
    }

    /**
     * Works only when hosted by ScheduleUserDetailActivity, which swaps this fragment out for the
     * search screen on its back stack.
     */
    public void showWorkerSearch(OnWorkerSelectedCallback callback)
    {
        ((ScheduleUserDetailActivity)getActivity()).showWorkerSearchFragment(callback);
    }

    /**
     * Pops that back stack entry, which brings this fragment back.
     */
    public void hideWorkerSearch()
    {
        ((ScheduleUserDetailActivity)getActivity()).removeWorkerSearchFragment();
    }

    /**
     * The presenter starts after the fragment has started and stops before the fragment stops, so
     * it is active only while the view is.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        presenter.onParentStart();
    }
    @Override
    public void onStop()
    {
        presenter.onParentStop();
        super.onStop();
    }

    public void showSnackbar(int id)
    {
        UiHelper.showSnackbar(getActivity(), id);
    }

    /**
     * Shows the message as an error toast.
     */
    public void showWarningMessage(int message)
    {
        UiHelper.createErrorToast(getActivity(), message);
    }

    public void close()
    {
        // Goes through the activity's back handling, which pops the worker search if it is open
        // and otherwise leaves the screen.
        getActivity().onBackPressed();
    }

}
