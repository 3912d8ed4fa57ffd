/*
 * Lists folder names in the folder picker, inflating a new row for every position and highlighting
 * the row stored as selected.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FolderAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * -1 means nothing is selected. The setter does not redraw, so the caller must call
     * notifyDataSetChanged after changing it.
     */
    private int selectedPosition = -1;

    public FolderAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = getItem(position);
        // convertView is ignored, so each call inflates a new row.
        View view = LayoutInflater.from(context).inflate(R.layout.browse_folder_item,
                null);

        // Position 0 hides its folder indicator; in the picker, that row is the entry for contacts
        // outside any folder.
        if (position == 0)
            view.findViewById(R.id.folderIndicator).setVisibility(View.INVISIBLE);

        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(name);

        if (position == selectedPosition)
            view.setBackgroundResource(R.drawable.highlight);
        else
            view.setBackgroundResource(android.R.color.transparent);
        return view;
    }
}
