/*
 * A cover screen that shows the web host's "/AppCover" page in a WebView above a footer that has a
 * close button and a checkbox. Push values from the launching intent are stored in fields. When
 * the footer's close button is pressed, the footer slides down and MainActivity starts with those
 * push values, then this screen finishes. The checkbox saves a skip flag and a time seven days
 * ahead in shared preferences. Page JavaScript can show an alert or close the screen through the
 * "ComicGT" object.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Date;

//cover page
public class PopupActivity extends Activity {
	RelativeLayout rl_footer;
	/**
	 * Tracks the checkbox state; each toggle writes it to preferences as "skip_popup".
	 */
	boolean checked = false;
	/**
	 * Default to empty strings, so the isEmpty checks in slideToDown hold even when the intent
	 * carried no extras.
	 */
	String push_type="", push_param="", message="", webLink="", push_idx="";
	Context context;
	
	/**
	 * Back is ignored, so the screen is left through the close button or the page's close().
	 */
	@Override
	public void onBackPressed() {
		
	}
	/**
	 * Every finish, including the one from page JavaScript, plays the reverse slide transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);
		context = this;
		
		Bundle b = getIntent().getExtras();
        if (b!=null) {
        	// A missing key falls back to "" rather than null.
        	message = b.getString("push_message", "");
        	push_type = b.getString("push_type", "");
        	push_param = b.getString("push_param", "");
        	webLink = b.getString("push_web_link", "");
        	push_idx = b.getString("push_idx", "");
        	D2Util.debug("PopupActivity push_type:"+push_type+"/push_param:"+push_param+"/weblink:"+webLink);
        }
		
		rl_footer = (RelativeLayout)findViewById(R.id.rl_footer);
		View button_close = findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				slideToDown();
			}
		});		
		View check = findViewById(R.id.check);
		check.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				checked = !checked;
				ImageView imageView = (ImageView)findViewById(R.id.check_box);				
				if (checked) {
					imageView.setImageResource(R.drawable.checkboxon);
				} else {
					imageView.setImageResource(R.drawable.checkboxoff);
				}				
				// The stored time is the tap time plus seven days in epoch milliseconds; it is
				// rewritten on every toggle, including when the box is turned off.
				Calendar takeDate = Calendar.getInstance();
				takeDate.add(Calendar.DAY_OF_MONTH,  7);			
				Date d = new Date(takeDate.getTimeInMillis());
				long time = d.getTime();				

				SharedPreferences prefs = getSharedPreferences("Dobira",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("skip_popup", checked);
				editor.putLong("time", time);
				editor.commit();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);

		//new callbackevent
      	webView.addJavascriptInterface(new AndroidComicGT(), "ComicGT");
		
		webView.setWebViewClient(new WebViewClient());
		WebSettings set = webView.getSettings();
        set.setJavaScriptEnabled(true);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient());
		
      	// The cover page URL has no login query, unlike the point shop page.
      	String url = ((D2App)context.getApplicationContext()).web_host + "/AppCover";
      	D2Util.debug("url============>:" + url);
		webView.loadUrl(url);
	}
		
	private class AndroidComicGT {
		/**
		 * Builds the dialog directly, with no move to the UI thread.
		 */
		@JavascriptInterface
		public void alert(String msg) {		
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("알림");			
	        // Setting Dialog Message
			alert.setMessage(msg);
	        
	        alert.setPositiveButton("확인",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
	                    }
	                });
	        // Showing Alert Dialog
	        alert.show();
		}
		
		/**
		 * Finishes without starting MainActivity, unlike the close button's path through
		 * slideToDown.
		 */
		@JavascriptInterface
		public void close() {
			finish();
		}
	}
	
	/**
	 * Moves the footer down by 5.2 times its own height over 400 ms; fill-after keeps it there
	 * until the end callback hides it.
	 */
	public void slideToDown() {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f); 
		slide.setDuration(400); 
		slide.setFillAfter(true); 
		slide.setFillEnabled(true); 
		
		rl_footer.startAnimation(slide);
		// The listener is attached after the animation has started, which still works because its
		// callbacks fire on later frames.
		slide.setAnimationListener(new Animation.AnimationListener() { 
		    
		     @Override 
		     public void onAnimationStart(Animation animation) {   
		     } 
		     
		     @Override 
		     public void onAnimationRepeat(Animation animation) {
		    	 
		     } 
		     
		     @Override 
		     public void onAnimationEnd(Animation animation) {
		    	 // Clearing the animation drops the fill-after transform, so the footer is made
		    	 // invisible here to keep it out of view.
		    	 rl_footer.clearAnimation(); 
		         rl_footer.setVisibility(View.INVISIBLE);
		         
		         Intent main = new Intent(getApplicationContext(), MainActivity.class);
		         // Push extras are forwarded only when push_type or webLink is non-empty;
		         // push_param, message and push_idx go along with them but never cause forwarding
		         // on their own.
		         if (!push_type.isEmpty() || !webLink.isEmpty()) {
		        	 Bundle b = new Bundle();
		        	 b.putString("push_type", push_type);
		        	 b.putString("push_param", push_param);
		        	 b.putString("push_web_link",webLink);
		        	 b.putString("push_message", message);
		        	 b.putString("push_idx", push_idx);		        	 
		        	 main.putExtras(b);
		         }
		         startActivity(main);
		        overridePendingTransition(R.anim.fade, R.anim.hold);

		       finish();
		   } 
	});
}
}
