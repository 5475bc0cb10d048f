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

    private final FrameLayout frame = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
    private final RecyclerView list = new RecyclerView(frame.getContext());
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(frame.getContext(), 3);

    /** Attaches a 1000 px wide list with a manager of three columns and lays it out. */
    private int columnsAfterLayout() {
        list.setLayoutManager(manager);
        // The list is always 1000 px wide, so only the configured screen width changes the column
        // count.
        frame.addView(list, new FrameLayout.LayoutParams(1000, 400));
        ((Activity) frame.getContext()).setContentView(frame);
        // The span count is read only after the main looper has run the layout.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    /**
     * The mdpi qualifier makes 1 dp equal 1 px, so screen widths in dp are the pixel widths the
     * comments compute with.
     */
    @Test
    @Config(qualifiers = "w600dp-h900dp-mdpi")
    public void onAWideScreenTheColumnWidthNearestTheScreensWins() {
        // 600 px / 3 columns = 200 px per column; 1000 px / 5 columns is 200 px.
        assertEquals(5, columnsAfterLayout());
        // Attached again, as a recreated view is, it counts from the three columns it was given.
        frame.removeView(list);
        frame.addView(list, new FrameLayout.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void onANarrowScreenTheGivenCountStays() {
        // On a 320 px screen the constructor's three columns are kept.
        assertEquals(3, columnsAfterLayout());
    }
}
