/*
 * Smooth scroller that asks the CarouselLayoutManager how far to move to bring a view to the
 * current position. Only the axis the manager scrolls gets that offset; the other axis gets 0.
 */
package com.d2.d2comicslite.carousellayoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.view.View;

public abstract class CarouselSmoothScroller extends LinearSmoothScroller {

    protected CarouselSmoothScroller(final Context context) {
        super(context);
    }

    @Override
    public int calculateDyToMakeVisible(final View view, final int snapPreference) {
        // The cast requires the attached layout manager to be a CarouselLayoutManager.
        // getLayoutManager is null when the scroller is not attached, which yields 0.
        final CarouselLayoutManager layoutManager = (CarouselLayoutManager) getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollVertically()) {
            return 0;
        }
        // snapPreference is ignored; the distance comes entirely from the layout manager.
        return layoutManager.getOffsetForCurrentView(view);
    }

    @Override
    public int calculateDxToMakeVisible(final View view, final int snapPreference) {
        final CarouselLayoutManager layoutManager = (CarouselLayoutManager) getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollHorizontally()) {
            return 0;
        }
        return layoutManager.getOffsetForCurrentView(view);
    }
}
