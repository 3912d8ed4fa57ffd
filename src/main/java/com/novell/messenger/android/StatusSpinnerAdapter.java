/*
 * A spinner adapter that renders both the closed spinner and its dropdown rows with status_item
 * and black text. It has no quick-action listener and keeps items in the order given, since
 * nothing here calls sortItems.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.novell.messenger.StatusItem;

import java.util.List;

public class StatusSpinnerAdapter extends StatusAdapter implements SpinnerAdapter {

    public StatusSpinnerAdapter(List<StatusItem> items, Context context) {
        super(items, context);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getItemView(position, view);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
         return getDropDownView(position, view, parent);
    }
}
