package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a 1000 px wide list with a manager of three columns and lays it out. */
    private static int columnsAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(1000, 400));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp-mdpi")
    public void onAWideScreenTheColumnWidthNearestTheScreensWins() {
        // 600 px / 3 columns = 200 px per column; 1000 px / 5 columns is 200 px.
        assertEquals(5, columnsAfterLayout());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void onANarrowScreenTheGivenCountStays() {
        assertEquals(3, columnsAfterLayout());
    }
}
