/*
 * A Spinner that shrinks to fit its selected item when its width is limited to at most a given
 * size. onMeasure lets Spinner measure first. It then replaces the width with the smallest of
 * three values: that result, the selected item's natural width plus a 24dp allowance, and the size
 * in the spec.
 */
package com.novell.messenger.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class StatusSpinner extends Spinner {

    public StatusSpinner(Context context) {
        super(context, null);
    }

    public StatusSpinner(Context context, int mode) {
        super(context, null);
    }

    public StatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StatusSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    /**
     * Measures only the currently selected item, creating a fresh view and measuring it with
     * unspecified specs so it reports its natural size; an empty or missing adapter gives 0.
     */
    int measureContentWidth(SpinnerAdapter adapter) {

        if (adapter == null || adapter.getCount() == 0) {
            return 0;
        }

        int width = 0;

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                0,
                MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                0,
                MeasureSpec.UNSPECIFIED);

        View selectedView = adapter.getView(getSelectedItemPosition(), null, this);
        assert selectedView != null;
        if (selectedView.getLayoutParams() == null) {
            selectedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        selectedView.measure(widthMeasureSpec, heightMeasureSpec);
        width = Math.max(width, selectedView.getMeasuredWidth());

        assert getResources() != null;
        int extraWidthDipls = 24;
        // Converts 24dp to pixels with the screen density, for example 48 pixels at density 2.0.
        // The compound += truncates the sum back to an int, so a 100-pixel item gives 148.
        float extraWidthPixels = extraWidthDipls *
                getResources().getDisplayMetrics().density;
        width += extraWidthPixels;

        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int widthSize;
        // EXACTLY and UNSPECIFIED widths keep the measurement made by Spinner.
        if (widthMode == MeasureSpec.AT_MOST) {

            int contentWidth = measureContentWidth(getAdapter());

            widthSize = Math.min(getMeasuredWidth(), contentWidth);

            this
                    .setMeasuredDimension(Math.min(widthSize,
                            MeasureSpec.getSize(widthMeasureSpec)), getMeasuredHeight());
        }
    }
}
