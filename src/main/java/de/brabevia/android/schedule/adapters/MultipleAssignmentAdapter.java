/*
 * Binds a list of schedule assignments to rows of a simple schedule layout, one row per
 * assignment. getView inflates a row only when the list passes no recycled view, and keeps that
 * row's child views in a ViewHolder stored as its tag. It then fills the row from the assignment
 * at that position. A confirmed start or end time takes the place of the planned one, and it also
 * switches the matching arrow icon and marker view.
 */
package de.brabevia.android.schedule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.brabevia.android.R;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.util.DateHelper;

import java.util.List;
import java.util.Locale;

public class MultipleAssignmentAdapter extends ArrayAdapter<ModelScheduleAssignment> {

	/**
	 * Created once from the constructor's context and reused for every row inflation.
	 */
	private LayoutInflater inflater;

	public MultipleAssignmentAdapter(Context context, List<ModelScheduleAssignment> assignments) {
		super(context, R.layout.view_list_schedule_simple, assignments);

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated row needs its child views looked up. A recycled row already
		// carries a ViewHolder in its tag, which the cast below relies on.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_list_schedule_simple, parent, false);

			ViewHolder holder = new ViewHolder();

			holder.jopName = (TextView) convertView.findViewById(R.id.user_jop);
			holder.startConfirm = (ImageView) convertView.findViewById(R.id.schedule_start_icon);
			holder.endConfirm = (ImageView) convertView.findViewById(R.id.schedule_end_icon);
			holder.startTime = (TextView) convertView.findViewById(R.id.schedule_start_time);
			holder.endTime = (TextView) convertView.findViewById(R.id.schedule_end_time);
			holder.arriveMarkup = convertView.findViewById(R.id.time_marking_arrive);
			holder.leftMarkup = convertView.findViewById(R.id.time_marking_left);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		ModelScheduleAssignment assignment = getItem(position);

		holder.jopName.setText(assignment.getJop().getName());

		// With no confirmed start, the planned start is shown with the grey arrow and the arrival
		// marker is hidden, though it keeps its space. Both branches set all three views because
		// the row may be recycled from an assignment in the other state.
		if (assignment.getConfirmedStartDate() == null) {
			holder.startTime.setText(DateHelper.getDateFormattedFullShort(assignment.getStartDate(), Locale.getDefault()));
			holder.startConfirm.setImageResource(R.drawable.arrow_green_grey);
			holder.arriveMarkup.setVisibility(View.INVISIBLE);
		} else {
			holder.startTime.setText(DateHelper.getDateFormattedFullShort(assignment.getConfirmedStartDate(),
					Locale.getDefault()));
			holder.startConfirm.setImageResource(R.drawable.arrow_green);
			holder.arriveMarkup.setVisibility(View.VISIBLE);
		}

		// The end uses the same rule: a confirmed end date replaces the planned one, colours the
		// arrow and makes the leave marker visible.
		if (assignment.getConfirmedEndDate() == null) {
			holder.endTime.setText(DateHelper.getDateFormattedFullShort(assignment.getEndDate(), Locale.getDefault()));
			holder.endConfirm.setImageResource(R.drawable.arrow_red_grey);
			holder.leftMarkup.setVisibility(View.INVISIBLE);
		} else {
			holder.endTime.setText(DateHelper.getDateFormattedFullShort(assignment.getConfirmedEndDate(),
					Locale.getDefault()));
			holder.endConfirm.setImageResource(R.drawable.arrow_red);
			holder.leftMarkup.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Holds a row's child views so that getView can skip the findViewById lookups on recycled
	 * rows.
	 */
	private static class ViewHolder {
		public TextView jopName;
		public ImageView startConfirm;
		public ImageView endConfirm;
		public TextView startTime;
		public TextView endTime;
		public View arriveMarkup;
		public View leftMarkup;
	}
}
