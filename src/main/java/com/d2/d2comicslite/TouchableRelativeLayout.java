/*
 * Passes two layout events on to optional listeners: after each measure pass it reports the
 * measured width, and after each size change it reports the new and old sizes. Each kind holds one
 * listener, so setting it again replaces the old one, and null turns it off.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its measured width and its size changes to listeners.
 */
public class TouchableRelativeLayout extends RelativeLayout {

    public interface OnMeasureListener {
        void onMeasure(int width);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnMeasureListener measureListener = null;
    private OnSizeChangedListener sizeChangedListener = null;

    public TouchableRelativeLayout(Context context) {
        super(context);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMeasureListener(OnMeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    public void setSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure runs first, so getMeasuredWidth already holds this pass's result; this
        // fires on every measure pass, even when the width is unchanged.
        if (measureListener != null) {
            measureListener.onMeasure(getMeasuredWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after RelativeLayout has handled the change, with the values passed unchanged.
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
