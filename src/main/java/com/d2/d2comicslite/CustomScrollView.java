/*
 * Extends ScrollView so that scrollTo takes effect only while the enable_scroll flag is set. DOWN
 * and MOVE touch events set the flag, UP and CANCEL clear it, and every completed scroll change
 * clears it again, so each scroll step needs a new touch event. setNeedIntercept(false) also stops
 * the view from taking touch gestures from its children.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that only applies scrollTo while a touch gesture is in progress;
 * programmatic scrolls outside a gesture are ignored.
 */
public class CustomScrollView extends ScrollView{
    float prev;
    float _sy;
    int _sy2,_sy3;
    boolean passed;
    public int limit = 630;

    public CustomGridView gridView;
    /**
     * Starts false, so any scrollTo call made before the first touch is ignored.
     */
    private boolean enable_scroll = false;
    private boolean isNeedIntercept = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enableScroll(){
        enable_scroll = true;
    }

    public void disableScroll(){
        enable_scroll = false;
    }

    @Override
    public void scrollTo(int x, int y) {
        if(enable_scroll){
            super.scrollTo(x, y);
        }
    }

    /**
     * The flag is set before super.onTouchEvent runs, so the scroll that ScrollView performs for
     * this same MOVE event goes through.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                enableScroll();
                break;
            }
            case MotionEvent.ACTION_UP: {
                disableScroll();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                enableScroll();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                disableScroll();
                break;
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldleft, int oldtop) {
        super.onScrollChanged(left, top, oldleft, oldtop);

        // Clearing the flag after each change means a scroll goes through only when a DOWN or MOVE
        // event has set the flag again since the last change.
        disableScroll();
    }

    public boolean isNeedIntercept() {
        return isNeedIntercept;
    }

    public void setNeedIntercept(boolean needIntercept) {
        isNeedIntercept = needIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // super is always called, so ScrollView keeps tracking the gesture; when interception is
        // off, its result is replaced with false and children keep receiving the events.
        boolean is=super.onInterceptTouchEvent(event);
        if(!isNeedIntercept){
            is=false;
        }
        return is;
    }
}
