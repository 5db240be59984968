/*
 * A search bar built from inflated children: setup wires close, reset and search buttons to the
 * edit text. Searching with empty text shows a toast and stops; otherwise onComplete gets the edit
 * text, this view and the text, while close reports onCancel. The view reference passed along is
 * set in onFinishInflate.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class NovelTextSearch extends RelativeLayout {
	
	/**
	 * Looks up its buttons by id, so it must run after the layout is inflated; a null listener
	 * leaves close and search silent.
	 */
	public void setup(NovelTextSearchListener _listener) {
		
		listener = _listener;
		
		ImageView BtnClose = (ImageView)findViewById(R.id.close_search_popup);
		BtnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				EditText editText = (EditText)findViewById(R.id.search);
				
				if (listener != null) {
					listener.onCancel(editText, me);
				}
			}
		});

		ImageView BtnReset = (ImageView)findViewById(R.id.BtnReset);
		BtnReset.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText editText = (EditText)findViewById(R.id.search);
				editText.setText("");
			}
		});
		
		ImageView BtnSearch = (ImageView)findViewById(R.id.BtnSearch);
		BtnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});
		
	}	
	
	void doSearch() {
		EditText editText = (EditText)findViewById(R.id.search);
		String text = editText.getText().toString();
		// Empty input only shows a short toast near the top, 100 px down, and never reaches the
		// listener.
		if (text.length() == 0) {
			Toast toast = Toast.makeText(getContext().getApplicationContext(), "텍스트를 입력하세요.", Toast.LENGTH_SHORT);

			toast.setGravity(Gravity.TOP, 0, 100);
			toast.show();
			return;
		}
		
		if (listener != null) {
			listener.onComplete(editText, me, text); 
		}
	}
	
	NovelTextSearchListener listener;		
	/**
	 * Assigned in onFinishInflate; listener calls made before inflation finishes would receive
	 * null.
	 */
	View me;
	void init() {
		me = this;
	}
	
    @Override
  	public void onFinishInflate() {
  		super.onFinishInflate();
  		init();
		}    
	
	public interface NovelTextSearchListener
	{
		public void onComplete(EditText editText, View view, String text);
		public void onCancel(EditText editText, View view);
	}		

	public NovelTextSearch(Context context) {
		super(context);
	}

	public NovelTextSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NovelTextSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
}
