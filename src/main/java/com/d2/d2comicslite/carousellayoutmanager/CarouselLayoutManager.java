package com.d2.d2comicslite.carousellayoutmanager;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out equally sized items in one row (or column) with the item at the current scroll
 * position in the centre, and applies the PostLayoutListener's transformation to every child.
 * With circleLayout the items wrap around, so the first item follows the last one.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Gives the transformation of a child placed itemPositionToCenterDiff items away from the
     * centre (negative: before it).
     */
    public interface PostLayoutListener {
        ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    /**
     * Called with the adapter position of the new centre item, or -1 when there is none.
     */
    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final int mOrientation;
    private final boolean mCircleLayout;

    private PostLayoutListener mPostLayoutListener = null;
    private final List<OnCenterItemSelectionListener> mOnCenterItemSelectionListeners = new ArrayList<>();

    // size of one item along the scroll axis
    private int mItemSize = 0;
    // scroll position in pixels: item i is in the centre when mScrollOffset == i * mItemSize
    private int mScrollOffset = 0;
    private int mCenterItemPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(final int orientation, final boolean circleLayout) {
        mOrientation = orientation;
        mCircleLayout = circleLayout;
    }

    public void setPostLayoutListener(final PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(final OnCenterItemSelectionListener onCenterItemSelectionListener) {
        mOnCenterItemSelectionListeners.add(onCenterItemSelectionListener);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return LinearLayoutManager.HORIZONTAL == mOrientation;
    }

    @Override
    public boolean canScrollVertically() {
        return LinearLayoutManager.VERTICAL == mOrientation;
    }

    @Override
    public int scrollHorizontallyBy(final int dx, final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        if (!canScrollHorizontally()) {
            return 0;
        }
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        if (!canScrollVertically()) {
            return 0;
        }
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(final int diff, final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        final int itemCount = state.getItemCount();
        if (0 == getChildCount() || 0 == itemCount || 0 == mItemSize || 0 == diff) {
            return 0;
        }

        final int consumed;
        if (mCircleLayout) {
            consumed = diff;
            mScrollOffset = mod(mScrollOffset + diff, itemCount * mItemSize);
        } else {
            final int newOffset = Math.max(0, Math.min((itemCount - 1) * mItemSize, mScrollOffset + diff));
            consumed = newOffset - mScrollOffset;
            mScrollOffset = newOffset;
        }
        fill(recycler, state);
        return consumed;
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        final int itemCount = state.getItemCount();
        if (0 == itemCount) {
            removeAndRecycleAllViews(recycler);
            selectCenterItem(RecyclerView.NO_POSITION);
            return;
        }

        // all items have the size of the first one
        detachAndScrapAttachedViews(recycler);
        final View view = recycler.getViewForPosition(0);
        addView(view);
        measureChildWithMargins(view, 0, 0);
        mItemSize = LinearLayoutManager.VERTICAL == mOrientation ? getDecoratedMeasuredHeight(view) : getDecoratedMeasuredWidth(view);

        if (mCircleLayout) {
            mScrollOffset = 0 == mItemSize ? 0 : mod(mScrollOffset, itemCount * mItemSize);
        } else {
            mScrollOffset = Math.max(0, Math.min((itemCount - 1) * mItemSize, mScrollOffset));
        }
        fill(recycler, state);
    }

    /**
     * Places the items around the centre. Each adapter position is laid out once, at its place
     * nearest to the centre; the nearest items are added last so they are drawn on top.
     */
    private void fill(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        final int itemCount = state.getItemCount();
        if (0 != mItemSize) {
            final float center = (float) mScrollOffset / mItemSize;
            final int centerIndex = Math.round(center);
            final int space = LinearLayoutManager.VERTICAL == mOrientation ? getHeight() : getWidth();
            final int halfCount = (int) Math.ceil(space / 2f / mItemSize) + 1;

            final List<Integer> indexes = new ArrayList<>();
            final boolean[] used = new boolean[itemCount];
            for (int d = 0; d <= halfCount; d++) {
                addIndex(indexes, used, centerIndex - d, itemCount);
                if (0 != d) {
                    addIndex(indexes, used, centerIndex + d, itemCount);
                }
            }

            for (int k = indexes.size() - 1; k >= 0; k--) {
                final int index = indexes.get(k);
                layoutItem(recycler, index, mCircleLayout ? mod(index, itemCount) : index, index - center);
            }

            selectCenterItem(mCircleLayout ? mod(centerIndex, itemCount) : centerIndex);
        }

        final List<RecyclerView.ViewHolder> scrapList = new ArrayList<>(recycler.getScrapList());
        for (final RecyclerView.ViewHolder holder : scrapList) {
            recycler.recycleView(holder.itemView);
        }
    }

    private void addIndex(final List<Integer> indexes, final boolean[] used, final int index, final int itemCount) {
        if (!mCircleLayout && (index < 0 || index >= itemCount)) {
            return;
        }
        final int position = mCircleLayout ? mod(index, itemCount) : index;
        if (!used[position]) {
            used[position] = true;
            indexes.add(index);
        }
    }

    private void layoutItem(final RecyclerView.Recycler recycler, final int index, final int position, final float itemPositionToCenterDiff) {
        final View view = recycler.getViewForPosition(position);
        addView(view);
        measureChildWithMargins(view, 0, 0);

        final int width = getDecoratedMeasuredWidth(view);
        final int height = getDecoratedMeasuredHeight(view);
        // index * mItemSize - mScrollOffset is the exact distance of the item from the centre
        final int shift = index * mItemSize - mScrollOffset;
        final int left;
        final int top;
        if (LinearLayoutManager.VERTICAL == mOrientation) {
            left = (getWidth() - width) / 2;
            top = getHeight() / 2 + shift - height / 2;
        } else {
            left = getWidth() / 2 + shift - width / 2;
            top = (getHeight() - height) / 2;
        }
        layoutDecorated(view, left, top, left + width, top + height);

        if (null != mPostLayoutListener) {
            final ItemTransformation transformation = mPostLayoutListener.transformChild(view, itemPositionToCenterDiff, mOrientation);
            view.setScaleX(transformation.mScaleX);
            view.setScaleY(transformation.mScaleY);
            view.setTranslationX(transformation.mTranslationX);
            view.setTranslationY(transformation.mTranslationY);
        } else {
            view.setScaleX(1);
            view.setScaleY(1);
            view.setTranslationX(0);
            view.setTranslationY(0);
        }
    }

    /**
     * The listeners are called after the current layout or scroll step, not inside it.
     */
    private void selectCenterItem(final int centerItem) {
        if (centerItem == mCenterItemPosition) {
            return;
        }
        mCenterItemPosition = centerItem;
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                for (final OnCenterItemSelectionListener listener : mOnCenterItemSelectionListeners) {
                    listener.onCenterItemChanged(centerItem);
                }
            }
        });
    }

    /**
     * Returns how far the view has to move along the scroll axis to reach the centre (positive:
     * right or down); 0 for the centre item. Scrolling by the negated value centres the view.
     */
    public int getOffsetForCurrentView(final View view) {
        final int itemCount = getItemCount();
        final int position = getPosition(view);
        if (0 == mItemSize || 0 == itemCount) {
            return 0;
        }

        int index = position;
        if (mCircleLayout) {
            // the place nearest to the centre, as fill() chose it
            final int centerIndex = Math.round((float) mScrollOffset / mItemSize);
            int delta = mod(position - centerIndex, itemCount);
            if (delta * 2 >= itemCount) {
                delta -= itemCount;
            }
            index = centerIndex + delta;
        }
        return mScrollOffset - index * mItemSize;
    }

    private static int mod(final int value, final int divisor) {
        return ((value % divisor) + divisor) % divisor;
    }
}
