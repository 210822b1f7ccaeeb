/*
 * Turns planned resource entries into list rows showing the resource name with its count, a start
 * time, an end time or a status icon, and an optional job name. getView inflates a row once and
 * caches its views in a ViewHolder stored as the row's tag. On each bind it rewrites every field
 * from the item at that position. The date format and the job-name flag are per-adapter state that
 * every bind reads.
 */
package de.brabevia.android.qr.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.brabevia.android.R;
import de.brabevia.android.models.ModelPlanedResource;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class ResourceAdapter extends ArrayAdapter<ModelPlanedResource> {

	/**
	 * Times are printed in UTC as hour:minute, then day/month/year, so a row shows the same clock
	 * time whatever the device's time zone is.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm dd/MM/yyyy");
	/**
	 * Defaults to false, so job names stay hidden until setJobNameVisibility(true) is called.
	 */
	private boolean jobNameVisible;
	private LayoutInflater mInflater;

	public ResourceAdapter(Context context, List<ModelPlanedResource> items) {
		super(context, R.layout.view_list_resource, R.id.title, items);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_list_resource, parent, false);
			holder = new ViewHolder();
			holder.txtFrom = (TextView) convertView.findViewById(R.id.descFrom);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.txtTo = (TextView) convertView.findViewById(R.id.descTo);
			holder.jobName = (TextView) convertView.findViewById(R.id.jobName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ModelPlanedResource resource = getItem(position);
		holder.txtFrom.setText(format.format(resource.getBeginDate()));
		StringBuilder builder = new StringBuilder(resource.getResource().getName());
		// A count of 3 renders as "Name (3)", while a count of 1 or less leaves the bare name.
		if (resource.getCount() > 1) {
			builder.append(" (").append(resource.getCount()).append(")");
		}
		holder.txtTitle.setText(builder.toString());
		// an end time of 0 means the resource is still in use
		if (resource.getEndDate().getTime() == 0l) {
			// Both branches set the icon and the end-time visibility because a recycled row still
			// carries whatever its previous item set.
			holder.imageView.setImageResource(R.drawable.green_button);
			holder.txtTo.setVisibility(View.GONE);
		} else {
			holder.imageView.setImageResource(R.drawable.red_button);
			holder.txtTo.setText(format.format(resource.getEndDate()));
			holder.txtTo.setVisibility(View.VISIBLE);
		}
		// The job line shows only when the flag is on and a job is attached; in every other case
		// it is hidden.
		if (jobNameVisible && resource.getJob() != null) {
			holder.jobName.setVisibility(View.VISIBLE);
			holder.jobName.setText(resource.getJob().getName());
		} else {
			holder.jobName.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {

		TextView txtFrom;
		TextView txtTitle;
		TextView txtTo;
		TextView jobName;
		ImageView imageView;
	}

	/**
	 * Only stores the flag; rows already on screen change when they are next bound, for example
	 * after notifyDataSetChanged.
	 */
	public void setJobNameVisibility(boolean visible) {
		jobNameVisible = visible;
	}
}
