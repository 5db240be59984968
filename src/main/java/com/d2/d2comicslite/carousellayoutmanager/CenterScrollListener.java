/*
 * Whenever a RecyclerView using CarouselLayoutManager stops scrolling, it finds the child closest
 * to the centre and smooth-scrolls by that child's offset. That scroll ends in another idle state,
 * where the centred child now reports offset 0 and nothing more happens.
 */
package com.d2.d2comicslite.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * When the carousel stops scrolling, smooth-scrolls it so the item nearest to the centre is
 * centred.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only the idle state matters, and only for a carousel manager.
        if (RecyclerView.SCROLL_STATE_IDLE != newState || !(layoutManager instanceof CarouselLayoutManager)) {
            return;
        }
        final CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) layoutManager;

        View nearest = null;
        int nearestOffset = 0;
        for (int i = 0; i < carouselLayoutManager.getChildCount(); i++) {
            final View child = carouselLayoutManager.getChildAt(i);
            final int offset = carouselLayoutManager.getOffsetForCurrentView(child);
            // The strict less-than keeps the earlier child on ties.
            if (null == nearest || Math.abs(offset) < Math.abs(nearestOffset)) {
                nearest = child;
                nearestOffset = offset;
            }
        }

        // Scrolling by the negated offset centres the child; for example, an offset of 40 gives
        // smoothScrollBy(-40, 0) on a horizontal carousel.
        if (null != nearest && 0 != nearestOffset) {
            if (carouselLayoutManager.canScrollHorizontally()) {
                recyclerView.smoothScrollBy(-nearestOffset, 0);
            } else {
                recyclerView.smoothScrollBy(0, -nearestOffset);
            }
        }
    }
}
