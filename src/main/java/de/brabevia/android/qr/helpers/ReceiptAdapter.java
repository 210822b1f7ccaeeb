/*
 * Binds a list of receipt resources to RecyclerView rows and lets the user toggle each row's
 * selection. The shared MultipleSelector holds the selection state, keyed by adapter position, not
 * the row views. A click flips the selector entry and the row's selected flag. Each bind restores
 * the row's selected flag from the selector, so a recycled view does not keep the highlight of the
 * row it showed before.
 */
package de.brabevia.android.qr.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.R;
import de.brabevia.android.qr.models.ModelReceiptResource;
import de.brabevia.android.util.DateHelper;
import de.brabevia.android.util.MultipleSelector;

import java.util.List;
import java.util.Locale;

public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.ViewHolder> {

    /**
     * Stored as given; each bind reads an item from it by position, and its size is the item
     * count.
     */
    private List<ModelReceiptResource> resources;
    private MultipleSelector selector;


    public ReceiptAdapter(List<ModelReceiptResource> list, MultipleSelector selector) {
        this.resources = list;
        this.selector = selector;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_list_receipt_resource, parent, false), selector);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(resources.get(position));
    }


    @Override
    public int getItemCount() {
        return resources.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView begin;
        private TextView end;

        private ImageView icon;

        private View root;
        private MultipleSelector selector;

        public ViewHolder(View itemView, MultipleSelector selector) {
            super(itemView);
            this.selector = selector;
            root = itemView;
            name = (TextView)itemView.findViewById(R.id.title);
            icon = (ImageView)itemView.findViewById(R.id.icon);
            begin = (TextView)itemView.findViewById(R.id.descFrom);
            end = (TextView)itemView.findViewById(R.id.descTo);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current state for this position and writes its negation, so each
                    // click toggles between selected and not selected.
                    boolean val = !selector.isChecked(getAdapterPosition());
                    selector.setChecked(getAdapterPosition(),val);
                    if(val){
                        root.setSelected(true);
                    } else {
                        root.setSelected(false);
                    }
                }
            });

        }

        public void bind(ModelReceiptResource receiptResource) {
            // The title shows the name followed by the count in parentheses; for example, the name
            // Drill with a count of 2 gives "Drill (2)".
            name.setText(receiptResource.getResourceName() + " (" + receiptResource.getCount()+ ")");
            // A returned resource shows a red icon and its end date. Any other resource shows a
            // green icon, and the end date is set to GONE so it takes no space.
            if(receiptResource.isReturned()){
                icon.setImageResource(R.drawable.red_button);
                end.setVisibility(View.VISIBLE);
                end.setText(DateHelper.getDateFormattedFull(receiptResource.getEndDate(), Locale.getDefault()));
            } else {
                icon.setImageResource(R.drawable.green_button);
                end.setVisibility(View.GONE);

            }
            begin.setText(DateHelper.getDateFormattedFull(receiptResource.getBeginDate(), Locale.getDefault()));
            // Both branches set the flag explicitly because the view may be recycled from a row
            // that was selected.
            if(selector.isChecked(getAdapterPosition())){
                root.setSelected(true);
            }
            else {
                root.setSelected(false);
            }


        }
    }
}
