/*
 * Shows each participant row from a cursor as a name and presence image through AvatarHelper, adds
 * a pending or left label from the row's pending and active columns, and hides the row's
 * quick-action button. It tolerates a null cursor, reporting zero items.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.util.AvatarHelper;

/**
 * Cursor adapter that binds conversation participants to simple views.
 */
public class ParticipantCursorAdapter extends CursorAdapter
{

    public ParticipantCursorAdapter(Context context, Cursor cursor, int flags)
    {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated without a parent, so the XML root's layout parameters are not applied.
        return LayoutInflater.from(context).inflate(
                R.layout.participant, null);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor)
    {
        int pendingCol = cursor.getColumnIndex("pending");
        int pending = cursor.getInt(pendingCol);
        
        int activeCol = cursor.getColumnIndex("active");
        int active = cursor.getInt(activeCol);
        
        // show pending or left status
        TextView parentheticalText = (TextView) view
                .findViewById(R.id.parentheticalText);
        parentheticalText.setVisibility(View.VISIBLE);
        // pending 1 shows "pending" whatever active is; pending 0 with active 0 shows "left";
        // anything else, e.g. pending 0 and active 1, hides the label.
        if (pending == 1)
        {
            String label = context.getResources().getString(R.string.pending);
            parentheticalText.setText(label);
        }
        else if (active == 0 && pending == 0)
        {
            String label = context.getResources().getString(R.string.left);
            parentheticalText.setText(label);
        }
        else 
        {
            // pending/left not applicable
            parentheticalText.setVisibility(View.GONE);
        }
        
        TextView displayNameText = (TextView) view
                .findViewById(R.id.displayNameText);
        final ImageView imageView = (ImageView) view
                .findViewById(R.id.presenceImageView);
        // The Contact is built from the cursor's current row.
        Contact contact = new Contact(cursor);
        AvatarHelper.bindContact(context, imageView, displayNameText, null, contact);
        // Hide the quick action button
        View quickAction = view.findViewById(R.id.quickActionButton);
        // The participant layout may lack the button, so a missing one is skipped.
        if (quickAction != null)
            quickAction.setVisibility(View.GONE);
    }

    @Override
    public int getCount()
    {
        Cursor cursor = getCursor();
        if (cursor != null)
            return cursor.getCount();
        else
            return 0;
    }

    @Override
    public long getItemId(int position)
    {
        // Returns -1 when getItem gives nothing for that position, otherwise the row's _id column.
        long itemId = -1;
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) 
        {
            int colIdx = cursor.getColumnIndex("_id");
            itemId = cursor.getLong(colIdx);
        }
        return itemId;
    }

    @Override
    public boolean isEmpty()
    {
        // True only when there is no cursor; a cursor with zero rows counts as not empty, even
        // though getCount returns 0 in both cases.
        return (getCursor() == null);
    }

}
