/*
 * A GridView that adds nothing of its own; both constructors just pass their arguments to
 * GridView's constructors.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView referenced by CustomScrollView.gridView.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
