package com.prirario.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
    private static void pull(PullToRefreshListView list) {
        long t = SystemClock.uptimeMillis();
        int far = list.headHeight * 3 + 30;
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, far, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, far, 0));
    }

    /** A list of one row with pull and load-more listeners; its layout starts a load-more, as on a short list. */
    private static PullToRefreshListView loadingList(int[] refreshes, int[] loads) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.singletonList("row")));
        list.setOnRefreshListener(() -> refreshes[0]++);
        list.setOnRemoreListener(() -> loads[0]++);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loads[0]);
        return list;
    }

    /** A pull released while more rows load snaps back, and the next pull after the load refreshes the list. */
    @Test
    public void pullDuringLoadMoreSnapsBack() {
        int[] refreshes = {0};
        PullToRefreshListView list = loadingList(refreshes, new int[]{0});

        pull(list);
        assertEquals(PullToRefreshListView.STATE_DONE, list.state);
        assertEquals(0, refreshes[0]);

        list.finishLoadMore();
        pull(list);
        assertEquals(1, refreshes[0]);
    }

    /** startRefresh while more rows load does nothing, and the next pull after the load refreshes the list. */
    @Test
    public void startRefreshDuringLoadMoreLeavesPullWorking() {
        int[] refreshes = {0};
        PullToRefreshListView list = loadingList(refreshes, new int[]{0});

        list.startRefresh();
        assertEquals(0, refreshes[0]);

        list.finishLoadMore();
        pull(list);
        assertEquals(1, refreshes[0]);
    }
}
