/*
 * Wraps activity content in a DialogFrameLayout when no action bar is present. In that case
 * setContentView puts the view into the frame, sizes the window to 400dp (clamped to screen width)
 * and centers it, and setTitle writes to the frame's title. In the same mode, applyWindowFlags
 * lets touches outside the window reach onTouchEvent, which finishes the activity.
 */
package com.novell.messenger.android;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows its content as a centered dialog with a title and an optional action button only while
 * getSupportActionBar returns null (a theme without an action bar); otherwise it behaves as a plain activity.
 */
public class DialogActivity extends BaseActivity 
{
    private ViewGroup wrapInDialogFrame(View view)
    {
        // The frame caps its content at 400dp wide and 600dp tall and holds the view inside its
        // dialogContentView container.
        DialogFrameLayout frame = new DialogFrameLayout(this, null, 400, 600);
        FrameLayout contentView = (FrameLayout) frame.findViewById(R.id.dialogContentView);
        contentView.addView(view);
        return frame;
    }
    
    private void setDialogTitle(int titleRes)
    {
        // dialogTitle exists only inside the frame, so this needs setContentView to have run in
        // dialog mode first.
        TextView title = (TextView) findViewById(R.id.dialogTitle);
        title.setText(titleRes);
    }
    
    private void setDialogWidth(int widthDp)
    {
        // Converts dp to px and caps the result at screen width; e.g. 400dp at density 2.0 is
        // 800px, which a 720px-wide screen clamps to 720.
        int widthPx = (int) (widthDp * getResources().getDisplayMetrics().density);
        int max = getResources().getDisplayMetrics().widthPixels;
        if (max < widthPx)
            widthPx = max;
        getWindow().getAttributes().width = widthPx;
    }
    
    private void applyDialogLayout()
    {
        getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setGravity(Gravity.CENTER);
    }
    
    private boolean isDialogMode()
    {
        // Decided anew on each call from whether an action bar exists, which depends on the theme.
        return !hasActionBar();
    }
    
    private boolean hasActionBar()
    {
        return getSupportActionBar() != null;
    }

    /**
     * Shows an action button in the dialog frame.
     */
    void setActionButton(int actionButtonRes, View.OnClickListener listener)
    {
        // The button appears only in dialog mode; with an action bar present this call does nothing.
        if (isDialogMode())
        {
            ImageView button = (ImageView) findViewById(R.id.actionButton);
            button.setImageDrawable(getResources().getDrawable(actionButtonRes));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
        }
    }
    
    @Override
    public void onUpdated(long contactId)
    {
        
    }

    protected void applyWindowFlags() 
    {
        if (isDialogMode())
        {
            // NOT_TOUCH_MODAL passes touches outside the window on to windows behind it, and
            // WATCH_OUTSIDE_TOUCH sends this window an ACTION_OUTSIDE event for them, which
            // onTouchEvent turns into finish().
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean consumed = false;
        // Without the flags set by applyWindowFlags, no ACTION_OUTSIDE arrives and this branch
        // never runs.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction())
        {
            finish();
            consumed = true;
        }
        else
        {
            consumed = super.onTouchEvent(event);
        }
        return consumed;
    }

    @Override
    public void setContentView(int layoutId)
    {
        // Inflates with no parent and routes through the View overload, so layout ids get the
        // dialog wrapping too.
        setContentView(getLayoutInflater().inflate(layoutId, null));
    }

    @Override
    public void setContentView(View view)
    {
        if (isDialogMode())
        {
            // Wrapping, width and layout are all applied before the view is installed.
            view = wrapInDialogFrame(view);
            setDialogWidth(400);
            applyDialogLayout();
        }
        super.setContentView(view);
    }

    @Override
    public void setTitle(int titleRes)
    {
        if (isDialogMode())
        {
            setDialogTitle(titleRes);
        }
        else
        {
            super.setTitle(titleRes);
        }
    }

}
