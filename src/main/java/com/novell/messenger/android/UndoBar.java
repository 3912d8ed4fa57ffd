package com.novell.messenger.android;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A button bar that provides the user with the opportunity
 * to undo a destructive operation in the UI.
 */
public class UndoBar {
    public interface UndoListener {
        public void onUndo(List<Parcelable> items);
    }

    private View view;
    private final Resources resources;
    private TextView undoText;
    private UndoListener listener;
    /**
     * Each schedule and each clear increments this; a pending expiry acts only if no later
     * increment happened.
     */
    private int generation = 0; // Track close events
    private List<Parcelable> undoItems;

    public UndoBar(View view, UndoListener listener) {
        this.view = view;
        this.listener = listener;
        this.resources = view.getContext().getResources();
        this.undoItems = new ArrayList<>();
        this.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch restarts the 6 second countdown; returning true consumes the touch.
                scheduleExpiry();
                return true;
            }
        });

        this.view.findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onUndo receives the same list that clear() empties right after, so a listener
                // that keeps the items must copy them.
                UndoBar.this.listener.onUndo(undoItems);
                clear();
            }
        });
        undoText = (TextView) this.view.findViewById(R.id.undoText);
    }

    /**
     * Hides the UndoBar after 6 seconds unless it was touched, cleared
     * or shown again in the meantime.
     */
    private void scheduleExpiry() {
        // Shown at 0 s (generation 1) and touched at 4 s (generation 2): the first runnable sees 1
        // != 2 at 6 s and does nothing; the bar hides at 10 s.
        final int id = ++generation;
        Handler handler = view.getHandler();
        // If the view is not attached there is no handler, and the bar stays until cleared.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (id == generation) {
                        clear();
                    }
                }
            }, 6000L);
        }
    }

    public void clear() {
        undoItems.clear();
        view.setVisibility(View.GONE);
        generation++;
    }

    /**
     * pluralsId is a plurals resource id; the quantity is the total number of pending items, not this
     * call's.
     */
    public void add(int pluralsId, Parcelable undoItem) {
        undoItems.add(undoItem);
        view.setVisibility(View.VISIBLE);
        // The text shows the running total, e.g. a second add displays the plural form for 2.
        undoText.setText(resources.getQuantityString(pluralsId, undoItems.size(), undoItems.size()));

        scheduleExpiry();
    }
}
