/*
 * Binds the rows of a cursor with name, count and stock_warning columns to list rows showing the
 * name, a formatted count and a warning icon. Column positions are looked up once per cursor, in
 * the constructor and again in swapCursor. newView and bindView then read values by these cached
 * indexes instead of by column name on every row.
 */
package de.brabevia.android.qr.helpers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.brabevia.android.R;

public class StorageContentAdapter extends CursorAdapter {

	private static class ViewHolder {
		TextView title;
		TextView count;
		ImageView warningIndicator;
	}

	private LayoutInflater inflater;

	/**
	 * These keep their earlier values (0 before any cursor) when a null cursor is given, and
	 * getColumnIndex yields -1 for a column the cursor lacks.
	 */
	private int nameIndex;
	private int countIndex;

	private int warningIndex; 

	public StorageContentAdapter(Context context, Cursor c) {
		// Flags of 0 register no content observer, so the list picks up new data when a new cursor
		// is swapped in.
		super(context, c, 0);
		if(c !=null){
			this.nameIndex = c.getColumnIndex("name");
			this.countIndex = c.getColumnIndex("count");
			this.warningIndex = c.getColumnIndex("stock_warning");
		}
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		if(c !=null){
			this.nameIndex = c.getColumnIndex("name");
			this.countIndex = c.getColumnIndex("count");
			this.warningIndex = c.getColumnIndex("stock_warning");
		}
		return super.swapCursor(c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.view_list_resource_storage, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.count = (TextView) view.findViewById(R.id.count);
		holder.warningIndicator = (ImageView) view.findViewById(R.id.error_indicator);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(cursor.getString(nameIndex));

		int count = cursor.getInt(countIndex);

		// The count is passed as the format argument of the qr_res_count string.
		holder.count.setText(context.getString(R.string.qr_res_count, count));
		
		// show the warning when the stock falls below its warning level
		if(count < cursor.getInt(warningIndex)) {
			// A count of 3 against a level of 5 shows the icon; a count of 5 against 5 hides it,
			// since the test is strict.
			holder.warningIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.warningIndicator.setVisibility(View.GONE);
		}
	}

}
