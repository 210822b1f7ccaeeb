/*
 * Builds one list row per Schedule, with texts for times, worker, job, description and info, an
 * optional follow-up block, and a worker avatar. getView reuses the recycled row when given one,
 * looks up every child view again on each call, and writes the current schedule's values into
 * them. Which dates, labels and panels are visible depends on the schedule's status string and on
 * its text fields. The avatar first shows a round letter drawable coloured from the worker's name.
 * When the worker has a picture, it is then loaded through the shared ImageLoader after that URI
 * is purged from its memory and disk caches. The image views and display options are kept in
 * fields that each call overwrites.
 */
package de.brabevia.android.schedule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.brabevia.android.R;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.schedule.Schedule;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends ArrayAdapter<Schedule> {
    /**
     * Holds the constructor's list; getView indexes it directly by position.
     */
    private List<Schedule> scheduleList = new ArrayList<Schedule>();
    private Context mContext;
    /**
     * Builds the round letter avatars and is shared by all rows.
     */
    private TextDrawable.IBuilder drawableBuilder = TextDrawable.builder()
            .round();

    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    private DisplayImageOptions profileImageOpts;

    private int pictureDefaultSize;
    private ImageView imageAcceptBig;
    private ImageView imageAlertBig;

    private ImageView userImage;

    private SimpleDateFormat simpleDateFormat;

    private ImageView userImageFollowUp;

    public ScheduleAdapter(Context context, ArrayList<Schedule> list) {
        // Resource id 0 is passed because getView inflates its own layout and never lets
        // ArrayAdapter create rows.
        super(context, 0, list);
        mContext = context;
        scheduleList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) { //Check, if the current list item is null
            listItem = LayoutInflater.from(mContext).inflate(R.layout.view_list_schedule_empty, parent, false); //If yes, inflate a new one
        }

        // Look the image views up on every call, recycled rows have their own views
        userImage = (ImageView) listItem.findViewById(R.id.userImage);
        userImageFollowUp = (ImageView) listItem.findViewById(R.id.userImage_followup);
        imageAcceptBig = (ImageView)listItem.findViewById(R.id.imageAcceptBig);
        imageAlertBig = (ImageView)listItem.findViewById(R.id.imageAlertBig);


        // Recomputed for each row. It sets both the picture size requested in the URI and the
        // corner radius given to the rounded displayer.
        pictureDefaultSize = UiHelper.getDefaultUserPictureSize(getContext());


        // Caching is off in memory and on disk, so each display fetches the picture again.
        // resetViewBeforeLoading clears the view when a load starts, so the letter avatar set
        // below is removed while the picture loads.
        profileImageOpts = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .displayer(new RoundedBitmapDisplayer(pictureDefaultSize))
                .resetViewBeforeLoading(true)
                .build();

        Schedule currentSchedule = scheduleList.get(position);

        TextView timeScanned = (TextView) listItem.findViewById(R.id.schedule_scanned);
        timeScanned.setText(currentSchedule.getBeginEnd());

        TextView workerName = (TextView) listItem.findViewById(R.id.schedule_worker_name);
        String value = currentSchedule.getWorkerName();
        // A null worker name is shown as empty text.
        workerName.setText(value == null ? "" : value);

        TextView jopName = (TextView) listItem.findViewById(R.id.schedule_jop_name);
        jopName.setText(currentSchedule.getjopName());

        TextView startEnd = (TextView) listItem.findViewById(R.id.schedule_start_end);
        startEnd.setText(currentSchedule.getScheduledTime());

        TextView std = (TextView) listItem.findViewById(R.id.schedule_description);
        std.setText(currentSchedule.getDescription());

        TextView stscheduleInfotext = (TextView) listItem.findViewById(R.id.schedule_infotext);
        stscheduleInfotext.setText(currentSchedule.getInfotext());


        TextView scheduleLastDate = (TextView) listItem.findViewById(R.id.schedule_lastdate);
        scheduleLastDate.setText(currentSchedule.getLastAssignment());

        TextView scheduleNextDate = (TextView) listItem.findViewById(R.id.schedule_nextdate);
        // The current assignment's end takes the next-date slot while it is non-empty and the
        // status is not "End"; otherwise the next assignment is shown. For example, status "Start"
        // with a non-empty current end shows that end.
        if (currentSchedule.getCurrentAssignmentEnd() != null && !currentSchedule.getCurrentAssignmentEnd().isEmpty() && !currentSchedule.getStatus().equals("End")) {
            scheduleNextDate.setText(currentSchedule.getCurrentAssignmentEnd());
        } else {
            scheduleNextDate.setText(currentSchedule.getNextAssignment());
        }

        TextView stscheduleLastDateLabel = (TextView) listItem.findViewById(R.id.schedule_last);
        TextView scheduleNextDateLabel = (TextView) listItem.findViewById(R.id.schedule_next);

        TextView followUpDescription = (TextView) listItem.findViewById(R.id.schedule_description_followup);
        TextView followUpJopName = (TextView) listItem.findViewById(R.id.schedule_jop_name_followup);
        TextView followUpWorkerName = (TextView) listItem.findViewById(R.id.schedule_worker_name_followup);
        TextView followUpStartAndEnd =(TextView) listItem.findViewById(R.id.schedule_start_end_followup);


        View mainLayout = listItem.findViewById(R.id.mainShiftLayout);
        View followUpShiftLayout = listItem.findViewById(R.id.followUpShiftLayout);
        // The follow-up block appears only for status "Start" with a follow-up time, and it
        // repeats the main worker name. In every other case it is set to GONE, so it takes no
        // space in the row.
        if(currentSchedule.getNextAssignmentFollowUp() != null && currentSchedule.getStatus().equals("Start")){

            followUpDescription.setText(currentSchedule.getNextAssignmentScheduleDescription());
            followUpJopName.setText(currentSchedule.getNextAssignmentJopName());

            value = currentSchedule.getWorkerName();
            followUpWorkerName.setText(value == null ? "" : value);
            followUpStartAndEnd.setText(currentSchedule.getNextAssignmentFollowUp());
            followUpShiftLayout.setVisibility(View.VISIBLE);
        }else {
            followUpShiftLayout.setVisibility(View.GONE);
        }

        // The main block is hidden when the status is "error" in any letter case.
        if(!currentSchedule.getStatus().toLowerCase().equals("error")){
            mainLayout.setVisibility(View.VISIBLE);
        }else{
            mainLayout.setVisibility(View.GONE);
        }



        // The last date and its label show only when the text is non-empty, does not contain the
        // date string tested here, and the info text equals the 'begin too late' error string.
        // INVISIBLE still keeps their space in the layout.
        if (!scheduleLastDate.getText().equals("") && (!scheduleLastDate.getText().toString().contains("01.01.1970")) && currentSchedule.getInfotext().equals(getContext().getResources().getText(R.string.time_schedule_error_begin_too_late))) {
            stscheduleLastDateLabel.setVisibility(View.VISIBLE);
            scheduleLastDate.setVisibility(View.VISIBLE);
        } else {
            stscheduleLastDateLabel.setVisibility(View.INVISIBLE);
            scheduleLastDate.setVisibility(View.INVISIBLE);
        }


        // The next date and its label show only when the text is non-empty, the status is not
        // "Start", and the text lacks the same date string.
        if (!scheduleNextDate.getText().equals("") && (!currentSchedule.getStatus().equals("Start") && (!scheduleNextDate.getText().toString().contains("01.01.1970")))) {
            scheduleNextDateLabel.setVisibility(View.VISIBLE);
            scheduleNextDate.setVisibility(View.VISIBLE);
        } else {
            scheduleNextDateLabel.setVisibility(View.INVISIBLE);
            scheduleNextDate.setVisibility(View.INVISIBLE);
        }

        // Cancels any load still pending for this recycled row's views, so an earlier row's picture
        // does not arrive on top of this row.
        ImageLoader.getInstance().cancelDisplayTask(userImage);
        ImageLoader.getInstance().cancelDisplayTask(userImageFollowUp);
        // '?' is used when the worker has no usable name. The colour comes from getWorkerName
        // rather than from the worker object's name, and "Unknown" replaces a null or empty name,
        // so every nameless worker gets the same colour.
        char firstLetter = '?';

        if(currentSchedule.getWorker() != null) {

            String name = currentSchedule.getWorker().getName();
            if (name != null && !name.isEmpty()) {
                firstLetter = name.charAt(0);
            }

            String workerNameForColor = currentSchedule.getWorkerName();
            if (workerNameForColor == null || workerNameForColor.isEmpty()) {
                workerNameForColor = "Unknown";
            }

            // Both image views get the same letter drawable.
            userImage.setImageDrawable(drawableBuilder.build(String.valueOf(firstLetter), colorGenerator.getColor(workerNameForColor)));
            userImageFollowUp.setImageDrawable(drawableBuilder.build(String.valueOf(firstLetter), colorGenerator.getColor(workerNameForColor)));

            // Load the worker's picture without cached copies
            if (currentSchedule.getWorker().hasPicture()) {
                // The URI is built from the worker id and the default picture size.
                String uri = ImagePathFactory.userPictureFromId(
                        currentSchedule.getWorker().getId(), pictureDefaultSize);


                // Purging this URI from both caches before displaying means no earlier stored copy
                // is shown. Together with the non-caching options, each bind downloads the picture
                // again.
                MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());

                ImageLoader.getInstance().displayImage(uri, userImage, profileImageOpts);
                ImageLoader.getInstance().displayImage(uri, userImageFollowUp, profileImageOpts);

            }
        } else {
            // Without a worker, both avatars are emptied so a recycled row does not keep a
            // previous worker's image.
            userImage.setImageDrawable(null);
            userImageFollowUp.setImageDrawable(null);
        }


        // The big status icons are toggled only when the layout contains both. An exact status of
        // "Error" shows the alert icon; any other status shows the accept icon.
        if (imageAcceptBig != null && imageAlertBig != null) {
            if ("Error".equals(currentSchedule.getStatus())) {
                imageAcceptBig.setVisibility(View.INVISIBLE);
                imageAlertBig.setVisibility(View.VISIBLE);
            } else {
                imageAlertBig.setVisibility(View.INVISIBLE);
                imageAcceptBig.setVisibility(View.VISIBLE);
            }

        }

        return listItem;
    }
}
