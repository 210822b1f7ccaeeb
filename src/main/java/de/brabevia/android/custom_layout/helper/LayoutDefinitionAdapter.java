/*
 * Shows layout definitions as a RecyclerView list of name and description rows, and reports taps
 * by adapter position through OnItemClicked. The adapter keeps a reference to the given list
 * rather than a copy, and reads it for every bind and count. Changes to that list therefore appear
 * only after the usual RecyclerView notify calls.
 */
package de.brabevia.android.custom_layout.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.R;
import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;

import java.util.List;

public class LayoutDefinitionAdapter extends RecyclerView.Adapter<LayoutDefinitionAdapter.ViewHolder> {

	private List<ModelLayoutDefinition> layouts;
	private LayoutInflater inflater;
	private OnItemClicked listener;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every holder shares the adapter's single click listener.
		return new ViewHolder(inflater.inflate(R.layout.view_list_layout_def, parent, false), listener);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.bind(layouts.get(position));
	}

	@Override
	public int getItemCount() {
		return layouts.size();
	}

	public LayoutDefinitionAdapter(Context context, List<ModelLayoutDefinition> layouts, OnItemClicked listener) {
		this.layouts = layouts;
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder{

		private TextView name;
		private TextView description;

		public ViewHolder(View itemView, final OnItemClicked listener) {
			super(itemView);

			this.name = (TextView)itemView.findViewById(R.id.name);
			this.description = (TextView)itemView.findViewById(R.id.description);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is
					// being removed or an update is pending. The listener receives that value
					// unchanged.
					listener.onItemClicked(getAdapterPosition());
				}
			});
		}

		/**
		 * Called on every rebind, so a recycled holder overwrites both texts from the new
		 * definition.
		 */
		public void bind(ModelLayoutDefinition layoutDefinition) {
			this.name.setText(layoutDefinition.getName());
			this.description.setText(layoutDefinition.getDescription());
		}
	}

	public interface OnItemClicked {
		void onItemClicked(int position);
	}
}
