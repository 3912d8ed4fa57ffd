/*
 * Flattens a list of sections into one row sequence for a list view. Each non-empty section
 * contributes a header row followed by its items, and an empty section contributes no rows. Row
 * positions are recomputed on every call by summing the row counts of earlier sections, so nothing
 * is cached and item changes apply on the next query. getItem returns the title String for a
 * header row, and getItemViewType, isEnabled and getView use that to tell headers from items.
 * sections stays null until the first addSection call.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SectionAdapter extends BaseAdapter {

    /**
     * A subclass supplies createView for an index within the section. setItems keeps the caller's
     * list by reference, so clearItems empties that same list.
     */
    public abstract static class Section {
        int viewType;
        String title;
        List<?> items;

        public Section(String title, int viewType) {
            this.viewType = viewType;
            this.title = title;
        }

        public int getViewType() {
            return viewType;
        }

        public abstract View createView(int position);

        public void setItems(List<?> items) {
            this.items = items;
        }

        public Object getItem(int pos) {
            // Returns null when no list has been set; otherwise pos must be within the list.
            return items == null ? null : items.get(pos);
        }

        public String getTitle() {
            return title;
        }

        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public List<?> getItems() {
            return items;
        }

        public void clearItems() {
            if (items != null)
                items.clear();
        }
    }

    private List<Section> sections;
    private Context context;

    public SectionAdapter(Context context) {
        this.context = context;
    }

    /**
     * For example, with section A holding 2 items (3 rows), B empty and C holding 1 item (2 rows),
     * C's range is (3, 4) and B's is (-1, -1). indexOf matches the first equal section in the
     * list.
     */
    private Pair<Integer, Integer> getItemRange(Section s) {
        int rangeLen = getRowCount(s);
        if (rangeLen == 0)
            return new Pair<>(-1, -1);
        int sectionIndex = sections.indexOf(s);
        int startPos = 0;
        for (int i=0; i < sectionIndex; i++)
            startPos += getRowCount(sections.get(i));

        return new Pair<>(startPos, startPos+rangeLen-1);
    }

    /**
     * A section with no items has 0 rows, so no header is ever shown on its own.
     */
    private int getRowCount(Section s) {
        int itemCount = s.getItemCount();
        if (itemCount > 0)
            itemCount++;  // Add one for header
        else
            itemCount = 0;
        return itemCount;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        int itemCount = 0;
        for (Section s : sections)
            itemCount += getRowCount(s);

        return itemCount;
    }

    @Override
    public Object getItem(int position) {

        for (Section s : sections) {
            Pair<Integer, Integer> range = getItemRange(s);
            if (range.first == -1)
                continue;
            if (position == range.first)
                return s.getTitle();
            // The item index skips the header; position 4 in C's range (3, 4) maps to item 0.
            if (position > range.first && position <= range.second)
                return s.getItem(position - range.first - 1);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    /**
     * Headers get -2, items get their section's view type, and positions with no section get -1.
     * Any item that is itself a String is also treated as a header.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof String) {
            return -2;
        } else {
            Section s = getSectionAt(position);
            return s != null ? s.getViewType() : -1;
        }
    }

    public Section getSectionAt(int position) {
        Iterator<Section> iterator = sections.iterator();
        while (iterator.hasNext()) {
            Section s = iterator.next();
            Pair<Integer, Integer> range = getItemRange(s);
            // An empty section's range (-1, -1) can match only position -1, so empty sections are
            // never returned for real rows.
            if (position >= range.first && position <= range.second)
                return s;
        }
        return null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);
        if (item instanceof String) {
            // Header views are reused when one is passed in, but item rows are always built fresh
            // by createView and the passed view is ignored.
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.list_header, null);
            TextView text = (TextView) view.findViewById(R.id.headerTitle);
            text.setText((String) item);
        } else {
            Section s = getSectionAt(position);
            Pair<Integer, Integer> range = getItemRange(s);
            view = s.createView(position - range.first - 1);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return sections.size() + 1;
    }

    @Override
    public boolean isEmpty() {
        return sections == null || getCount() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows are disabled; areAllItemsEnabled returns false so the list checks each
        // row here.
        return getItemViewType(position) != -2;
    }

    public void addSection(Section s) {
        if (sections == null)
            sections = new ArrayList<>();
        sections.add(s);
    }
}
