/*
 * Shows a list of FAQ entries fetched from the server and lets the user open one answer at a time
 * under its title. doLoadContent starts a GET request on a D2Thread; onSuccess parses the JSON
 * body into itemList, then onComplete hides the progress bar and calls doSetup to build the rows.
 * Each row's click handler removes any open answer view, then inserts the tapped row's answer
 * right below it. The handler tracks that answer's position in the container through
 * current_index.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends Activity{
	
	/**
	 * Kept so that finish and onDestroy can stop a request that is still running. Each new load
	 * replaces it.
	 */
	private D2Thread apiThread = null;
	private List<FaqItem> itemList = new ArrayList<FaqItem>();
	Context context;
	
	LinearLayout container;
	ScrollView scrollView;
	Rect scrollBound = new Rect();
	/**
	 * Child index within the container of the inserted answer view, or -1 when no answer is open.
	 * The title row it belongs to always sits at current_index-1.
	 */
	int current_index;
	ProgressBar progressBar;
	
	
	
	Handler handler;
	
	@Override
	public void finish() {
		if (apiThread != null) {
			apiThread.doStop();
		}
		super.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}


	@Override
	protected void onDestroy() {
		if( apiThread != null ) apiThread.doStop();
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the image cache the screen closes at once, before the layout is inflated, and
		// with no transition animation.
		if( DownloadManager.getImageCache() == null ) {
			this.finish();
			overridePendingTransition(0, 0);
			return;
		}		
		
		setContentView(R.layout.activity_faq);
		
		this.context = this;
		
		handler = new Handler();
		
		
		progressBar = (ProgressBar) findViewById(R.id.loading);
		
		ImageView back_btn = (ImageView)findViewById(R.id.NaviBack);
		back_btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v0) {
				finish();
			}
		});
		
		current_index = -1;
		container = (LinearLayout) findViewById(R.id.container);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		doLoadContent();
	}
	
	
	/**
	 * Container children alternate between rows and 1dp separators. For example, 3 items give
	 * row0, sep, row1, sep, row2 at child indices 0 to 4. A row's RowInfo tag holds its itemList
	 * index, not its child index.
	 */
	void doSetup() {
		LayoutInflater _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for( int i=0; i<itemList.size(); i++ ) {
			
			if( i != 0 ) {
				LinearLayout separator = new LinearLayout(this);
				separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)D2Util.dipToPixels(this, 1)));
				separator.setBackgroundColor(Color.parseColor("#cdcdcd"));
				container.addView(separator);
			}
			
			View rowView = _inflater.inflate(R.layout.faq_item, container, false);
			TextView title_view = (TextView)rowView.findViewById(R.id.Title);
			title_view.setText( itemList.get(i).faqTitle );
			
			FAQActivity.RowInfo row_info = new FAQActivity.RowInfo();
			row_info.index = i;
			rowView.setTag(row_info);
			
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Collapse the currently opened answer, if any
					View tag_view = null;
					// Removing the answer first shifts every later child back by one, so the
					// insert position is read only afterwards.
					if( current_index != -1 ) {
						tag_view = container.getChildAt(current_index-1);
						ImageView image_view = (ImageView)tag_view.findViewById(R.id.arrow);
						image_view.setImageResource(R.drawable.btn_open);
						container.removeViewAt(current_index);
						current_index = -1;
						scrollView.computeScroll();
					}
					// Tapping the title of the open answer only collapses it.
					if( view == tag_view ) return;
					FAQActivity.RowInfo row_info = (FAQActivity.RowInfo)view.getTag();
					
					ImageView image_view = (ImageView)view.findViewById(R.id.arrow);
					image_view.setImageResource(R.drawable.btn_closeg);
					
					LayoutInflater _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View rowView = _inflater.inflate(R.layout.faq_contents, container, false);
					
					TextView contents_view = (TextView)rowView.findViewById(R.id.faq_contents);
					String contents = itemList.get(row_info.index).contents;
					// A missing Content value is shown as empty text instead of being passed to
					// Html.fromHtml as null.
					Spanned spanned = Html.fromHtml( contents != null ? contents : "" );
					contents_view.setText( spanned );
					
					// Read after the collapse above, so the index reflects the container with the
					// old answer already removed.
					int index = container.indexOfChild(view);
					
					container.addView(rowView, index + 1);
					final View vv = rowView;
					current_index = container.indexOfChild( rowView );
					
					// The 100 ms delay lets the new answer be laid out before its bounds are
					// measured. The check uses the child after the answer, or the answer itself
					// when it is last. If that view is not fully visible, the answer's bottom is
					// aligned with the bottom of the scroll view. For example, a bottom of 1500 in
					// an 800-tall view scrolls to 700, and negative targets are clamped to 0.
					handler.postDelayed( new Runnable() {
			            public void run() {
			            	scrollView.getHitRect(scrollBound);
			            	// Shrinks the bounds by one pixel before they are passed to
			            	// getLocalVisibleRect.
			            	scrollBound.bottom -= 1;
			            	
			            	View deltaChild = container.getChildAt(current_index + 1);
			            	if( deltaChild == null ) deltaChild = vv;
			            	
			            	if (!deltaChild.getLocalVisibleRect(scrollBound)) { // Not 100% visible
			            		int scrollX = vv.getLeft();
	                            int scrollY = vv.getBottom() - scrollView.getHeight();
	                            if (scrollY < 0) scrollY = 0;
	                            scrollView.smoothScrollTo(scrollX, scrollY);
			            	}
				        }
					}, 100);
				}
			});
			
			container.addView(rowView);
		}
	}
	
	/**
	 * Asks /api/Notice for notices with noticeType 1 and viewType 1, plus the app-wide
	 * requestType. The progress bar is shown after the thread starts and hidden in onComplete.
	 */
	void doLoadContent() {
		D2Thread thread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/Notice", false);
		apiThread = thread;
		thread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		thread.addParameter("noticeType", "1");
		thread.addParameter("viewType", "1");
		
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onComplete(boolean ret, String err) {
				
				FAQActivity.this.progressAPI = false;
				
				FAQActivity.this.progressBar.setVisibility(View.INVISIBLE);
				// Rows are built from itemList only when ret is false. Otherwise err is shown in
				// an alert and the list stays empty.
				if( ret == false ) {
					doSetup();
				}
				else {
					((D2App)getApplicationContext()).showAlert(context, "Exception", err);
				}
			}
			
			@Override
			public void onSuccess(int code, String server_msg, String body,
					HttpResponse response) {
				if( body != null ) {
					try {
						JSONArray json = new JSONArray(body);
						if( json != null ) {
							// Each array element becomes one FaqItem. A null or absent Title or
							// Content leaves that field null.
							for( int i=0; i<json.length(); i++ ) {
								JSONObject obj = json.getJSONObject(i);
								FaqItem faq = new FaqItem();
								if( obj.isNull("Title" ) == false ) {
									faq.faqTitle = obj.optString("Title");
								}
								
								if( obj.isNull("Content") == false ) {
									faq.contents = obj.optString("Content");
								}
								
								itemList.add(faq);
							}
						}
					} catch (JSONException e) {
						((D2App)getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}
			
			@Override
			public void onFail(int code, String server_msg, String body) {
				// Failures with code 37 show nothing. Any other code shows the server message,
				// with the body appended when present.
				if (code != 37) {
					if (body != null) server_msg += "\n" + body;
					((D2App)getApplicationContext()).showAlert(context, "에러", server_msg);
				}
			}
			
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요." );
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The retry runs the whole load again, which creates a new thread and
							// replaces apiThread.
							doLoadContent();
						}
					});
				alert.show();
			}
		});
		progressAPI = true;
		thread.start();
		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Attached as each row's tag so the click handler can find that row's entry in itemList.
	 */
	class RowInfo {
		public int index;
	}
	
	
	
	class FaqItem {
		public String faqTitle = null;
		public String contents = null;
	}
	
	private boolean progressAPI;
}
