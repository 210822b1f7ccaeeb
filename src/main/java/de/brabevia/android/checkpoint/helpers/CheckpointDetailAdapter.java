/*
 * RecyclerView adapter that shows each occasion as one text row holding its formatted scan time,
 * choosing a checkpoint string or an event string from occasion.isCheckpoint. Each view holder
 * passes its adapter position to the shared OnOccasionsClickedListener when tapped, and the caller
 * looks the occasion up by that position.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.R;
import de.brabevia.android.checkpoint.models.ModelOccasion;

import java.text.SimpleDateFormat;
import java.util.List;

public class CheckpointDetailAdapter extends RecyclerView.Adapter<CheckpointDetailAdapter.ViewHolder> {

    private Context context;
    private List<ModelOccasion> occasions;
    private SimpleDateFormat format;

    private OnOccasionsClickedListener listener;

    public CheckpointDetailAdapter(Context context, List<ModelOccasion> occasions, OnOccasionsClickedListener listener) {
        this.context = context;
        // The list is held by reference, so changes to it need the usual RecyclerView notify calls
        // to appear.
        this.occasions = occasions;
        this.listener = listener;

        // Built once with the default locale and reused by every bind call.
        format = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root view must be a TextView, because bind casts itemView to TextView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_list_item, parent, false);

        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(context, occasions.get(position), format);
    }

    @Override
    public int getItemCount() {
        return occasions.size();
    }

    public interface OnOccasionsClickedListener {
        void onOccasionsClicked(int adapterPosition);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnOccasionsClickedListener listener;

        public ViewHolder(View itemView, OnOccasionsClickedListener listener) {
            super(itemView);
            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the item is being
            // removed or laid out, and the listener receives that value as it is.
            listener.onOccasionsClicked(getAdapterPosition());
        }

        public void bind(Context context, ModelOccasion occasion, SimpleDateFormat format) {
            String result;
            // The scan time is formatted into whichever string resource matches the occasion kind.
            if(occasion.isCheckpoint())
                result = context.getString(R.string.checkpoint_occ_occ, format.format(occasion.getScanTime()));
            else
                result = context.getString(R.string.checkpoint_occ_event, format.format(occasion.getScanTime()));

            ((TextView) this.itemView).setText(result);
        }
    }
}
