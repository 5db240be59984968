/*
 * Runs an identity and age check in a WebView and reports the outcome to the activity that started
 * it. onCreate builds the check URL from the app's web host, the user index and the required age,
 * then loads it with JavaScript enabled and AndroidComicGT exposed to the page as "ComicGT". The
 * page reports back through result, which acts only while the page recorded in pageUrl shares
 * scheme, host and port with that URL. result stores the birthday on the application object, and
 * _result turns that state plus episode_index into the activity result whenever the screen closes.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

public class CertificationActivity extends Activity {
	
	/**
	 * The check URL built in onCreate; isWebHostPage compares each bridge call's page against its
	 * scheme, host and port.
	 */
	String url = " ";	
	/**
	 * Defaults to 15 when the caller gives no extra; any other value selects the 19+ title.
	 */
	int access_age = 15;
	/**
	 * Returned in the OK result so the caller knows which episode needed the check; -1 when not
	 * given.
	 */
	int episode_index = -1;
	/**
	 * Written by onPageStarted on the UI thread and read by result on the bridge thread, hence
	 * volatile.
	 */
	private volatile String pageUrl;
	
	private Handler handler = new Handler();
	Context context = this;
	@Override
	public void finish() {
		// Sets the result before super.finish so every closing path, including the back arrow and
		// the dialogs, delivers it.
		_result();
		super.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		_result();
	}
	private boolean isWebHostPage(String pageUrl)
	{
		if( pageUrl == null || url == null ) return false;
		Uri page = Uri.parse(pageUrl);
		Uri host = Uri.parse(url);
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(host.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(host.getHost())
				&& page.getPort() == host.getPort();
	}
	/**
	 * RESULT_OK carrying episode_index needs both a login and a stored birthday, which result sets
	 * for every code but -1; otherwise RESULT_CANCELED.
	 */
	void _result()
	{
		if( ((D2App)getApplicationContext()).isLogined() && ((D2App)getApplicationContext()).getBirthday() != null)
		{
			Intent i = new Intent();
			i.putExtra("episode_index", episode_index);
			setResult(RESULT_OK, i);			
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// With no image cache in DownloadManager the screen closes at once without animation,
    	// still setting a result through finish.
    	if( DownloadManager.getImageCache() == null )
    	{
    		finish();
    		overridePendingTransition(0, 0);
    		return;
    	}
        setContentView(R.layout.activity_certification);
        Bundle b = getIntent().getExtras();
        if( b != null ) access_age = b.getInt("access_age", 15); 
        if( b != null ) episode_index = b.getInt("episode_index", -1);

		// Example: logged in with eventUserIdx "a b" and age 19 gives web_host +
		// "/mauth?userIdx=a+b&param=19"; logged out gives "/mauth?param=19".
		url = ((D2App)getApplicationContext()).web_host + "/mauth";
		try
		{
			String query = URLEncoder.encode(((D2App)getApplicationContext()).eventUserIdx, "utf-8");
			if( ((D2App)getApplicationContext()).isLogined() ) url += "?userIdx=" + query;
		}
		catch(Exception e)
		{
			// A failed encode is only logged, and the URL is built without userIdx.
			D2Util.debug("URLEncoder exception:" + e.toString());
		}
		// Start the query string here when no userIdx was appended
		url += (url.contains("?") ? "&" : "?") + "param=" + access_age;
		D2Util.debug("url:" + url);
        
		TextView textView = (TextView) findViewById(R.id.TopTitle);
		if( access_age == 15 ) textView.setText("[15세 이상 추천작] 본인인증 안내");
		else textView.setText("[만19세 이상 추천작] 본인인증 안내");
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        
        WebSettings set = webView.getSettings(); 
        set.setJavaScriptEnabled(true);      
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);

        webView.addJavascriptInterface(new AndroidComicGT(), "ComicGT");
        webView.setWebChromeClient(new HelloWebChromeClient());
        // Replaces the plain client set above: keeps every link in this WebView and records each
        // page start in pageUrl.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageUrl = url;
                D2Util.debug("your current url when webpage loading.." + url);
            }
     
            @Override
            public void onPageFinished(WebView view, String url) {
                D2Util.debug("your current url when webpage loading.. finish" + url);
                super.onPageFinished(view, url);
                
            }
     
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
     
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                D2Util.debug("when you click on any interlink on webview that time you got url :-" + url);
                view.loadUrl(url);
                return true;
            } 
        });
        webView.loadUrl(url);		                
                
    	ImageView back = (ImageView)this.findViewById(R.id.NaviBack);
    	back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           		CertificationActivity.this.finish();
            }
    	});    	
    }
    /**
     * Shows the page's alert and confirm as native dialogs; returning true tells the WebView the
     * script's dialog is handled here.
     */
    public class HelloWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Not cancelable, so the dialog closes only through a button that resolves the
            // JsResult, which the waiting script needs.
            new AlertDialog.Builder(view.getContext()) 
            .setTitle("알림")
            .setMessage(message) 
            .setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                })
            .setCancelable(false)
            .create() 
            .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Yes confirms and No cancels, so the page's confirm() returns true or false.
        new AlertDialog.Builder(view.getContext())
            .setTitle("알림")
            .setMessage(message) 
            .setPositiveButton("네",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {												
                        result.confirm();
                    }
                })
            .setNegativeButton("아니오",
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	result.cancel();
                        }
                    })            
            .setCancelable(false)
            .create() 
            .show();
            return true;
        }
    }    
    private class AndroidComicGT 
    {
        // WebView calls these on its own bridge thread, so the dialogs are built on the UI thread.
        @JavascriptInterface
        public void alert(String msg) {
            runOnUiThread(new Runnable() { public void run() {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("alert");
            alert.setMessage(msg);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		});
            alert.show();
            }});
        }
        @JavascriptInterface
        public void result(String birthday, int result_code) 
        {
        	D2Util.debug("birthday:" + birthday);
        	// Calls made while a page of another origin is showing are ignored before any state
        	// changes.
        	if( !isWebHostPage(pageUrl) ) return;
            runOnUiThread(new Runnable() { public void run() {
        	// Code -1 is a failure: the birthday argument carries the error text, and closing the
        	// dialog finishes without storing a birthday.
        	if( result_code == -1)
        	{
	            AlertDialog.Builder alert = new AlertDialog.Builder(context);
	            alert.setTitle("인증오류");
	            alert.setMessage(birthday);
	            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    				CertificationActivity.this.finish();
	    			}
	    		});
	            alert.show();		            	
        	}
        	else
        	{
        		((D2App)getApplicationContext()).setBirthday(birthday);
        		// Every other code has already stored the birthday, so _result can report OK; code
        		// 55 then shows a notice that the member is under 14 and needs guardian consent,
        		// and logs out before finishing.
        		if( result_code == 55)
        		{
    	            AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	            alert.setTitle("회원계정 정지 안내");
    	            String msg;
    	            msg = "회원님의 계정은 만 14세 미만 아동 회원으로 확인되어\n";
    	            msg += "법정대리인 동의절차를 진행하신 후 정상적인 서비스 이용이 가능합니다.\n";
    	            msg += "14일 이내 법정대리인 동의절차를 진행해주신 후 서비스 이용을 해주세요.\n\n";
    	            msg += "기타 문의하실 내역이 있으시면\n";
    	            msg += "코믹GT 고객센터(support@mail.example)로 문의해 주시기 바랍니다.\n";
    	            alert.setMessage(msg);
    	            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				dialog.dismiss();
    	    				((D2App)getApplicationContext()).logout();
    	    				CertificationActivity.this.finish();
    	    			}
    	    		});
    	            alert.show();		            	        			
        		}
        		else
        		{
        			// Any remaining code counts as success and closes the screen once the user
        			// acknowledges.
        			AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	            alert.setTitle("인증안내");
    	            alert.setMessage("본인인증이 정상적으로 완료되었습니다.");
    	            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				dialog.dismiss();
    	    				CertificationActivity.this.finish();
    	    			}
    	    		});
    	            alert.show();		
        		}    			
        	}
            }});
        }
    }     
}
