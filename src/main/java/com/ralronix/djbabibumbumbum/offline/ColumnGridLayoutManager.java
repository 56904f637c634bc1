/*
 * Grid layout manager that, on tablets, raises the span count so each column comes close to the
 * width it would have if the whole window were split into the base span count; elsewhere the base
 * is used as is. The base comes from setSpanCount, each attach recomputes from it, and if the
 * RecyclerView has no width yet a one-shot global layout listener recomputes once layout has
 * happened. Computed spans go through super.setSpanCount so they never replace the base.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached RecyclerView alive; null means not attached,
     * and computeSpanCount then returns the base.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return spanCount;
        }

        // A width of 0 means the view is not laid out yet, so the base is used for now; each call
        // in this state adds another listener.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(rv)
            );
            return spanCount;
        }

        Context context = rv.getContext();
        boolean isTablet = ThemeUtils.isTablet(context);
        if (isTablet) {
            int parentWidthPixels = rv.getWidth();
            // Spans from the base up to base plus 8 are tried, stopping once the difference grows.
            // For example, a window of 1200 px and base 3 give a desired width of 400; with a
            // parent 1000 px wide, span 3 gives 333 (off by 67) and span 4 gives 250 (off by 150),
            // which is worse, so the result stays 3.
            int desiredColumnWidthPixels = ThemeUtils.getWindowWidthPixels(context) / spanCount;
            int bestSpan = spanCount;
            int bestSpanDiff = Integer.MAX_VALUE;
            int previousSpanDiff = Integer.MAX_VALUE;
            // Pick the span whose column width is closest to the desired column width.
            for (int i = 0; i < 9; i++) {
                int newSpan = spanCount + i;
                // Integer division, so column widths are rounded down before comparing.
                int spanDiff = Math.abs(parentWidthPixels / newSpan - desiredColumnWidthPixels);
                if (spanDiff < bestSpanDiff) {
                    bestSpanDiff = spanDiff;
                    bestSpan = newSpan;
                } else if (spanDiff > previousSpanDiff) {
                    break;
                }
                previousSpanDiff = spanDiff;
            }
            spanCount = bestSpan;
        }
        return spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(
                computeSpanCount(spanCount)
        );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A span set from outside is the base that each recomputation starts from; the computed
        // span is applied through super so it never replaces the base.
        this.spanCount = spanCount;
    }

    /**
     * Removes itself before recomputing so it runs only once per registration; the older
     * removeGlobalOnLayoutListener is used below API 16, where removeOnGlobalLayoutListener does
     * not exist.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
