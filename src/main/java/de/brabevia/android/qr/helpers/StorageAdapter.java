/*
 * Shows each storage model as a list row holding only its name, inflating the row once and reusing
 * the TextView reference kept in the row's tag on later binds.
 */
package de.brabevia.android.qr.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.brabevia.android.R;
import de.brabevia.android.qr.models.ModelStorage;

import java.util.List;

public class StorageAdapter extends ArrayAdapter<ModelStorage> {

	public StorageAdapter(Context context, List<ModelStorage> items) {
		super(context, R.layout.view_list_storage, R.id.storage_name, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.view_list_storage, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.storage_name);
			convertView.setTag(holder);
		}

		// A fresh row got its holder just above, and a recycled row carries the one set when it
		// was created.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		ModelStorage storage = getItem(position);
		holder.name.setText(storage.getName());

		return convertView;
	}

	private static class ViewHolder {

		public TextView name;
	}

}
