/*
 * Wraps a cursor so a list shows header rows between groups of data rows, with each row's group
 * taken from two cursor columns: a big group and a small group within it. calculateSectionHeaders
 * scans the cursor and records, in sparse arrays keyed by list position, where big and small
 * headers fall. getCount, getItemViewType, getItem, getItemId and getView then map each list
 * position either to a header or, by subtracting the headers before it, to a cursor row. The scan
 * runs in the constructor, in swapCursor and when the cursor reports a change. It records nothing
 * unless setShowHeaders(true) was called first, and it reads columns 0 until setGroupColumn is
 * called, so the constructor's own scan never yields headers. A second set of methods counts cells
 * per big section (its rows plus one header) for callers that step through sections.
 */
package de.brabevia.android.schedule.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.brabevia.android.R;

public abstract class SectionCursorAdapter extends CursorAdapter {

    /**
     * Changes the header layout only at the next recalculation, but hasSectionHeaderView reads it
     * at once.
     */
    private boolean showHeaders;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_COUNT = 2;

    private static final String TAG = "SectionCursorAdapter";

    /**
     * One header entry. Equality compares both names exactly and ignores the flag, while the flag
     * decides whether the header renders the big name or the small name.
     */
    private static class Section {
        private String bigSection;
        private String smallSection;
        private boolean showBigSection;

        public Section(String bigSection, String smallSection) {
            this.bigSection = bigSection;
            this.smallSection = smallSection;
        }

        public String getBigSection() {
            return bigSection;
        }

        public String getSmallSection() {
            return smallSection;
        }

        public void setShowBigSection(boolean flag) {
            showBigSection = flag;
        }

        public boolean showBigSection() {
            return showBigSection;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Section) {
                Section other = (Section) o;
                if (TextUtils.equals(bigSection, other.bigSection) && TextUtils.equals(smallSection, other.smallSection)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return showBigSection + " " + bigSection + " " + smallSection;
        }
    }

    /**
     * Keeps the headers in step with the cursor. A change recomputes them, while invalidation
     * clears only the header positions and leaves the row counts and names as they were.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
                calculateSectionHeaders();
        }

        @Override
        public void onInvalidated() {
            mSectionsIndexer.clear();
        }
    };

    /**
     * Maps a list position to the header shown there; any key present marks that position as a
     * header.
     */
    private SparseArray<Section> mSectionsIndexer = new SparseArray<Section>();
    /**
     * Maps a big-section index to the number of its small headers plus its data rows.
     */
    private SparseArray<Integer> mSectionsRows = new SparseArray<>();
    /**
     * Maps a big-section index to its big name, which getSectionHeaderView uses.
     */
    private SparseArray<String> mSectionNames = new SparseArray<>();
    private LayoutInflater mLayoutInflater;
    /**
     * Column indexes read during the scan; both stay 0 until setGroupColumn sets them.
     */
    private int smallGroupColumn;
    private int bigGroupColumn;

    private String unknownGroupName;
    private int numberOfSection;

    private boolean useLargeFontSizeInHeader;


    public static class ViewHolder {
        public TextView bigTextView;
        public TextView smallTextView;
    }

