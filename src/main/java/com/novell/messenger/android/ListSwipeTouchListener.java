/*
 * Swipe-to-dismiss tracks one touch at a time through shared fields: ACTION_DOWN picks the row
 * under the finger and starts a VelocityTracker only if canDismiss allows it, ACTION_MOVE turns
 * the touch into a swipe once it is mostly sideways, and ACTION_UP decides by distance or fling
 * whether to slide the row out or back, then reset() ends the touch. The paused flag, written by
 * the scroll listener from makeScrollListener(), blocks new downs and moves during a touch scroll.
 * onTouch consumes an event only while a swipe moves the row, so the list keeps its clicks and
 * scrolling.
 */
package com.novell.messenger.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for ListView rows: a row dragged sideways follows the finger and fades; let go
 * past half its width (or flung) it slides out and the callbacks get its position. Set it as the
 * list's touch listener and makeScrollListener() as its scroll listener.
 */
@TargetApi(12)
public class ListSwipeTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked at each ACTION_DOWN; onDismiss is called only after the slide-out
     * animation ends.
     */
    public interface ListSwipeCallbacks {
        /** Positions are ListView positions, headers included. */
        boolean canDismiss(int position);

        /**
         * slideOut always passes a one-element array holding the position taken at ACTION_DOWN.
         */
        void onDismiss(ListView listView, int[] positions);
    }

    private final ListView listView;
    private final ListSwipeCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Starts at 1 and is re-read on every touch event as at least 1, so the alpha division in
     * ACTION_MOVE never divides by zero.
     */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    /**
     * Set once a move passes the slop test and cleared only by reset().
     */
    private boolean swiping;
    /**
     * Also read in ACTION_MOVE, so a scroll that starts mid-touch stops the row from following the
     * finger.
     */
    private boolean paused;
    private int downPosition;
    private View downView;
    /**
     * Non-null exactly while a dismissable row is tracked; ACTION_UP and ACTION_CANCEL check it
     * before reset(), which recycles it.
     */
    private VelocityTracker velocityTracker;

    public ListSwipeTouchListener(ListView listView, ListSwipeCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        this.slop = configuration.getScaledTouchSlop();
        // The fling threshold is sixteen times the platform minimum, so a short drag dismisses
        // only with a quick fling.
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * Swiping is off while the list scrolls, so a scroll is never taken for a swipe.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses; a change to SCROLL_STATE_FLING or
                // SCROLL_STATE_IDLE sets paused back to false.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        viewWidth = Math.max(listView.getWidth(), 1);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                // Raw screen coordinates; findChildAt converts them into the list's own
                // coordinates.
                downView = findChildAt((int) event.getRawX(), (int) event.getRawY());
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // A row that may not be dismissed gets no tracker, so the MOVE, UP and CANCEL
                    // branches ignore the rest of this touch.
                    if (callbacks.canDismiss(downPosition)) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // The list still gets the touch, for clicks and scrolling.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // The touch must travel past slop sideways with less than half as much vertical
                // travel: with slop 8, deltaX 20 and deltaY 9 it swipes (9 < 10), while deltaY 11
                // does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps the list and its parents from intercepting the rest of the gesture as
                    // a scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own press and click for this touch.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Fades to nothing at half the width: with viewWidth 400, deltaX 100 gives
                    // alpha 0.5, and deltaX 200 or more gives 0.
                    downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / viewWidth));
                    // Consuming the move keeps the list from scrolling while the row follows the
                    // finger.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the unit of the ViewConfiguration fling
                // velocities.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismissRight = deltaX > 0;
                // Integer division: with viewWidth 401 the limit is 200, so a drag of 201 pixels
                // dismisses.
                boolean dismiss = Math.abs(deltaX) > viewWidth / 2;
                // A fling is weighed only when the distance did not suffice, and it must be faster
                // sideways than vertically and within the platform's velocity range.
                if (!dismiss && swiping && minFlingVelocity <= Math.abs(velocityX)
                        && Math.abs(velocityX) <= maxFlingVelocity && absVelocityY < Math.abs(velocityX)) {
                    // A fling counts only in the direction of the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // A touch that never became a swipe (a tap) animates nothing and leaves the row as
                // it is.
                if (swiping && dismiss) {
                    slideOut(downView, downPosition, dismissRight);
                } else if (swiping) {
                    slideBack(downView);
                }
                // Resetting right away is possible because slideOut holds its own final copies of
                // the view and position, so a new touch can start during the animation.
                reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (swiping) {
                    slideBack(downView);
                }
                reset();
                break;
            }
        }
        // Returning false lets the list handle down, up and cancel events itself.
        return false;
    }

    /**
     * Returns the first visible child whose hit rectangle, in list coordinates, holds the point,
     * or null over a divider or empty space.
     */
    private View findChildAt(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] listLocation = new int[2];
        listView.getLocationOnScreen(listLocation);
        int x = rawX - listLocation[0];
        int y = rawY - listLocation[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Callers call this only while velocityTracker is non-null.
     */
    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        swiping = false;
    }

    private void slideBack(View view) {
        // Passing null drops a listener left on the view's animator by an earlier slideOut, so
        // sliding back never calls onDismiss.
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    /**
     * The row is put back in place after the callback: the callback removes it from the adapter,
     * or keeps it (e.g. when it asks for confirmation first).
     */
    private void slideOut(final View view, final int position, boolean right) {
        view.animate().translationX(right ? viewWidth : -viewWidth).alpha(0).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator keeps its listener for later animations of the same
                        // row view, so it is cleared before anything else runs.
                        view.animate().setListener(null);
                        callbacks.onDismiss(listView, new int[] { position });
                        view.setTranslationX(0);
                        view.setAlpha(1);
                    }
                });
    }
}
