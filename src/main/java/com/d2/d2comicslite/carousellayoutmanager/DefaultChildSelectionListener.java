/*
 * Puts one shared click listener on each child the RecyclerView attaches, and takes it off again
 * on detach. A click asks the layout manager for the view's offset: zero passes the view to the
 * callback, and any other value smooth-scrolls the list by the negated offset along the axis the
 * manager scrolls.
 */
package com.d2.d2comicslite.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes the carousel's items clickable: a click on the centre item is passed to the
 * OnCenterItemClickListener, a click on another item scrolls that item to the centre.
 */
public class DefaultChildSelectionListener {

    public interface OnCenterItemClickListener {
        void onCenterItemClicked(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v);
    }

    public static void initCenterItemListener(final OnCenterItemClickListener onCenterItemClickListener, final RecyclerView recyclerView, final CarouselLayoutManager carouselLayoutManager) {
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int offset = carouselLayoutManager.getOffsetForCurrentView(v);
                if (0 == offset) {
                    onCenterItemClickListener.onCenterItemClicked(recyclerView, carouselLayoutManager, v);
                } else if (carouselLayoutManager.canScrollHorizontally()) {
                    // For example, an offset of 120 in a horizontal carousel gives
                    // smoothScrollBy(-120, 0).
                    recyclerView.smoothScrollBy(-offset, 0);
                } else {
                    recyclerView.smoothScrollBy(0, -offset);
                }
            }
        };

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(final View view) {
                // Clearing on detach means a view that is recycled and reattached gets the
                // listener again from the attach callback, never twice.
                view.setOnClickListener(null);
            }
        });
    }
}
