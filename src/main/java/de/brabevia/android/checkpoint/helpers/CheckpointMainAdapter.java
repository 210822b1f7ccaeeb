/*
 * Shows checkpoint details in a RecyclerView with one row layout per item: the name, the
 * description or a fallback text, and for scanned checkpoints the scan time plus a coloured status
 * label. The adapter resolves the two status colours and builds the date format once, then shares
 * them with every ViewHolder. Each row reports taps and long presses to the listener by adapter
 * position. The list passed in is kept by reference, so the caller changes it and notifies the
 * adapter itself.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.R;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;

import java.text.SimpleDateFormat;
import java.util.List;

public class CheckpointMainAdapter extends RecyclerView.Adapter<CheckpointMainAdapter.ViewHolder> {

    private List<ModelCheckpointDetails> items;
    private SimpleDateFormat format;

    private OnCheckpointClickListener listener;

    private int[] textColors;

    public CheckpointMainAdapter(final Context context,
                                 final List<ModelCheckpointDetails> items,
                                 final OnCheckpointClickListener listener)
    {
        this.items = items;
        this.listener = listener;

        // Index 0 holds the scanned colour and index 1 the missed colour; bind relies on this
        // order.
        this.textColors = new int[]{context.getResources().getColor(R.color.checkpoint_scanned),
                context.getResources().getColor(R.color.checkpoint_missed)};

        // HH:mm uses the 24-hour clock, so a scan at 2:05 pm shows as 14:05, in the default locale
        // and time zone.
        this.format = new SimpleDateFormat("HH:mm");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_checkpoint, parent, false);
        return new ViewHolder(v, textColors, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), format);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView name;
        private TextView description;
        private TextView date;
        private TextView special;

        private OnCheckpointClickListener listener;

        private int[] textColors;

        public ViewHolder(View itemView, final int[] textColors, final OnCheckpointClickListener listener){
            super(itemView);

            this.listener = listener;
            this.textColors = textColors;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            name = (TextView) itemView.findViewById(R.id.checkpoint_name);
            description = (TextView) itemView.findViewById(R.id.checkpoint_description);
            date = (TextView) itemView.findViewById(R.id.checkpoint_date);
            special = (TextView) itemView.findViewById(R.id.checkpoint_special);
        }

        /**
         * Every view state is set on each bind because holders are recycled and would otherwise
         * keep values from an earlier row.
         */
        public void bind(final ModelCheckpointDetails checkpoint, final SimpleDateFormat format) {
            name.setText(checkpoint.getCheckpointName());

            if(TextUtils.isEmpty(checkpoint.getCheckpointDescription())) {
                description.setText(R.string.checkpoint_no_description);
            } else {
                description.setText(checkpoint.getCheckpointDescription());
            }

            if (checkpoint.isScanned()) {
                date.setVisibility(View.VISIBLE);
                date.setText(format.format(checkpoint.getScanTime()));

                special.setVisibility(View.VISIBLE);

                // Statuses 0 and 1 both show as scanned and 2 as missed; any other value makes the
                // label visible without setting its text or colour.
                switch (checkpoint.getStatus()) {
                    case 0:
                    case 1:
                        special.setText(R.string.checkpoint_status_scanned);
                        special.setTextColor(textColors[0]);
                        break;
                    case 2:
                        special.setText(R.string.checkpoint_status_missed);
                        special.setTextColor(textColors[1]);
                        break;
                }
            } else {
                special.setVisibility(View.GONE);
                // INVISIBLE keeps the date's space in the row, while GONE drops the space of the
                // status label.
                date.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the list is being
            // updated, and that value is passed on unchecked.
            listener.onClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onLongClick(getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    public interface OnCheckpointClickListener {
        void onClick(int position);
        void onLongClick(int position);
    }
}
