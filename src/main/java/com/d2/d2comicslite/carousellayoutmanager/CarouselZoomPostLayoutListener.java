/*
 * Scales each carousel child by its distance from the center and shifts it along the layout axis.
 * The centered child keeps full size, and scale falls toward 0 as the distance grows.
 */
package com.d2.d2comicslite.carousellayoutmanager;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * This implementation just zooms modified centered view
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public ItemTransformation transformChild(@NonNull final View child, final float itemPositionToCenterDiff, final int orientation) {
        // scale = 2(1 − 2·atan(|diff|+1)/π). At diff 0, atan(1) = π/4 gives 1. At diff 1, atan(2)
        // ≈ 1.107 gives about 0.59.
        final float scale = (float)
                (2 * (1 + 2 * -StrictMath.atan(Math.abs(itemPositionToCenterDiff) + 1) / StrictMath.PI));

        final float translationX;
        final float translationY;
        // 1 is the vertical orientation
        if (1 == orientation) {
            translationX = 0;
            // The shift is half the height lost to scaling, signed by the side of center. At diff
            // 0 the signum is 0, so the centered view does not move.
            final float dy = child.getMeasuredHeight() * (1 - scale) / 2;
            translationY = Math.signum(itemPositionToCenterDiff) * dy;
        } else {
            translationY = 0;
            final float dx = child.getMeasuredWidth() * (1 - scale) / 2;
            translationX = Math.signum(itemPositionToCenterDiff) * dx;
        }
        return new ItemTransformation(scale, scale, translationX, translationY);
    }
}
