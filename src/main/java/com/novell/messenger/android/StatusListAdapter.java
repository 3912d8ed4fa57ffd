/*
 * Shows status items in a plain list with quick-action buttons wired to the listener. It sorts
 * items whenever setItems replaces them and renders every row with the status_item layout.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.novell.messenger.StatusItem;

import java.util.List;

public class StatusListAdapter extends StatusAdapter {

    public StatusListAdapter(Context context, ActionListener listener) {
        super(context, listener);
    }

    @Override
    public void setItems(List<StatusItem> items) {
        super.setItems(items);
        sortItems();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
         return getItemView(position, view);
    }
}
