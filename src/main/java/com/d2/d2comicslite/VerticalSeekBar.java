/*
 * The work is done by swapping axes at each step. Measuring and size changes hand the superclass
 * swapped width and height, so it builds a horizontal bar as long as this view is tall, and
 * drawing rotates the canvas to stand that bar upright. Touches bypass SeekBar's own handling:
 * onTouchEvent maps the touch's y position to progress and calls the start and stop tracking
 * callbacks itself.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and touched vertically: progress 0 at the top, max at the bottom, so it follows
 * the scroll position of the viewers.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * A copy of the listener, kept because onTouchEvent calls onStartTrackingTouch and
     * onStopTrackingTouch itself.
     */
    private OnSeekBarChangeListener onSeekBarChangeListener = null;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        onSeekBarChangeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measured as a horizontal bar with width and height swapped
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swaps the result back, so the view is as tall as the horizontal bar was wide.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass sees the height as its width, so the track length runs along this view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // the horizontal bar turned 90 degrees clockwise: its left end is at the top
        canvas.rotate(90);
        // After the rotation, this shift moves the drawing right by the view's width, so it lands
        // inside the view instead of to its left.
        canvas.translate(0, -getWidth());
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed from the swapped size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Actions not listed here are ignored but still consumed. CANCEL ends tracking without
        // moving the thumb.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (onSeekBarChangeListener != null)
                    onSeekBarChangeListener.onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (onSeekBarChangeListener != null)
                    onSeekBarChangeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (onSeekBarChangeListener != null)
                    onSeekBarChangeListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // The left and right padding are subtracted along the height, matching the rotated bar.
        // For example, height 500 with 25 padding on each side gives 450; a touch at y 250 becomes
        // 225, scale 0.5, and with max 100 the progress is 50.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float y = event.getY() - getPaddingLeft();
        // A bar with no usable height gives scale 0 instead of dividing by zero.
        float scale = available > 0 ? y / available : 0;
        setProgress((int) (scale * getMax()));
    }
}
