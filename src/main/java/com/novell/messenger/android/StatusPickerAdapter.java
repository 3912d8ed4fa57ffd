package com.novell.messenger.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.novell.messenger.StatusItem;

import java.util.List;

public class StatusPickerAdapter extends StatusAdapter implements SpinnerAdapter {

    /**
     * A spinner adapter for picking a status. The closed spinner uses the current-status layout,
     * where a -100 entry shows the custom item, while dropdown rows use status_item. Text is white
     * and items are sorted on setItems.
     */
    public StatusPickerAdapter(List<StatusItem> items, Context context) {
        // Items passed here are not sorted until setItems is called.
        super(items, context);
    }

    @Override
    int getTextColor() {
        return R.color.generic_white;
    }

    @Override
    public void setItems(List<StatusItem> items) {
        super.setItems(items);
        sortItems();
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getItemView(position, view);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
         return getPickerView(position, view);
    }
}
