/*
 * CursorAdapter for resource headings, read from the name column of TableResourceHeading. It
 * reuses the worker row layout with the id field hidden, and each row shows the name and a round
 * icon with the name's first letter. The column index is looked up when a cursor arrives through
 * the constructor or swapCursor and reused in bindView. newView stores the row's views in a tag
 * holder for bindView.
 */
package de.brabevia.android.writer.helpers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.brabevia.android.R;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;
import de.brabevia.android.writer.database.TableResourceHeading;

public class ResourceHeadingAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private int nameIndex;
    private TextDrawable.IBuilder drawableBuilder;
    private ColorGenerator colorGenerator;

    public ResourceHeadingAdapter(Context context, Cursor cursor) {
        // Flags 0 register no observer and no auto-requery, so fresh data must come through
        // swapCursor.
        super(context, cursor,  0);
        inflater = LayoutInflater.from(context);
        if (cursor != null) {
            nameIndex = cursor.getColumnIndex(TableResourceHeading.COLUMN_NAME);
        }
        // A single builder makes round text drawables for every row.
        drawableBuilder = TextDrawable.builder()
            .round();
        colorGenerator = ColorGenerator.MATERIAL;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor keeps the old index and leaves the list empty.
        if (newCursor != null) {
            nameIndex = newCursor.getColumnIndex(TableResourceHeading.COLUMN_NAME);
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_list_worker, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView)view.findViewById(R.id.workerName);
        viewHolder.icon = (ImageView)view.findViewById(R.id.user_icon);
        // GONE hides the worker id view and removes its space from the borrowed worker layout.
        view.findViewById(R.id.workerId).setVisibility(View.GONE);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        String name = cursor.getString(nameIndex);
        viewHolder.name.setText(name);
        // Precondition: name must be non-empty and non-null, or charAt(0) throws. For example,
        // "Berlin" draws "B", with the color taken from getColor on the whole name.
        viewHolder.icon.setImageDrawable(drawableBuilder.build(String.valueOf(name.charAt(0)), colorGenerator.getColor(name)));
    }

    private static class ViewHolder {
        public TextView name;
        public ImageView icon;
    }

}
