package com.d2.d2comicslite;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose page changes are followed by the pagers linked to it with setViewPager
 * (the banner's image, right and text pagers move together).
 */
public class CustomViewPager2 extends ViewPager {
    CustomViewPager2 linkedPager1 = null;
    CustomViewPager2 linkedPager2 = null;

    public CustomViewPager2(Context context) {
        super(context);
        init();
    }

    public CustomViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Added with addOnPageChangeListener, so a listener set later with setOnPageChangeListener
     * does not replace it.
     */
    void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                follow(linkedPager1, position);
                follow(linkedPager2, position);
            }
        });
    }

    /**
     * A pager already on the page is left alone, so linked pagers don't call each other back.
     */
    void follow(CustomViewPager2 pager, int position) {
        if (pager != null && pager.getCurrentItem() != position) {
            pager.setCurrentItem(position);
        }
    }

    public void setViewPager(CustomViewPager2 pager) {
        linkedPager1 = pager;
        linkedPager2 = null;
    }

    public void setViewPager(CustomViewPager2 pager1, CustomViewPager2 pager2) {
        linkedPager1 = pager1;
        linkedPager2 = pager2;
    }
}
