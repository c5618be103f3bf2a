/*
 * Turns flings on a ListView into row swipe callbacks: onTouch passes each event to a
 * GestureDetector, whose listener checks the fling and finds the row it began on, then calls
 * onSwipeRight or onSwipeLeft with that position.
 */
package com.dallevan.decom.fp.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Touch listener for a list that reports horizontal swipes with the position of the row the
 * swipe started on. Subclasses override onSwipeRight / onSwipeLeft.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private final ListView listView;

    public OnSwipeTouchListener(Context context, ListView listView) {
        this.listView = listView;
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeRight(int position) {
    }

    public void onSwipeLeft(int position) {
    }

    /**
     * Taps and vertical scrolls stay with the list; only a swipe is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event, and so taps and scrolls, to the list itself.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            if (start == null) {
                return false;
            }
            float diffX = end.getX() - start.getX();
            float diffY = end.getY() - start.getY();
            // A fling counts only if it moves more across than down and beats both thresholds; a
            // 150 px rightward, 40 px vertical move at 300 px/s passes, while 90 px across fails.
            if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) <= SWIPE_THRESHOLD
                    || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
                return false;
            }
            // The row comes from where the swipe began; a start on no row gives INVALID_POSITION
            // and the fling is ignored.
            int position = listView.pointToPosition((int) start.getX(), (int) start.getY());
            if (position == ListView.INVALID_POSITION) {
                return false;
            }
            if (diffX > 0) {
                onSwipeRight(position);
            } else {
                onSwipeLeft(position);
            }
            return true;
        }
    }
}
