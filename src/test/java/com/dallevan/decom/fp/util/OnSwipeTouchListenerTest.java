/*
 * Checks that the swipe listener turns a horizontal drag on a list row into a left or right
 * callback carrying that row's position, and that taps and short drags produce nothing. A four-row
 * list gets a fixed layout, an anonymous subclass records each callback in order, and synthetic
 * gestures are replayed through the swipe helper.
 */
package com.dallevan.decom.fp.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tag list's swipe-to-delete gesture. */
@RunWith(RobolectricTestRunner.class)
public class OnSwipeTouchListenerTest {

    @Test
    public void aHorizontalSwipeReportsTheRowItStartedOn() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d")));
        // Measuring and laying out at 400 by 800 gives the rows real coordinates, so getChildAt
        // can return a row and its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        List<String> swipes = new ArrayList<>();
        OnSwipeTouchListener listener = new OnSwipeTouchListener(RuntimeEnvironment.getApplication(), list) {
            @Override
            public void onSwipeRight(int position) {
                swipes.add("right " + position);
            }

            @Override
            public void onSwipeLeft(int position) {
                swipes.add("left " + position);
            }
        };
        // Five pixels below the top of the third child, so the gesture starts inside row 2.
        int rowY = list.getChildAt(2).getTop() + 5;

        swipe(list, listener, 350, 50, rowY);   // leftwards on row 2
        swipe(list, listener, 20, 330, rowY);   // rightwards on row 2
        swipe(list, listener, 200, 200, rowY);  // a tap: no swipe
        swipe(list, listener, 200, 210, 10);    // too short: no swipe

        assertEquals(Arrays.asList("left 2", "right 2"), swipes);
    }

    /**
     * Sends a down, five evenly spaced moves 10 ms apart, then an up at 60 ms, all sharing down
     * time t so they form one gesture; from 350 to 50, x steps by -60.
     */
    private static void swipe(ListView list, OnSwipeTouchListener listener, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        listener.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            listener.onTouch(list, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        listener.onTouch(list, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
