/*
 * Builds a popup listing a conversation's participants: the constructor sets up the list and
 * adapter through loadParticipants. Each showAt call reloads the participant cursor from
 * MessengerDatabase, configures the PopupWindow and drops it below the anchor at the given
 * offsets. Tapping a row looks the contact up by its _id, opens its details through MessengerMain
 * and dismisses the popup. Every dismissal, whether by a row tap, an outside touch or dismiss(),
 * releases the cursor.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.MessengerDatabase;

/**
 * Shows the participants of a conversation in a popup window
 * anchored to a view.
 */
public class ParticipantPopup
{
    /**
     * Created in loadParticipants; the dismiss listener uses it, so loadParticipants has to run
     * before any dismissal.
     */
    private ParticipantCursorAdapter participantAdapter;

    private final PopupWindow popupWindow;
    private final WindowManager windowManager;
    protected final View anchor;
    /**
     * Left null, which makes prepareWindow fall back to an empty BitmapDrawable.
     */
    private Drawable background = null;
    private FragmentActivity activity;
    private View contentView;
    private MessengerDatabase database;
    private int conversationId;
    private int currentUserId;

    public ParticipantPopup(FragmentActivity activity, int currentUserId, int conversationId, View anchor)
    {
        this.activity = activity;
        this.currentUserId = currentUserId;
        this.conversationId = conversationId;
        this.database = MessengerDatabase.getInstance(activity);
        this.anchor = anchor;
        // The window has to exist before loadParticipants runs, because setContentView writes to
        // it.
        this.popupWindow = new PopupWindow(activity);
        
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

@Override
public boolean onTouch(View v, MotionEvent event)
{
    boolean consumed = false;
        // Touches outside the popup dismiss it and are consumed; all others are left to the
        // window.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popupWindow.dismiss();
            consumed = true;
        }
        return consumed;
}
        });
        // The participants cursor is closed with the popup, however it is dismissed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // changeCursor closes the previous cursor, so each dismissal releases the one
                // loaded by reloadParticipants.
                participantAdapter.changeCursor(null);
            }
        });
        this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        loadParticipants();
    }

    private Contact getContactFromCursor(Cursor cursor)
    {
        int idCol = cursor.getColumnIndex("_id");
        // Only the _id column is read; the full contact comes from the database and may be null.
        int id = cursor.getInt(idCol);
        return database.getContactById(id);
    }

    private void openContact(Contact contact)
    {
        // Show the details window, passing the contact
        MessengerMain.openContactDetails(getActivity(), contact);
    }

    private void prepareWindow()
    {
        // contentView is set by loadParticipants in the constructor, so this only throws if
        // setContentView was later called with null.
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        // Reloading on each show makes the list match the database at that moment.
        reloadParticipants();

        if (background == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(background);

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Together with focusable, this lets the popup take key input and be closed by touches
        // outside it.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    protected void loadParticipants()
    {
        ViewGroup root = (ViewGroup) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_participant_layout, null);
        
        // Set up the participant list with listeners
        ListView conversationList = (ListView) root.findViewById(R.id.conversationList);
        // Starts with no cursor; rows appear only once reloadParticipants supplies one.
        participantAdapter = new ParticipantCursorAdapter (root.getContext(), null, 0);
        conversationList.setAdapter(participantAdapter);
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Object item = participantAdapter.getItem(position);
                if (item != null && item instanceof Cursor) 
                {
                    Contact contact = getContactFromCursor((Cursor) item);
                    // A null contact skips the details screen, but the popup is still dismissed.
                    if (contact != null)
                        openContact(contact);
                    dismiss();
                }
            }
        });
        setContentView(root);
    }

    public void showAt(int x, int y)
    {
        prepareWindow();
        popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu);

        // x and y are offsets from the anchor's bottom-left corner.
        popupWindow.showAsDropDown(anchor, x, y);
    }

    public void setContentView(View root)
    {
        this.contentView = root;
        popupWindow.setContentView(root);
    }

    protected void reloadParticipants()
    {
        participantAdapter.changeCursor(database.getParticipants(conversationId));
        participantAdapter.notifyDataSetChanged();
    }

    public void show()
    {
        showAt(0, 0);
    }

    public void dismiss()
    {
        popupWindow.dismiss();
    }

    public FragmentActivity getActivity()
    {
        return activity;
    }
}
