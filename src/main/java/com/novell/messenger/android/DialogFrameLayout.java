/*
 * LinearLayout that inflates the dialog_frame layout into itself and caps its measured size at
 * maximums given in dp, converted to pixels once with the display density.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

    /**
     * LinearLayout for a standard dialog frame with specified content
     */
    public class DialogFrameLayout extends LinearLayout {

        private int maxWidthPx;
        private int maxHeightPx;
        
        public DialogFrameLayout(Context context, AttributeSet attrs)
        {
            // Frames built through this constructor, as from XML, get a 600dp by 600dp cap.
            this(context, attrs, 600, 600);
        }
        
        public DialogFrameLayout(Context context, AttributeSet attrs, int maxWidthDp, int maxHeightDp) {
            super(context, attrs);
            LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.dialog_frame, this);
            Resources r = getResources();
            assert(r != null);
            maxWidthPx = (int) (maxWidthDp * r.getDisplayMetrics().density);
            maxHeightPx = (int) (maxHeightDp * r.getDisplayMetrics().density);
        }
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            // A cap applies only when it is positive and smaller than the offered size, and it
            // replaces the spec's mode with AT_MOST; e.g. a 400dp cap at density 1.5 is 600px, so
            // an offered 1080px becomes at most 600px, while an offered 500px passes unchanged.
            int desiredWidth = MeasureSpec.getSize(widthSpec);
            if (maxWidthPx > 0 && maxWidthPx < desiredWidth)
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidthPx, MeasureSpec.AT_MOST);
            int desiredHeight = MeasureSpec.getSize(heightSpec);
            if (maxHeightPx > 0 && maxHeightPx < desiredHeight)
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);
            super.onMeasure(widthSpec, heightSpec);
        }
    }
