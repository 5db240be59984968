/*
 * Builds a row of text tabs at runtime inside the inflated child LinearLayout whose id is
 * container, with a gray "|" separator added before every tab except the first. One tab at a time
 * is highlighted in black with an underline, and the previous one returns to gray plain text.
 * Tapping a different tab moves the highlight and reports that tab's stored position to the
 * registered listener.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ListFilter extends RelativeLayout {

	public interface FilterItemClickListener {
		public void onItemClick(int position);
	}

	/**
	 * Tag kept on each tab view; position is the caller-supplied value handed to the listener,
	 * independent of the tab's child index in container.
	 */
	public class TabInfo {
		public String  text;
		public int position;
		
		public TabInfo(String text, int position) {
			this.text = text;
			this.position = position;
		}		
	}	

	LinearLayout 					container;

	private NanumBarunGothicTextView 		cur_item = null;
	
	// Filter 이벤트 리스너
	FilterItemClickListener 	filterItemClickListener = null; 
	
	public ListFilter(android.content.Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ListFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}		
	public ListFilter(Context context) {
		super(context);		
	}	
	
	public void setListener(FilterItemClickListener listener) {
		filterItemClickListener = listener;
	}	
	
	/**
	 * position is a child index in container, which counts separators too: with three tabs the
	 * children are tab, bar, tab, bar, tab, so the third tab is index 4. No listener call is made
	 * here.
	 */
	public void setCurrentItem(int position){
		if (cur_item != null) {
			_unselect(cur_item);					
		}
		cur_item = (NanumBarunGothicTextView) container.getChildAt(position);			
		_select(cur_item);					
	}
	
	public void addTab(Context context, String text, int position) {

		if (container.getChildCount() > 0) {
			NanumBarunGothicTextView bar = new NanumBarunGothicTextView(context);
			bar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			bar.setText("|");
			bar.setTextColor(Color.parseColor("#777777"));
			container.addView(bar);
		}
				
		LinearLayout.LayoutParams layoutDescription = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		
		NanumBarunGothicTextView tabItem = new NanumBarunGothicTextView(context);
		tabItem.setLayoutParams(layoutDescription);
		tabItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tabItem.setPadding(40, 10, 40, 10);
		tabItem.setText(text);							
		tabItem.setGravity(Gravity.CENTER_HORIZONTAL);
		tabItem.setLineSpacing(0.5f, 1.0f);
		tabItem.setBackgroundColor(Color.parseColor("#f1f1ef"));
		tabItem.setTextColor(Color.parseColor("#777777"));
				
		tabItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-tapping the already highlighted tab does nothing and sends no callback.
				if (cur_item != (NanumBarunGothicTextView) v) {					
					if (cur_item != null) {
						_unselect(cur_item);					
					}
					cur_item = (NanumBarunGothicTextView) v;
					_select(cur_item);
					TabInfo tabInfo = (TabInfo) v.getTag();
					if (filterItemClickListener != null) {
						filterItemClickListener.onItemClick(tabInfo.position);
					}
				}
			}
		});
		
		container.addView(tabItem);
		tabItem.setTag(new TabInfo(text, position));
	}
		
	void _unselect(NanumBarunGothicTextView textView) {
		textView.setTextColor(Color.parseColor("#777777"));
		// plain text drops the underline span
		textView.setText(textView.getText().toString());
	}

	/**
	 * The underline span covers the current text from 0 to its length, and _unselect later
	 * flattens that text back to a plain String.
	 */
	void _select(NanumBarunGothicTextView textView) {
		textView.setTextColor(Color.parseColor("#000000"));		
		
		SpannableString ss = new SpannableString(textView.getText());
		ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);				
		textView.setText(ss);			
	}
		
	/**
	 * Runs from onFinishInflate; until then container is null, so addTab and setCurrentItem must
	 * wait for inflation.
	 */
	private void init() {		
		// Tab Layout
		container = (LinearLayout) findViewById(R.id.container);
	}	

	@Override
	public void onFinishInflate() {		
		super.onFinishInflate();
		init();
	}	

}
