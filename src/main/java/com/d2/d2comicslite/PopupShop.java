/*
 * A layout-inflated popup with a title, an OK button and a close button, which reports each button
 * press to a PopupShopListener. setup must run after inflation because it looks up those child
 * views, and onFinishInflate sets the view reference passed to the listener.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PopupShop extends RelativeLayout {
	/**
	 * Set only in onFinishInflate; until then listener callbacks receive null.
	 */
	View me;
	public interface PopupShopListener {
		void onOk(View v);
		void onClose(View v);
	}
	
	PopupShopListener listener = null;
	public PopupShop(Context context) {
		super(context);
	}
 
	public PopupShop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PopupShop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * A null listener is allowed; presses are then ignored. Calling setup again replaces both the
	 * listener and the click handlers.
	 */
	public void setup(String title, PopupShopListener listener) {
		this.listener = listener;		
		//title
		TextView coin_title = (TextView)findViewById(R.id.coin_title);
		coin_title.setText(title);
		View button = findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PopupShop.this.listener!=null) {
					PopupShop.this.listener.onOk(me);
				}			
			}
		});		
		button = findViewById(R.id.close_popup);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PopupShop.this.listener!=null) {
					PopupShop.this.listener.onClose(me);
				}			
			}
		});
	}
	
	/**
	 * Runs from onFinishInflate, so a PopupShop constructed in code without inflation never sets
	 * me.
	 */
	void init()	{
		me = this;
		
	}
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		init(); 
	}	
}
