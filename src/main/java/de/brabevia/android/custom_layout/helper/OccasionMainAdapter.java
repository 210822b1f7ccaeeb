/*
 * Shows occasion entries in a RecyclerView, where each entry is either a date header or an
 * occasion row, chosen by the item's type. The adapter keeps the list it was given and reads it
 * for the count, the view types and binding. searchFilter rewrites that same list from a separate
 * source list and then refreshes every row. Occasion rows pass taps to the OnClickListener with
 * their position, and header rows ignore the listener.
 */
package de.brabevia.android.custom_layout.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.R;
import de.brabevia.android.custom_layout.model.OccasionListItem;
import de.brabevia.zlog.ZLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class OccasionMainAdapter extends RecyclerView.Adapter<OccasionMainAdapter.ViewHolder>{
    /**
     * This is the caller's list itself, since the constructor stores the reference. searchFilter
     * clears and refills it, so the caller's list changes too.
     */
    private List<OccasionListItem> items;
    private OnClickListener onClickListener;

    public OccasionMainAdapter(List<OccasionListItem> items, OnClickListener onClickListener) {
        this.items = items;
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // View type 1 is a date header, every other type is an occasion item
        if (viewType != 1) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            ItemHolder itemHolder = new ItemHolder(layoutInflater.inflate(R.layout.view_list_occasion,
                    parent, false));
            // The listener is attached once, when the holder is created, and not on each bind. The
            // click handler reads the position at tap time, so a recycled holder still reports its
            // current row.
            itemHolder.setListener(onClickListener);
            return itemHolder;
        }
        return new HeaderHolder(layoutInflater.inflate(R.layout.view_list_headers, parent,
                false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(items.get(position));
    }



    @Override
    public int getItemViewType(int position) {
        // The item's own type picks the row kind, so header items must report 1. Any other value,
        // including 0, gives an occasion row.
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Filter into the specific OccasionList
     */
    public void searchFilter(String searchText, List<OccasionListItem> originals) {
        // items is cleared before originals is read, so originals must be a different list from
        // the one this adapter holds.
        items.clear();
        if (searchText.isEmpty()) {
            items.addAll(originals);
        } else {
            // Both sides are lower-cased, so matching ignores case. For example, searching "Gate"
            // matches a title "main gate" through its description or title.
            searchText = searchText.toLowerCase();
            for (OccasionListItem item : originals) {
                if (item.getTitle().toLowerCase().contains(searchText) ||
                        item.getDescription().toLowerCase().contains(searchText)) {
                    items.add(item);
                }
            }
        }
        // Refreshes the whole list, because the filter can add or drop any row.
        notifyDataSetChanged();
    }

    /**
     * Base ViewHolder for all list rows
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindData(OccasionListItem occasionListItem);

        public abstract void setListener(OnClickListener onClickListener);
    }

    public static class ItemHolder extends ViewHolder{

        private TextView title;
        private TextView description;
        private TextView scanDate;
        private OnClickListener listener;
        private View root;
        private ImageView attachment;

        public ItemHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.occasion_job_name);
            description = itemView.findViewById(R.id.occasion_description);
            scanDate = itemView.findViewById(R.id.occasion_date);
            attachment = itemView.findViewById(R.id.attachment);
        }
        @Override
        public void bindData(OccasionListItem occasionList) {
            title.setText(occasionList.getTitle());
            description.setText(occasionList.getDescription());
            // Only the time of day is shown here. The day is shown by the header row above.
            scanDate.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(occasionList.getScanTime()));

            int occAttachment = occasionList.getOccAtt();
            // Only the value 1 shows the icon. INVISIBLE, unlike GONE, keeps the icon's space in
            // the row either way.
            if(occAttachment == 1){
                attachment.setVisibility(View.VISIBLE);
            }else{
                attachment.setVisibility(View.INVISIBLE);
            }


        }

        @Override
        public void setListener(OnClickListener onClickListener) {
            listener = onClickListener;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZLog.e("onClick");
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or a layout pass is pending, so the listener gets -1 in that
                    // case.
                    listener.onClick(getAdapterPosition());
                }
            });
        }
    }

    public static class HeaderHolder extends ViewHolder {

        private TextView title;
        


        public HeaderHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.header_text);
        }


        @Override
        public void bindData(OccasionListItem occasionList) {
            // "EEEE" gives the full weekday name in the default locale. The title is that name, a
            // comma, then the date in the default date style.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
            title.setText(simpleDateFormat.format(occasionList.getScanTime()) + ", "
                    + DateFormat.getDateInstance().format(occasionList.getScanTime()));
        }

        @Override
        public void setListener(OnClickListener onClickListener) {

        }
    }

    public interface OnClickListener {
        void onClick(int position);
    }
}
