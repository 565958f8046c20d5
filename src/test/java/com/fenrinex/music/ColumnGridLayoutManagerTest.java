package com.fenrinex.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Lays out a RecyclerView twice the screen's width with 3 columns asked for, and returns the
     * span count before and after the layout.
     */
    private static int[] layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recycler, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        int before = manager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recycler.getWidth());
        return new int[]{before, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    public void phoneKeepsTheGivenCount() {
        assertEquals(3, layOut()[1]);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tabletPicksTheBestFitOnceItsWidthIsKnown() {
        int[] counts = layOut();
        assertEquals(3, counts[0]);
        // Columns a third of the screen wide fit 6 times in twice its width.
        assertEquals(6, counts[1]);
    }
}
