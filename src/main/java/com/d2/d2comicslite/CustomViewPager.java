/*
 * Lets a ViewPager page be panned and pinch-zoomed while still swiping between pages. Whenever the
 * current page's view (tagged with the current item index) exists, every touch is handled here.
 * One finger pans the page's nested scroll views once it is zoomed, and otherwise hands the
 * gesture to normal paging. A second finger cancels paging and feeds a ScaleGestureDetector that
 * resizes the page's image view. Mode, the ACTION_DOWN start position and scroll offsets, and the
 * accumulated scale are shared between the listener and onTouchEvent.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class CustomViewPager extends ViewPager {
    /**
     * Finger position recorded on ACTION_DOWN; ACTION_MOVE measures its offset from here.
     */
    float _sx, _sy;
    /**
     * Horizontal and vertical scroll offsets at ACTION_DOWN, so drags scroll relative to where the
     * page already was.
     */
    int _sx2, _sy2;
    Mode mode;
    private ScaleGestureDetector SGD;

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        SGD = new ScaleGestureDetector(context, new ScaleListener());
    }

    public CustomViewPager(Context context){
        super(context);
        SGD = new ScaleGestureDetector(context, new ScaleListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector ScaleGestureDetector) {
            scale *= ScaleGestureDetector.getScaleFactor();
            // Accumulated pinch scale, clamped to the range 1.0 to 5.0.
            scale = Math.max(1.0f,Math.min(scale, 5.0f));
            // default : 1.0, default_ratio : 0.4
            // max : 5.0, min_radio : 1.0
            float min_ratio = 1.0f;
            float default_ratio = 0.4f;
            // Only scale above 2.5 enlarges the layout: scale 2.0 gives 0.8, raised to 1.0, while
            // scale 5.0 gives 2.0, double the default size.
            float radio = Math.max(scale * default_ratio, min_ratio);
            matrix.setScale(radio, radio);
            D2Util.debug("scale:" + scale + "/scale2:" + radio);

            View v = CustomViewPager.this.findViewWithTag(getCurrentItem());
            if (v != null) {
                // The size is computed from the image view's default_width and default_height, so
                // each step sets an absolute size rather than compounding on the current one.
                PagerImageView imageView = (PagerImageView) v.findViewById(R.id.imageView);
                int width = (int)(imageView.default_width * radio);
                int height = (int)(imageView.default_height * radio);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,height);

                imageView.setLayoutParams(lp);
            }
            return true;
        }
    }

    /**
     * Receives the raw events this pager chooses to forward.
     */
    public interface CustomTouchListener {
        public boolean onTouchEvent(MotionEvent ev);
    }
    CustomTouchListener customTouchListener = null;
    public void setCustomTouchListener(CustomTouchListener customTouchListener)
    {
        this.customTouchListener = customTouchListener;
    }

    // Matrix는 확대, 축소, 회전 등에 반응한다
    private Matrix matrix = new Matrix();

    // 이미지의 현제 확대, 축소 값 (1.0이 기본)
    private float scale = 1.0f;

    // 터치의 상태
    enum Mode {
        NONE,     // 아무 터치도 하지 않은 상태
        DRAG,     // 드래그 하는 상태
        ZOOM     // 확대 또는 축소를 하는 상태
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View view = findViewWithTag(getCurrentItem());
        // Intercepts everything while the current page view exists, so its children never get
        // touches and all handling happens in onTouchEvent.
        boolean is_flow = (view != null) ? true : false;
        return is_flow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View v = findViewWithTag(getCurrentItem());
        if (v == null) {
            if (customTouchListener != null) customTouchListener.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }

        ev.getPointerCount();

        HorizontalScrollView hScrollView = (HorizontalScrollView) v.findViewById(R.id.hScrollView);
        ScrollView vScrollView = (ScrollView) v.findViewById(R.id.vScrollView);

        View childView = hScrollView.getChildAt(0);
        // Largest horizontal scroll offset; for example, a 1500 px child in a 1080 px viewport
        // gives 420.
        int max = childView.getWidth() - hScrollView.getWidth();

        // Masking drops the pointer index bits so second-finger down and up events match their
        // cases.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            // 손가락 하나가 스크린에 닿았을때
            case MotionEvent.ACTION_DOWN:
                if (customTouchListener != null) customTouchListener.onTouchEvent(ev);
                mode = Mode.DRAG;
                _sx = ev.getX(0);
                _sy = ev.getY(0);

                _sx2 = hScrollView.getScrollX();
                _sy2 = vScrollView.getScrollY();
                // ACTION_DOWN still reaches the ViewPager so it can begin a page swipe if the drag
                // turns into one.
                return super.onTouchEvent(ev);

            // 손가락 두개가 스크린에 닿았을때
            case MotionEvent.ACTION_POINTER_DOWN:
                //터치 이밴트 취소
                MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                // A synthetic cancel ends any swipe the ViewPager has started, so the pinch does
                // not also turn pages.
                super.onTouchEvent(cancel);
                mode = Mode.ZOOM;
                break;

            // 스크린에서 손가락이 떼어졌을때
            case MotionEvent.ACTION_UP:{
                if (mode != Mode.ZOOM && customTouchListener != null) customTouchListener.onTouchEvent(ev);
                // A drag release goes to the ViewPager to settle the page; in that case mode stays
                // DRAG and is not reset here.
                if(mode == Mode.DRAG) return super.onTouchEvent(ev);
                mode = Mode.NONE;
            } break;

            // 스크린에서 손가락 하나가 떼어 졌을때 (손가락이 둘 이었다가 하나가 떼어졌을때)
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of two fingers ends zooming; the remaining finger does not drag
                // until a new ACTION_DOWN.
                mode = Mode.NONE;
            } break;

            // 손가락이 스크린에서 움직였을 때
            case MotionEvent.ACTION_MOVE: {
                if (mode == Mode.DRAG) {
                    // Panning depends on the raw scale exceeding 1.0, so it starts even while the
                    // layout is still at default size (scale up to 2.5).
                    if (scale > 1.0f) {
                        float _dy = ev.getY(0) - _sy;
                        float _dx = ev.getX(0) - _sx;
                        vScrollView.scrollTo(0,(int)(_sy2-_dy));

                        // Pulling more than 15 px past either horizontal edge hands the move to
                        // paging; for example, with max 420, scroll offset 420 and _dx of -20, the
                        // pager takes over.
                        if(_dx > 15 && hScrollView.getScrollX() == 0) {
                            return super.onTouchEvent(ev);
                        }
                        if(_dx < -15 && hScrollView.getScrollX() == max) {
                            return super.onTouchEvent(ev);
                        }

                        hScrollView.scrollTo((int)(_sx2-_dx),0);
                    } else {
                        return super.onTouchEvent(ev);
                    }
                }
            } break;
        }

        if (mode == Mode.ZOOM) {
            // Because mode is set before this check, the ACTION_POINTER_DOWN that starts a pinch
            // is also fed to the detector.
            SGD.onTouchEvent(ev);
        }
        // Events handled here report false.
        return false;
    }
}
