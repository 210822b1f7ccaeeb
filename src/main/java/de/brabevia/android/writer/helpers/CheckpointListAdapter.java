/*
 * RecyclerView adapter for a flat list of checkpoint rows in which header rows, view type 1, head
 * the items of one job. getItemViewType returns the item's own type, and onCreateViewHolder uses
 * it to choose a HeaderHolder or an ItemHolder. onBindViewHolder then hands the item to that
 * holder's bindData. Only item rows receive the click listener, and it reports the row's adapter
 * position. searchFilter rewrites the displayed list in place from a full list the caller keeps
 * and redraws everything.
 */
package de.brabevia.android.writer.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.R;
import de.brabevia.android.writer.models.CheckpointListItem;
import de.brabevia.zlog.ZLog;

import java.text.DateFormat;
import java.util.List;

public class CheckpointListAdapter extends RecyclerView.Adapter<CheckpointListAdapter.ViewHolder> {
    /**
     * The constructor stores the caller's list object itself, so searchFilter clears and refills
     * that same object.
     */
    private List<CheckpointListItem> items;
    private OnClickListener onClickListener;

    public CheckpointListAdapter(List<CheckpointListItem> _items, OnClickListener listener) {
        super();
        items = _items;
        onClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // view type 1 marks a header row
        if (viewType == 1) {
            RecyclerView.ViewHolder vh = new HeaderHolder(inflater.inflate(R.layout.view_list_headers, parent, false));

            // HeaderHolder extends this adapter's ViewHolder, so the cast succeeds for header
            // rows.
            return (ViewHolder)vh;
        }
        else {
            ViewHolder h = new ItemHolder(inflater.inflate(R.layout.view_list_checkpoint_simple, parent, false));
            // Header rows get no listener; HeaderHolder.setListener does nothing.
            h.setListener(onClickListener);
            return h;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(items.get(position));
    }

    @Override
    public int getItemViewType(int position) { return items.get(position).getType(); }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Precondition: data must be a different list object from items, because items.clear() runs
     * first. An empty search string copies all of data. Otherwise matching is case-insensitive.
     * For example, data [H(job 5,"Hall"), A(5,"Door"), B(5,"Gate"), H2(6,"Yard"), C(6,"Door
     * west")] with query "door" gives [H, A, H2, C], while "hall" gives [H, A, B].
     */
    public void searchFilter(final String searchString, final List<CheckpointListItem> data) {
        items.clear();

        if (searchString.isEmpty()) {
            items.addAll(data);
        }
        else {
            // if items comply the searchstring
            // - search string is in title
            // - items belong to a job whose header's title matches search string
            String query = searchString.toLowerCase();
            // Job id of the last header whose own title matched; later rows of that job are kept
            // even if their titles don't match.
            int jobId = 0;
            // Latest header that hasn't been emitted yet. It is added just before the first
            // matching item of its job and then cleared, so it appears only once.
            CheckpointListItem header = null;

            for(CheckpointListItem e: data) {
                if (e.isHeader())
                    header = e;
                if (e.getTitle().toLowerCase().contains(query) || e.getJobId() == jobId) {
                    // A matching header skips this branch and is added directly below.
                    if (null != header && !e.isHeader() && e.getJobId() == header.getJobId()) {
                        items.add(header);
                        header = null;
                    }
                    items.add(e);

                    if (e.isHeader()) {
                        jobId = e.getJobId();
                        header = null;
                    }
                }
            }
        }
        // Rows may have been added or removed anywhere, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public interface OnClickListener {
        void onClick(int position);
    }

    /**
     * Common base, so onBindViewHolder and onCreateViewHolder can treat both row kinds alike.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
        public abstract void bindData(CheckpointListItem item);
        public abstract void setListener(OnClickListener listener);
    }

    public static class HeaderHolder extends ViewHolder {
        private TextView title;

        public HeaderHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.header_text);
        }
        public void bindData(CheckpointListItem item) {
            title.setText(item.getTitle());
        }
        public void setListener(OnClickListener listener) { }
    }

    public static class ItemHolder extends ViewHolder {
        private OnClickListener listener;
        private View root;
        private TextView title;
        private TextView description;
        private TextView tag;
        private TextView tagDate;

        public ItemHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = (TextView)itemView.findViewById(R.id.checkpoint_name);
            description = (TextView)itemView.findViewById(R.id.checkpoint_description);
            tag = (TextView)itemView.findViewById(R.id.checkpoint_special_tag);
            tagDate = (TextView)itemView.findViewById(R.id.checkpoint_special_tag_date);
        }
        public void bindData(CheckpointListItem item) {
            title.setText(item.getTitle());
            description.setText(item.getDescription());
            // Without a write date both tag views are hidden. INVISIBLE, unlike GONE, keeps their
            // layout space, so rows keep the same height.
            if (null == item.getTagWritten()) {
                tag.setVisibility(View.INVISIBLE);
                tagDate.setVisibility(View.INVISIBLE);
            }
            else {
                tag.setVisibility(View.VISIBLE);
                // The date and time are formatted in the device's default locale style.
                tagDate.setText(DateFormat.getDateTimeInstance().format(item.getTagWritten()));
                tagDate.setVisibility(View. VISIBLE);
            }
        }
        public void setListener(final OnClickListener listener) {
            this.listener = listener;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZLog.e("onClick");
                    // The position is read at click time, so it reflects later inserts and
                    // removals. It is RecyclerView.NO_POSITION (-1) when the holder's position is
                    // not known.
                    listener.onClick(getAdapterPosition());
                }
            });
        }
    }

}
