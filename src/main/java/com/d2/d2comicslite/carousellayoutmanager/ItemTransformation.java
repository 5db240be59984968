package com.d2.d2comicslite.carousellayoutmanager;

/**
 * Data object that describes how to transform view to different from its id state
 */
public class ItemTransformation {
    /**
     * All fields are final, so each transform is a fixed value; build a new instance for a
     * different one.
     */
    final float mScaleX;
    final float mScaleY;
    final float mTranslationX;
    final float mTranslationY;

    public ItemTransformation(final float scaleX, final float scaleY, final float translationX, final float translationY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        mTranslationX = translationX;
        mTranslationY = translationY;
    }
}
