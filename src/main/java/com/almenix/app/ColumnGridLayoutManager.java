package com.almenix.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on an adaptive grid, changes its span count so that each column's width
 * comes as close as it can to the target column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    
    /**
     * This field mirrors the count passed to setSpanCount and is used as the starting point when
     * the span count is worked out again. The worked-out count goes to the superclass alone.
     */
    protected int spanCount;
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int proposedSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return proposedSpanCount;
        }

        // If recyclerView width is zero, it means it hasn't been fully laid out yet.
        // To work around this we register a GlobalOnLayoutListener, which will then
        // run our computation when it can complete successfully.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));
            return proposedSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveGrid(context)) {
            // Target column width. For example, a grid width of 1000 px with a proposed span of 4
            // gives 250 px.
            int columnWidthPx = DisplayUtils.getGridWidth(context) / proposedSpanCount;

            int spanCount = proposedSpanCount;
            int searchRange = 9;
            int smallestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Tries the proposed count and up to eight more. With a width of 1200 px and a target
            // of 250 px, 4 spans give a difference of 50 and 5 spans give 10, and the search stops
            // as soon as the difference begins to grow again.
            for (int i = 0; i < searchRange; ++i) {
                int possibleSpanCount = proposedSpanCount + i;
                int itemWidth = (recyclerView.getWidth() / possibleSpanCount);

                int diff = Math.abs(itemWidth - columnWidthPx);
                if (diff < smallestDiff) {
                    // We always want to look at the next option as we may need to
                    // go further
                    spanCount = possibleSpanCount;
                    smallestDiff = diff;
                } else if (diff > previousDiff) {
                    // The option after the optimal option isn't closer
                    return spanCount;
                }
                previousDiff = diff;
            }
            return spanCount;

        } else {
            return proposedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanUpdateListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            // Unregister ourselves
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The worked-out count goes to the superclass, so the base count stays.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
