package de.brabevia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import de.brabevia.android.schedule.adapters.SectionCursorAdapter;

/**
 * A ListView whose current big section header stays pinned at the top while the rows of that
 * section scroll underneath. The adapter tells the sections (numberOfSections, getSection,
 * isSectionHeader, getSectionHeaderView). The list itself has no header views, so click positions
 * and ids are the adapter's.
 */
public class StickyHeaderListView extends FrameLayout {

    private final ListView listView;
    /**
     * Holds the pinned header. The list reports scrolling while it lays itself out, so only this
     * container's children change then, never this view's.
     */
    private final FrameLayout pinnedContainer;
    private SectionCursorAdapter adapter;
    private AbsListView.OnScrollListener onScrollListener;
    private int pinnedSection = -1;

    public StickyHeaderListView(Context context) {
        this(context, null);
    }

    public StickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pinnedContainer = new FrameLayout(context);
        addView(pinnedContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updatePinnedHeader(firstVisibleItem);
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setAdapter(SectionCursorAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public ListView getListView() {
        return listView;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * The pinned header shows the section of the first visible row. While the section's own header
     * row sits at the very top, that row is seen and the pinned copy is hidden.
     */
    private void updatePinnedHeader(int firstVisibleItem) {
        if (adapter == null || adapter.getCount() == 0 || adapter.numberOfSections() == 0) {
            removePinnedHeader();
            return;
        }
        int section = adapter.getSection(firstVisibleItem);
        View first = listView.getChildAt(0);
        boolean headerRowOnTop = adapter.isSectionHeader(firstVisibleItem) && (first == null || first.getTop() >= 0);
        if (section >= adapter.numberOfSections() || !adapter.hasSectionHeaderView(section) || headerRowOnTop) {
            removePinnedHeader();
            return;
        }
        if (section != pinnedSection) {
            pinnedContainer.removeAllViews();
            pinnedContainer.addView(adapter.getSectionHeaderView(section, null, pinnedContainer));
            pinnedSection = section;
        }
    }

    private void removePinnedHeader() {
        if (pinnedSection != -1) {
            pinnedContainer.removeAllViews();
            pinnedSection = -1;
        }
    }
}
