/*
 * Binds rows of a schedule cursor into list items that show a worker's name, job, start and end
 * times, and a profile picture that doubles as a checkbox. swapCursor looks up column indices by
 * name each time a cursor arrives and passes the job columns to the section base class for
 * grouping. bindView then reads each row through those indices. Checked rows are kept as a set of
 * assignment ids that survives row recycling, is cleared on each cursor swap, and is reported to
 * an optional listener on each toggle. Profile pictures load asynchronously through the shared
 * image loader into a wrapper that draws onto the checkbox, with a coloured initial drawn first.
 */
package de.brabevia.android.schedule.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import de.brabevia.android.R;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.schedule.helpers.OnListItemCheckListener;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.ProfilePictureCheckBox;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;
import de.brabevia.zlog.ZLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UserListAdapter extends SectionCursorAdapter {

    /**
     * Child views of one row, stored as the row's tag in newView so bindView skips repeated
     * lookups. assignmentId is rewritten on each bind and read back by the picture's click
     * handler.
     */
    public static class ViewHolder {
        public View rootView;
        public ProfilePictureCheckBox userImage;
        public TextView userName, jobName, startTime, endTime, headerView;
        public ProfileCheckboxWrapper imageAware;
        public ImageView startConfirm, endConfirm;
        public Integer assignmentId;

        public View timeMarkupArrive, timeMarkupLeft;
        public View overlapView;
    }

    /**
     * Adapts the profile checkbox to the image loader's ImageAware target, so loaded pictures
     * become the checkbox's foreground image.
     */
    public static class ProfileCheckboxWrapper implements ImageAware {

        private ProfilePictureCheckBox checkBox;
        private int size;

        public ProfileCheckboxWrapper(ProfilePictureCheckBox checkBox, int pictureDimen) {
            this.checkBox = checkBox;
            this.size = pictureDimen;
        }

        @Override
        public int getWidth() {
            return checkBox.getWidth();
        }

        @Override
        public int getHeight() {
            return checkBox.getHeight();
        }

        @Override
        public ViewScaleType getScaleType() {
            return checkBox.getScaleType();
        }

        @Override
        public View getWrappedView() {
            return checkBox;
        }

        /**
         * The id is the wrapper's hash code. Each inflated row gets its own wrapper, so the loader
         * tracks and cancels display tasks per row.
         */
        @Override
        public int getId() {
            return hashCode();
        }

        @Override
        public boolean setImageDrawable(Drawable drawable) {
            checkBox.setForegroundImage(drawable);
            return false;
        }

        @Override
        public boolean setImageBitmap(Bitmap bitmap) {
            // Wraps the bitmap in a rounded drawable, using the picture size as the corner radius
            // and no margin.
            checkBox.setForegroundImage(new RoundedBitmapDisplayer.RoundedDrawable(bitmap, size, 0));
            return false;
        }

        @Override
        public boolean isCollected() {
            return false;
        }

    }

    private LayoutInflater inflater;
    private Handler uiHandler;
    private OnListItemCheckListener itemCheckListener;
    private DisplayImageOptions profileImageOpts;
    /**
     * Assignment ids of checked rows. The set outlives view recycling, so bindView can restore
     * each row's check mark.
     */
    private Set<Integer> checkedItems;
    private TextDrawable.IBuilder drawableBuilder;
    private ColorGenerator colorGenerator;
    private SimpleDateFormat dateFormat;
    private boolean isCheckingEnabled;
    private boolean highlightMissedAssignments;
    private boolean highlightComingGoing;
    private int[] markupColors = new int[2];
    /**
     * Optional view used to post notifications. When it is unset, notifyDataSetChanged is called
     * directly.
     */
    private View listView;
    private int profileImageSize;
    /**
     * Captured once at construction. The missed-assignment overlay compares end times against this
     * instant, not against the time of binding.
     */
    private long currentTime;

    // Column indices
    private int idIndex;
    private int userNameIndex;
    private int userFirstNameIndex;
    private int jopNameIndex;
    private int userHasPictureIndex;
    private int userIdIndex;
    private int startTimeIndex, endTimeIndex, startTimeConfirmIndex, endTimeConfirmIndex;
    private int canBeModifiedIndex;

    // Columns for grouping and highlighting
    private int jobNameIndex;
    private int isPlannedIndex;

    private String unknownGroupName;




    public UserListAdapter(Context context, LayoutInflater inflater, Cursor c) {
        super(context, c, inflater);
        this.inflater = inflater;
        uiHandler = new Handler(Looper.getMainLooper());
        checkedItems = new HashSet<>();
        drawableBuilder = TextDrawable.builder()
                .round();
        colorGenerator = ColorGenerator.MATERIAL;
        // Uses the default locale and time zone; for example, 5 March at 14:07 prints as 05.03
        // 14:07.
        dateFormat = new SimpleDateFormat("dd.MM HH:mm");
        profileImageSize = UiHelper.getDefaultUserPictureSize(context);
        profileImageOpts = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        unknownGroupName = context.getString(R.string.time_schedule_unknown_jop);
        markupColors[0] = context.getResources().getColor(R.color.user_arrive);
        markupColors[1] = context.getResources().getColor(R.color.user_left);
        currentTime = Calendar.getInstance().getTimeInMillis();
        // Checking starts enabled and the missed overlay starts off. The coming-going flag keeps
        // Java's default of false.
        isCheckingEnabled = true;
        highlightMissedAssignments = false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_list_schedule_user, parent, false);

        ViewHolder h = new ViewHolder();
        h.rootView = view;
        h.userImage = (ProfilePictureCheckBox) view.findViewById(R.id.user_icon);
        h.userName = (TextView) view.findViewById(R.id.user_name);
        h.jobName = (TextView) view.findViewById(R.id.user_jop);
        h.startConfirm = (ImageView) view.findViewById(R.id.schedule_start_icon);
        h.endConfirm = (ImageView) view.findViewById(R.id.schedule_end_icon);
        h.startTime = (TextView) view.findViewById(R.id.schedule_start_time);
        h.endTime = (TextView) view.findViewById(R.id.schedule_end_time);
        h.headerView = (TextView) view.findViewById(R.id.schedule_header);
        h.imageAware = new ProfileCheckboxWrapper(h.userImage, profileImageSize);
        h.timeMarkupArrive = view.findViewById(R.id.time_marking_arrive);
        h.timeMarkupLeft = view.findViewById(R.id.time_marking_left);
        h.overlapView = view.findViewById(R.id.overlap_view);

        view.setTag(h);

        // The colours are applied only at inflation. Changing the flag later affects rows inflated
        // after the change, not recycled ones.
        if (isHighlightComingGoing()) {
            h.startTime.setBackgroundColor(context.getResources().getColor(R.color.user_info_coming));
            h.endTime.setBackgroundColor(context.getResources().getColor(R.color.user_info_going));
        }

        return view;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor keeps the old indices; only a non-null cursor is scanned. The name column
        // is required and getColumnIndexOrThrow throws if it is absent, while the others fall back
        // to -1.
        if (newCursor != null) {
            idIndex = newCursor.getColumnIndex("_id");
            userNameIndex = newCursor.getColumnIndexOrThrow("name");
            userFirstNameIndex = newCursor.getColumnIndex("first_name");
            jopNameIndex = newCursor.getColumnIndex("jop_name");
            startTimeIndex = newCursor.getColumnIndex("start_hour");
            startTimeConfirmIndex = newCursor.getColumnIndex("start_confirm");
            endTimeIndex = newCursor.getColumnIndex("end_hour");
            endTimeConfirmIndex = newCursor.getColumnIndex("end_confirm");
            userIdIndex = newCursor.getColumnIndex("worker_id");
            userHasPictureIndex = newCursor.getColumnIndex("has_image");
            canBeModifiedIndex = newCursor.getColumnIndex("can_be_modified");
            jobNameIndex = newCursor.getColumnIndex("job_name");
            isPlannedIndex = newCursor.getColumnIndex("is_planned");

            // Hands both job-name columns and the fallback label to the section base class, which
            // groups rows by them.
            super.setGroupColumn(jobNameIndex, jopNameIndex, unknownGroupName);
        }
        // Checks are cleared on every swap, including a swap to null, so no check carries over
        // into a new result.
        checkedItems.clear();
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // A missing id or name column is only logged; binding carries on.
        if (idIndex == -1 || userNameIndex == -1) {
            ZLog.e("UserListAdapter: bindView - Missing required column in cursor!");
        }

        final ViewHolder h = (ViewHolder) view.getTag();
        h.assignmentId = cursor.getInt(idIndex);

        h.jobName.setText(cursor.getString(jopNameIndex));
        final String fullName = cursor.getString(userNameIndex) + " "
                + cursor.getString(userFirstNameIndex);
        h.userName.setText(fullName);
        h.userImage.setViewCheckable(isCheckingEnabled);
        // Restores the check mark from the set, because a recycled view still shows whatever state
        // its previous row left.
        updateCheckedState(h, checkedItems.contains(h.assignmentId));
        // Each side shows the confirmed time with the solid arrow when its confirm column is
        // non-null. Otherwise it shows the planned time with the grey arrow.
        setCorrectDate(new Date(cursor.getLong(startTimeIndex)),
                cursor.isNull(startTimeConfirmIndex) ? null : new Date(cursor.getLong(startTimeConfirmIndex)),
                    h.startTime, h.startConfirm, new int[] { R.drawable.arrow_green_grey, R.drawable.arrow_green });
        setCorrectDate(new Date(cursor.getLong(endTimeIndex)),
                cursor.isNull(endTimeConfirmIndex) ? null : new Date(cursor.getLong(endTimeConfirmIndex)),
                    h.endTime, h.endConfirm, new int[] { R.drawable.arrow_red_grey, R.drawable.arrow_red });
        // Each bind replaces the previous click listener on the picture.
        h.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder comes from the parent's tag, so the picture must stay a direct child
                // of the row root that newView tagged. Reading it at click time gives the row's
                // current assignment, not the one bound when the listener was made.
                ViewHolder h = (ViewHolder) ((View) view.getParent()).getTag();
                // Toggles membership and reports the new state. For example, id 42 not yet in the
                // set is added and the listener receives 42 with true.
                final boolean wasChecked = checkedItems.contains(h.assignmentId);
                if (wasChecked) {
                    checkedItems.remove(h.assignmentId);
                } else {
                    checkedItems.add(h.assignmentId);
                }
                if (itemCheckListener != null) {
                    itemCheckListener.onListItemChecked(h.assignmentId, !wasChecked);
                }
            }
        });

        // A marker shows only when its side has a confirmed time.
        setMarkup(h.timeMarkupArrive, !cursor.isNull(startTimeConfirmIndex));
        setMarkup(h.timeMarkupLeft, !cursor.isNull(endTimeConfirmIndex));

        // Cancelling first stops a pending load for the view's previous user from overwriting this
        // row. The coloured initial then shows until a picture arrives, or stays if none does.
        ImageLoader.getInstance().cancelDisplayTask(h.imageAware);
        h.userImage.setForegroundImage(
                drawableBuilder.build(String.valueOf(fullName.charAt(0)),
                        colorGenerator.getColor(fullName)));
        // Only rows whose has_image value is 1 request a download, addressed by worker id and the
        // default picture size.
        if (cursor.getInt(userHasPictureIndex) == 1) {
            ImageLoader.getInstance()
                    .displayImage(ImagePathFactory.userPictureFromId(cursor.getInt(userIdIndex),
                            profileImageSize), h.imageAware, profileImageOpts);
        }

        // Overlay planned assignments whose end time has already passed
        if (highlightMissedAssignments
                && cursor.getInt(isPlannedIndex) == 1
                && new Date(cursor.getLong(endTimeIndex)).getTime() < currentTime) {
            // For example, with is_planned 1, an end of 09:00 and the adapter created at 10:00,
            // the overlay shows.
            h.overlapView.setVisibility(View.VISIBLE);
        } else {
            // Every other case hides the overlay, which also resets it on recycled rows.
            h.overlapView.setVisibility(View.GONE);
        }

    }

    /**
     * Switches between VISIBLE and INVISIBLE, never GONE, so a hidden marker still takes its space
     * and the row layout does not shift.
     */
    private void setMarkup(View v, boolean visible) {
        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * icons holds the unconfirmed drawable at index 0 and the confirmed one at index 1. The
     * planned time is formatted only when no confirmation is given.
     */
    protected void setCorrectDate(Date start, Date startConfirm, TextView label, ImageView icon,
            final int icons[]) {
        if (startConfirm != null) {
            icon.setImageResource(icons[1]);
            label.setText(dateFormat.format(startConfirm));
        } else {
            icon.setImageResource(icons[0]);
            label.setText(dateFormat.format(start));
        }
    }

    /**
     * With checking disabled the checkbox state is left untouched, so it keeps whatever it showed
     * before.
     */
    protected void updateCheckedState(ViewHolder h, boolean checked) {
        if (isCheckingEnabled) {
            h.userImage.setChecked(checked);
        }
    }

    public void setListItemCheckListener(OnListItemCheckListener listener) {
        this.itemCheckListener = listener;
    }

    /**
     * Returns the live set, so callers see later toggles and clears, and any changes they make
     * affect the adapter.
     */
    public Set<Integer> getCheckedItems() {
        return checkedItems;
    }

    /**
     * Clearing and notifying run on the main thread. They run directly when called there, and
     * otherwise go through the main-looper handler. With a list view set, the notify is posted
     * once more, deferring it to a later turn of the message queue.
     */
    public void uncheckAllItems() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            checkedItems.clear();
            if (listView != null) {
                listView.post(() -> notifyDataSetChanged());
            } else {
                notifyDataSetChanged();
            }
        } else {
            uiHandler.post(() -> {
                checkedItems.clear();
                if (listView != null) {
                    listView.post(() -> notifyDataSetChanged());
                } else {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Takes effect on rows bound afterwards, through bindView and updateCheckedState.
     */
    public void setListItemsCheckable(boolean b) {
        isCheckingEnabled = b;
    }

    public void setListView(View listView) {
        this.listView = listView;
    }

    /**
     * These index getters return -1 when the current cursor lacks the column, and the previous
     * cursor's value after a swap to null.
     */
    public int getStartTimeIndex() {
        return startTimeIndex;
    }

    public int getEndTimeIndex() {
        return endTimeIndex;
    }

    public int getStartTimeConfirmIndex() {
        return startTimeConfirmIndex;
    }

    public int getEndTimeConfirmIndex() {
        return endTimeConfirmIndex;
    }

    public int getCanBeModifiedIndex() {
        return canBeModifiedIndex;
    }

    /**
     * Read in bindView, so it applies to rows bound after the change.
     */
    public void setHighlightMissedAssignments(boolean state) {
        highlightMissedAssignments = state;
    }

    public boolean isHighlightComingGoing() {
        return highlightComingGoing;
    }

    public void setHighlightComingGoing(boolean highlightComingGoing) {
        this.highlightComingGoing = highlightComingGoing;
    }

    /**
     * Uses the same threading as uncheckAllItems but leaves the checked set as it is.
     */
    public void safeNotifyDataSetChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (listView != null) {
                listView.post(() -> notifyDataSetChanged());
            } else {
                notifyDataSetChanged();
            }
        } else {
            uiHandler.post(() -> {
                if (listView != null) {
                    listView.post(() -> notifyDataSetChanged());
                } else {
                    notifyDataSetChanged();
                }
            });
        }
    }

}
