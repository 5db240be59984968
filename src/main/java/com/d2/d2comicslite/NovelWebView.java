/*
 * A WebView whose touch handler is replaced, so touches do not trigger the page's own scrolling or
 * link taps; the three constructors only forward to WebView.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NovelWebView extends WebView {
	
    // Touch events are never consumed by this view.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return false;
    }

	public NovelWebView(Context context) {
		super(context);
	}

	public NovelWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NovelWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
