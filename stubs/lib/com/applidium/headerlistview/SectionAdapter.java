// Stand-in for com.applidium.headerlistview.SectionAdapter (HeaderListView library, not served):
// written from this app's adapters and callers.
package com.applidium.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows sections as one flat list: each section's header (if it has one), then its rows.
 */
public abstract class SectionAdapter extends BaseAdapter {

    /** Row type ids 0..3 are kept for rows even when getRowViewTypeCount() reports fewer. */
    private static final int MIN_ROW_VIEW_TYPES = 4;

    public interface OnRowItemClickListener {
        void onRowItemClick(View view, int section, int row);
    }

    private OnRowItemClickListener mOnRowItemClickListener;

    public SectionAdapter() {
    }

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract int getRowViewTypeCount();

    public abstract int getRowItemViewType(int section, int row);

    public abstract int getSectionHeaderViewTypeCount();

    public abstract int getSectionHeaderItemViewType(int section);

    public abstract boolean hasSectionHeaderView(int section);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public void setOnRowItemClickListener(OnRowItemClickListener listener) {
        mOnRowItemClickListener = listener;
    }

    /** Returns {section, row} for a list position; row is -1 for a section header. */
    private int[] locate(int position) {
        int sections = numberOfSections();
        for (int section = 0; section < sections; section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0) {
                    return new int[]{section, -1};
                }
                position--;
            }
            int rows = numberOfRows(section);
            if (position < rows) {
                return new int[]{section, position};
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No list item at this position");
    }

    private int rowViewTypeCount() {
        return Math.max(MIN_ROW_VIEW_TYPES, getRowViewTypeCount());
    }

    @Override
    public int getCount() {
        int count = 0;
        int sections = numberOfSections();
        for (int section = 0; section < sections; section++) {
            if (hasSectionHeaderView(section)) {
                count++;
            }
            count += numberOfRows(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? null : getRowItem(place[0], place[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] place = locate(position);
        if (place[1] < 0) {
            return getSectionHeaderView(place[0], convertView, parent);
        }
        return getRowView(place[0], place[1], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return rowViewTypeCount() + getSectionHeaderViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            // Header types come after the row types.
            return rowViewTypeCount() + getSectionHeaderItemViewType(place[0]);
        }
        return getRowItemViewType(place[0], place[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    /** Called by HeaderListView for a tapped position; header taps are not delivered. */
    void onItemClick(View view, int position) {
        int[] place = locate(position);
        if (place[1] >= 0 && mOnRowItemClickListener != null) {
            mOnRowItemClickListener.onRowItemClick(view, place[0], place[1]);
        }
    }
}
