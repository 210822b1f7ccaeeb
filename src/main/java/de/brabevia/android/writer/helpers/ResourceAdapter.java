/*
 * CursorAdapter that shows one text per row, taken from the cursor's "name" column. The column
 * index is looked up when a cursor arrives through the constructor or swapCursor, and bindView
 * reuses it for every row. newView inflates the row and stores its TextView in a tag holder, so
 * bindView needs no findViewById.
 */
package de.brabevia.android.writer.helpers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.brabevia.android.R;

public class ResourceAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private int nameIndex;

    public ResourceAdapter(Context context, Cursor cursor) {
        // Flags 0 set neither auto-requery nor a content observer, so new data arrives only
        // through swapCursor.
        super(context, cursor,  0);
        inflater = LayoutInflater.from(context);
        if (cursor != null) {
            // Every cursor handed in must contain a "name" column; otherwise getColumnIndex
            // returns -1.
            nameIndex = cursor.getColumnIndex("name");
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor keeps the previous index; the adapter then reports no rows.
        if (newCursor != null) {
            nameIndex = newCursor.getColumnIndex("name");
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_list_resource_simple, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView)view.findViewById(R.id.title);

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        // The cursor is already positioned on this row when bindView runs.
        viewHolder.name.setText(cursor.getString(nameIndex));
    }

    private static class ViewHolder {
        public TextView name;
    }

}