    /**
     * Creates the adapter and calculates the section headers of the given cursor.
     *
     * @see #setShowHeaders(boolean)
     * @see #setGroupColumn(int, int, String)
     * @param context
     * @param c
     * @param layoutInflater
     */
    public SectionCursorAdapter(Context context, Cursor c,
                                       LayoutInflater layoutInflater) {
        super(context, c, 0);

        mLayoutInflater = layoutInflater;
        if (c != null) {
            calculateSectionHeaders();
            c.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Define if headers should be shown. This is by default false
     *
     * @param showHeaders
     */
    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    /**
     * The big section fields are merged together to one head. Small sections have to be placed under a
     * big section. For column numbers please read the documentation from
     * {@link Cursor}
     *
     * @param bigSectionColumn   column index of the big section
     * @param smallSectionColumn column index of the small section
     * @param unknownGroupName
     * @see Cursor#getColumnIndex(String)
     */
    public void setGroupColumn(int bigSectionColumn, int smallSectionColumn,
                               String unknownGroupName) {
        this.smallGroupColumn = smallSectionColumn;
        this.bigGroupColumn = bigSectionColumn;
        this.unknownGroupName = unknownGroupName;
    }

    /**
     * Overwrite this method to get a custom name instead of the group name from
     * the database
     *
     * @param groupNameFromDatabase
     * @return custom groupe name
     */
    protected String getCustomGroup(String groupNameFromDatabase) {
        // A null column value falls back to unknownGroupName, so all rows without a group share
        // one group under that name.
        return groupNameFromDatabase == null ? unknownGroupName : groupNameFromDatabase;
    }

    private void calculateSectionHeaders() {

        numberOfSection = 0;
        Section currentSection = new Section("", "");
        Cursor cursor = getCursor();
        mSectionsIndexer.clear();
        mSectionsRows.clear();
        mSectionNames.clear();
        if (cursor != null && !cursor.isClosed()) {
            if ((showHeaders)) {
                cursor.moveToPosition(-1);
                // skips counts the headers already placed, so data row i sits at list position i +
                // skips.
                int skips = 0;
                int i = 0;
                while (cursor.moveToNext()) {
                    String bigGroupName = getCustomGroup(cursor.getString(bigGroupColumn));
                    String smallGroupName = getCustomGroup(cursor.getString(smallGroupColumn));
                    Section nextSection = new Section(bigGroupName, smallGroupName);
                    // Example: rows A/x, A/x, A/y, B/z give big A at 0, small x at 1, rows at 2
                    // and 3, small y at 4, a row at 5, big B at 6, small z at 7 and a row at 8.
                    // mSectionsRows ends as {0:5, 1:2}, and getCount returns 4 + 5 = 9.
                    if (i == 0 || !currentSection.equals(nextSection)) {
                        // A new big name, compared ignoring case, inserts a big header first. A
                        // copy then becomes the small header, so the two entries do not share one
                        // object whose flag is reset below.
                        if (i == 0 || !currentSection.getBigSection().equalsIgnoreCase(nextSection.getBigSection())) {
                            nextSection.setShowBigSection(true);
                            mSectionsIndexer.put(i + skips, nextSection);
                            mSectionNames.put(numberOfSection, nextSection.getBigSection());
                            numberOfSection++;
                            skips++;
                            nextSection = new Section(nextSection.getBigSection(), nextSection.getSmallSection());
                        }
                        nextSection.setShowBigSection(false);
                        // The small header is counted toward its big section's total, and the line
                        // after the block counts the data row itself. The big header is not
                        // counted here.
                        mSectionsRows.put(numberOfSection - 1, mSectionsRows.get(numberOfSection - 1) == null ? 1 : mSectionsRows.get(numberOfSection - 1) + 1);
                        mSectionsIndexer.put(i + skips, nextSection);
                        currentSection = nextSection;
                        skips++;
                    }
                    mSectionsRows.put(numberOfSection - 1, mSectionsRows.get(numberOfSection - 1) == null ? 1 : mSectionsRows.get(numberOfSection - 1) + 1);
                    i++;
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a data row, the cursor is moved to the row behind this list position and
        // CursorAdapter builds or binds the view. For a header, a recycled header view is reused
        // through its ViewHolder.
        if (getItemViewType(position) == TYPE_NORMAL) {
            Cursor cursor = (Cursor) getItem(position);
            // CursorAdapter returns null when it has no valid cursor; a bare header layout is
            // returned so the list still gets a view.
            if (cursor == null) {
                Log.d(TAG, "getItem(" + position + ") = null");
                return mLayoutInflater.inflate(R.layout.view_list_headers, parent, false);
            }
            int realPosition = getSectionForPosition(position);
            cursor.moveToPosition(realPosition);
            return super.getView(realPosition, convertView, parent);
        } else {
            ViewHolder viewHolder;
            View view = null;
            if (convertView == null) {
                Log.v(TAG, "Creating new view for section");
                viewHolder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.view_list_headers, parent, false);
                viewHolder.smallTextView = (TextView) view.findViewById(R.id.header_text);
                viewHolder.bigTextView = (TextView) view.findViewById(R.id.header_text_big);
                view.setTag(viewHolder);
            } else {
                Log.v(TAG, "Reusing view for section");
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            // Both header texts get 22sp when the flag is set.
            if (isUseLargeFontSizeInHeader()) {
                viewHolder.bigTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                viewHolder.smallTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }

            Section section = mSectionsIndexer.get(position);

            // A label from getGroupCustomFormat replaces the small name; the big name is always
            // used as it is.
            String customLabel = getGroupCustomFormat(section);
            if (customLabel != null) {
                viewHolder.smallTextView.setText(customLabel);
            } else {
                viewHolder.smallTextView.setText(section.getSmallSection());
            }
            if (section.showBigSection()) {
                viewHolder.bigTextView.setText(section.getBigSection());
                viewHolder.bigTextView.setVisibility(View.VISIBLE);
                viewHolder.smallTextView.setVisibility(View.GONE);
            } else {
                viewHolder.bigTextView.setVisibility(View.GONE);
                viewHolder.smallTextView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    @Override
    public int getCount() {
        // The list length is the cursor rows plus every header entry, big and small.
        return super.getCount() + mSectionsIndexer.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_NORMAL;
    }

    /**
     * Takes a list position and returns position + 1 when a header sits there, and the position
     * itself otherwise. getItemViewType only checks whether the two values differ.
     */
    public int getPositionForSection(int section) {
        int skipForSection = mSectionsIndexer.get(section, null) != null ? section + 1
                : section;
        return skipForSection;
    }

    /**
     * Maps a list position to its cursor row by subtracting the headers at lower positions.
     * SparseArray keys are iterated in ascending order, so the loop can stop at the first key that
     * is not below the position. With headers at 0, 1, 4, 6 and 7, position 5 has three lower
     * headers and maps to row 2.
     */
    public int getSectionForPosition(int position) {
        int positionForSection = 0;
        for (int i = 0; i < mSectionsIndexer.size(); i++) {
            if (position > mSectionsIndexer.keyAt(i)) {
                positionForSection++;
            } else {
                break;
            }
        }
        return position - positionForSection;
    }

    @Override
    public Object getItem(int position) {
        // Header positions are passed to the base class unchanged, without mapping.
        if (getItemViewType(position) == TYPE_NORMAL) {
            return super.getItem(getSectionForPosition(position));
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            return super.getItemId(getSectionForPosition(position));
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return position == getPositionForSection(position) ? TYPE_NORMAL
                : TYPE_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Unlike swapCursor, this closes the replaced cursor.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The observer moves from the old cursor to the new one. Headers are recomputed after the
        // base swap so that getCursor already returns the new cursor.
        if (getCursor() != null) {
            getCursor().unregisterDataSetObserver(mDataSetObserver);
        }
        Cursor result = super.swapCursor(newCursor);
        calculateSectionHeaders();
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
        }
        return result;
    }

    /**
     * Override this method for own section formatting
     *
     * @param section the current section
     * @return  null if not implemented, default formatting is taken. Otherwise it is
     * possible to implement group format for their own.
     */
    public String getGroupCustomFormat(Object section) {
        return null;
    }

    public boolean isUseLargeFontSizeInHeader() {
        return useLargeFontSizeInHeader;
    }

    public void setUseLargeFontSizeInHeader(boolean useLargeFontSizeInHeader) {
        this.useLargeFontSizeInHeader = useLargeFontSizeInHeader;
    }

    /**
     * The number of big sections found in the last scan.
     */
    public int numberOfSections() {
        return numberOfSection;
    }

    /**
     * Finds which big section a flat cell index falls in by adding whole section sizes until the
     * running total passes the index. With sections of 6 and 3 cells, index 7 passes 6 after
     * section 0, reaches 9 after section 1, and returns 1.
     */
    public int getSection(int row) {
        int numberOfSection = 0;
        int numberOfCells=0;

        while(numberOfCells <= row && numberOfSection <= numberOfSections()) {
            numberOfCells += numberOfCellsInSection(numberOfSection);
            numberOfSection++;
        }

        return(numberOfSection-1);
    }

    /**
     * Takes a flat cell index and returns its offset within its big section, minus one when
     * headers are on. With the sizes above, index 7 lies one cell past 6 and gives row 0.
     */
    public int getRowInSection(int section) {
        int numberOfCellsBeforeSection = numberOfCellsBeforeSection(getSection(section));
        int result = section - numberOfCellsBeforeSection;

        return(hasSectionHeaderView(getSection(section)) ? result-1 : result);
    }

    /**
     * True only for the first cell of a big section, and only when headers are on. Small headers
     * are counted as rows in this scheme, so they return false.
     */
    public boolean isSectionHeader(int position) {
        int numberOfCellsBeforeSection;
        int section = getSection(position);

        if(hasSectionHeaderView(section)) {
            numberOfCellsBeforeSection = numberOfCellsBeforeSection(section);
            return(numberOfCellsBeforeSection == position);
        } else {
            return(false);
        }
    }

    /**
     * Sums the cell counts of the sections before the given one, capped at the number of sections
     * found.
     */
    public int numberOfCellsBeforeSection(int section) {
        int numberOfCellsBeforeSection = 0;

            for (int sec = 0; sec < Math.min(numberOfSections(), section); sec++) {
            numberOfCellsBeforeSection += numberOfCellsInSection(sec);
        }

        return(numberOfCellsBeforeSection);
    }

    private int numberOfCellsInSection(int section) {
        return(numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0));
    }

    public int numberOfRows(int section) {
        return mSectionsRows.get(section) == null ? 0 : mSectionsRows.get(section);
    }

    /**
     * Ignores the section index and returns the global header flag.
     */
    public boolean hasSectionHeaderView(int section) {
        return(showHeaders);
    }

    /**
     * Inflates a new header view on every call, ignoring convertView, and shows only the big name
     * recorded for that section index. An index with no recorded name gets null text.
     */
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view = null;
        TextView bigTextView;

        view = mLayoutInflater.inflate(R.layout.view_list_headers, parent, false);

        bigTextView = (TextView)view.findViewById(R.id.header_text_big);
        TextView smallTextView = (TextView)view.findViewById(R.id.header_text);
        bigTextView.setVisibility(View.VISIBLE);
        smallTextView.setVisibility(View.GONE);

        bigTextView.setText(mSectionNames.get(section));

        return(view);
    }
}
