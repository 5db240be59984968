/*
 * Lays out the first child over the padded area, shifted down by mCurrentOffset, and draws the
 * pull indicator in the gap above it. onInterceptTouchEvent takes a downward drag from the child
 * once the child cannot scroll up and the finger has passed the touch slop. onTouchEvent then
 * turns the drag into an offset through setOffset. On release past mRefreshDistance the layout
 * becomes refreshing, animates to that distance and calls the listener; otherwise it animates back
 * to 0. While refreshing, touches are ignored and dispatchDraw redraws every frame so the
 * indicator turns.
 */
package com.d2.d2comicslite.refreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull to refresh around one child list: dragging the list down from its top further than
 * the refresh distance calls OnRefreshListener.onRefresh() and keeps an indicator spinning above
 * the list until setRefreshing(false).
 */
public class PullRefreshLayout extends ViewGroup {

    // indicator styles (the values DayFragment and NovelFragment pass)
    /** dots on a circle, one more for each part of the pull; they turn while refreshing */
    public static final int STYLE_CIRCLES = 1;
    /** an arc that closes to a ring with the pull; it turns while refreshing */
    public static final int STYLE_RING = 3;

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * The child moves half as far as the finger, e.g. a 200 px drag gives a 100 px offset.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final int DOT_COUNT = 8;
    private static final int INDICATOR_COLOR = 0xff888888;

    private OnRefreshListener mListener = null;
    private int mRefreshStyle = STYLE_RING;
    private boolean mRefreshing = false;

    // how far the child is pulled down
    private int mCurrentOffset = 0;
    private final int mRefreshDistance;
    private final int mMaxDistance;
    private final int mTouchSlop;
    private final float mIndicatorRadius;
    private final float mDotRadius;

    private float mInitialY;
    private boolean mIsBeingDragged = false;
    private ValueAnimator mAnimator = null;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 this is 128 px, which takes 256 px of finger travel at DRAG_RATE.
        mRefreshDistance = (int) (64 * density);
        // At density 2 this is 240 px, reached after 480 px of finger travel.
        mMaxDistance = (int) (120 * density);
        mIndicatorRadius = 12 * density;
        mDotRadius = 3 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setColor(INDICATOR_COLOR);
        mPaint.setStrokeWidth(3 * density);
    }

    public void setRefreshStyle(int type) {
        // Any value other than STYLE_CIRCLES draws the ring, because dispatchDraw tests only for
        // STYLE_CIRCLES.
        mRefreshStyle = type;
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * true shows the spinning indicator (without calling onRefresh), false lets the list go back up.
     */
    public void setRefreshing(boolean refreshing) {
        // Repeated calls with the same value start no animation, and true never calls onRefresh.
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        animateOffsetTo(refreshing ? mRefreshDistance : 0);
    }

    private View getTarget() {
        // Only the first child is measured, laid out and moved; any further children get none of
        // this.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = getTarget();
        if (target == null) {
            return;
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // EXACTLY keeps the child at full padded size, so a pull slides it down past the bottom
        // edge instead of shrinking it.
        target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target == null) {
            return;
        }
        int left = getPaddingLeft();
        // Re-applying mCurrentOffset keeps the child shifted when a relayout happens during a pull
        // or a refresh.
        int top = getPaddingTop() + mCurrentOffset;
        target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
    }

    private void setOffset(int offset) {
        View target = getTarget();
        if (target != null) {
            // offsetTopAndBottom moves the child by a delta, so it must be computed before
            // mCurrentOffset is overwritten.
            target.offsetTopAndBottom(offset - mCurrentOffset);
        }
        mCurrentOffset = offset;
        invalidate();
    }

    private void animateOffsetTo(int offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starting from the current offset lets an interrupted animation continue from wherever
        // the child is now.
        mAnimator = ValueAnimator.ofInt(mCurrentOffset, offset);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The layout declines while the list can still scroll up, so ordinary scrolling reaches
        // the child; it only steals gestures that start at the top.
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement counts; an upward drag is never intercepted.
                if (!mIsBeingDragged && ev.getY() - mInitialY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                // Returning true on down keeps the rest of the gesture coming here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mInitialY;
                // The check is repeated here because events may arrive directly, without passing
                // through onInterceptTouchEvent first.
                if (!mIsBeingDragged && dy > mTouchSlop && !canChildScrollUp()) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // Stops a running return animation so it does not fight the finger.
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    // Upward movement clamps to 0. For example, a dy of 300 at density 2 gives
                    // min(150, 240) = 150.
                    setOffset((int) Math.min(Math.max(dy, 0) * DRAG_RATE, mMaxDistance));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mCurrentOffset >= mRefreshDistance) {
                        // The flag is set before the listener runs, so an immediate
                        // setRefreshing(false) inside onRefresh sees a change and animates back.
                        mRefreshing = true;
                        animateOffsetTo(mRefreshDistance);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        animateOffsetTo(0);
                    }
                }
                return true;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the indicator lands on top of them.
        super.dispatchDraw(canvas);
        if (mCurrentOffset <= 0) {
            return;
        }

        // For example, an offset of 64 with a 128 px refresh distance gives 0.5; anything at or
        // past the distance gives 1.
        float progress = Math.min(1f, (float) mCurrentOffset / mRefreshDistance);
        float cx = getWidth() / 2f;
        // Centres the indicator vertically in the gap between the top padding and the child's top.
        float cy = getPaddingTop() + mCurrentOffset / 2f;
        // One full turn per second, e.g. 250 ms into a second gives 90 degrees.
        float rotation = mRefreshing ? (SystemClock.uptimeMillis() % 1000) * 360f / 1000f : 0f;

        if (mRefreshStyle == STYLE_CIRCLES) {
            mPaint.setStyle(Paint.Style.FILL);
            // At progress 0.5 this shows 4 of 8 dots; while refreshing it shows all 8.
            int shown = mRefreshing ? DOT_COUNT : (int) (DOT_COUNT * progress);
            for (int i = 0; i < shown; i++) {
                // The -90 puts the first dot at the top, because angle 0 points right and y grows
                // downward; dots sit 45 degrees apart.
                double angle = Math.toRadians(rotation + i * 360f / DOT_COUNT - 90);
                // Alpha rises from 31 to 255 around the circle, so the dots fade into a tail as
                // they turn.
                mPaint.setAlpha(mRefreshing ? 255 * (i + 1) / DOT_COUNT : 255);
                canvas.drawCircle(cx + (float) (mIndicatorRadius * Math.cos(angle)),
                        cy + (float) (mIndicatorRadius * Math.sin(angle)), mDotRadius, mPaint);
            }
            // Restores alpha because the same Paint also draws the ring.
            mPaint.setAlpha(255);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
            mRect.set(cx - mIndicatorRadius, cy - mIndicatorRadius, cx + mIndicatorRadius, cy + mIndicatorRadius);
            // The sweep grows to 360 degrees with the pull and stays at 270 while refreshing.
            canvas.drawArc(mRect, rotation - 90, mRefreshing ? 270 : 360 * progress, false, mPaint);
        }

        if (mRefreshing) {
            // Schedules the next frame so the rotation advances; it stops once refreshing ends.
            postInvalidateOnAnimation();
        }
    }
}
