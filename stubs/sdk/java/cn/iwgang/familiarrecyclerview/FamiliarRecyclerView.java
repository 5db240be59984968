/*
 * Stand-in for cn.iwgang.familiarrecyclerview.FamiliarRecyclerView (the FamiliarRecyclerView library), not the
 * library: a RecyclerView whose item views report clicks to its OnItemClickListener with their adapter
 * position. Without a layout manager from the layout it uses a LinearLayoutManager read from the same tag
 * (android:orientation, vertical by default).
 */
package cn.iwgang.familiarrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class FamiliarRecyclerView extends RecyclerView {
    public interface OnItemClickListener {
        void onItemClick(FamiliarRecyclerView familiarRecyclerView, View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public FamiliarRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context, attrs, 0, 0));
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getChildAdapterPosition(v);
                if (mOnItemClickListener != null && position != NO_POSITION) {
                    mOnItemClickListener.onItemClick(FamiliarRecyclerView.this, v, position);
                }
            }
        });
    }
}
