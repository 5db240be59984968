/*
 * TextView subclass whose three constructors each call init, which applies bold style to the
 * default typeface by passing a null typeface with Typeface.BOLD. Views created in code or from
 * layout attributes therefore render the same way.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Map;

public class NanumBarunGothicBoldTextView extends TextView {
    private static Map<String, Typeface> mTypefaces;

    void init(Context context) {
        this.setTypeface(null, Typeface.BOLD);
    }
    
    public NanumBarunGothicBoldTextView(Context context) {
        super(context);
        init(context);
    }

    public NanumBarunGothicBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NanumBarunGothicBoldTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
}
