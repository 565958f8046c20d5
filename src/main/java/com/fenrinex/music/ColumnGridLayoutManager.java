package com.fenrinex.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A LayoutManager which can figure out its span count by itself.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Weak reference to the attached RecyclerView.
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Holds the last value passed to setSpanCount, including computed ones. It serves as the
     * default for the next computation.
     */
    protected int spanCount;

    // Span count computation:
    // - On a tablet, try span counts from defaultSpanCount up to defaultSpanCount + 8 and keep the one
    //   whose column width is closest to the screen width divided by defaultSpanCount.
    // - Otherwise, keep defaultSpanCount.
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recycler = recyclerRef.get();

        if (recycler == null) {
            return defaultSpanCount;
        }

        // With a width of 0 nothing can be computed yet, so the computation is delayed with a
        // global layout listener.
        if (recycler.getWidth() == 0) {
            // Each call made while the width is 0 adds another listener. Each listener removes
            // itself on the first layout.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recycler));
            return defaultSpanCount;
        }

        Context context = recycler.getContext();
        if (!DisplayUtils.isTablet(context)) {
            // Return the given default span-count.
            return defaultSpanCount;
        } else {
            int rvWidth = recycler.getWidth();

            // The target column width: the screen width divided by the default span count.
            int targetColWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;

            int prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int minDiff = Integer.MAX_VALUE;

            // Tries defaultSpanCount through defaultSpanCount + 8.
            int spanCountsToTry = 9;
            for (int inc = 0; inc < spanCountsToTry; inc++) {
                int spanCount = defaultSpanCount + inc;
                // Example: rvWidth 1600 and target 426. 3 columns give 533 (diff 107), 4 give 400
                // (diff 26), 5 give 320 (diff 106), so the loop stops and returns 4.
                int colWidth = rvWidth / spanCount;
                int diff = Math.abs(colWidth - targetColWidth);

                // Keep the smallest difference; once the difference starts to increase, stop and
                // take the span count with the minimum difference.
                if (diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = defaultSpanCount + inc;
                } else if (diff > prevDiff) {
                    // Only a strictly larger difference stops the search. An equal one keeps it
                    // going, and the earlier span count is kept.
                    break;
                }
                prevDiff = diff;
            }
            return bestSpanCount;
        }
    }

    /**
     * Holds a strong reference to the RecyclerView until it removes itself.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the listener before proceeding.
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN). Older releases
                // only have removeGlobalOnLayoutListener.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Set the column count in the grid layout manager.
            // At this point, the RecyclerView will have a width > 0 and the computation will take place.
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Called when the RecyclerView using this GridLayoutManager is attached to the window.
     *
     * Keeps a weak reference to the RecyclerView and recomputes the span count.
     *
     * @param recyclerView The RecyclerView being attached.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // The width may still be 0 here, in which case the listener finishes the computation after
        // layout.
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called when the RecyclerView the GridLayoutManager is being used in gets detached from the
     * window.
     *
     * After calling the superclass implementation, we clear the RecyclerView reference.
     *
     * @param recyclerView The RecyclerView being detached.
     * @param recycler The Android Recycler object.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // While detached, computeSpanCount returns the default unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Caches the span count / column count requested by calls to this method so we can compute things
     * later on.
     *
     * @param spanCount The span / column count requested for the layout manager.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount; // Cache the span count set for future reference.
    }
}
