/*
 * Shows one notice's detail in a WebView. onCreate reads the notice index and title from the
 * intent extras. It configures the WebView with JavaScript, a native dialog client for alert and
 * confirm, and a bridge object exposed to page script as ComicGT, then calls doLoadContent when an
 * index was given. The request's listener takes the title, date and body from the JSON reply and
 * hands them to doSetup, which builds an HTML page and loads it. Through the bridge the page can
 * open event, sign-in, shop, login or content detail screens.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeViewActivity extends Activity {
    Context context;
    Handler handler;
    WebView webView;
    String innerHTML;
    /**
     * Starts as the title from the intent extras and is replaced by the server's Title when the
     * reply has one; doSetup reads this field, as it also reads regDate.
     */
    String title="";
    TextView titleView;
    String regDate = "";
    
    @Override
    public void finish () {
    	// The WebView is destroyed after super.finish and the field is cleared, so a reply
    	// arriving later finds webView null and doSetup skips loading.
    	super.finish();
    
    	if ( webView != null ) {
    		webView.destroy();
    		webView = null;
    	}
    
    	overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an image cache the screen closes immediately with no animation; webView is still
        // null at that point, so finish skips destroying it.
        if (DownloadManager.getImageCache() == null) {
        	finish();
          overridePendingTransition(0, 0);
          return;
        }        
        
       	setContentView(R.layout.activity_notice_view);
       
       	context = this;
       	handler = new Handler();
       	
       	// -1 means no notice was named; in that case nothing is requested and the page stays
       	// empty.
       	int index = -1;
       	
       	Bundle b = getIntent().getExtras();
       	if ( b != null ) {
       		b.getString("contents", "");
       		title = b.getString("title", "");
       		index = b.getInt("index", -1);
       	}

       	D2Util.debug("notice viewer index:" + index);
       	
       	ImageView imageView = (ImageView)findViewById(R.id.NaviBack);
       	imageView.setOnClickListener( new View.OnClickListener() {
   			public void onClick(View v) {
   				finish();
   			}
   		});       	
       	
   		webView = (WebView)findViewById(R.id.webView);
   		webView.setWebViewClient(new WebViewClient());
   		WebSettings set = webView.getSettings();
   		set.setJavaScriptEnabled(true);
   		set.setLoadWithOverviewMode(true);
   		// Every @JavascriptInterface method of NoticeComicGT becomes callable from page script
   		// through the ComicGT object.
   		webView.addJavascriptInterface(new NoticeComicGT(), "ComicGT");
   		webView.setWebChromeClient(new NoticeWebChromeClient());
       	
       	if ( index != -1) doLoadContent(index);
    }

    /**
     * The title is HTML-escaped so it shows as literal text, while regDate and the server's
     * contents are inserted unchanged, so contents is rendered as markup. The page is loaded with
     * an empty base URL and an explicit UTF-8 encoding.
     */
    void doSetup(String contents) {
        // Load web data
    	innerHTML = "<HTML>";
    	innerHTML += "<head>";
    	innerHTML += "<link href=\"http://image.cdn.example/patch/m_notice_view.css\" rel=\"stylesheet\">";
    	innerHTML += "</head><BODY><div>";
    	innerHTML += "<h3>";
		innerHTML += TextUtils.htmlEncode(String.valueOf(title));
		innerHTML += "</h3>";
    	innerHTML += "<h4>"+regDate+"</h4>";
    	innerHTML += contents;
    	innerHTML += "</div></BODY></HTML>";
    	// html로 만들어진 데이터를 화면에 표시한다.
    	if ( webView != null ) webView.loadDataWithBaseURL("",innerHTML,"text/html", "UTF-8", "");
    }
    
    void doLoadContent(final int index) {
    	boolean use_cipher = true;
    	// A GET to the detail endpoint with the notice's PK and the app's requestType; the thread
    	// is held only in this local variable.
    	D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/Notice/Detail", true);
    	apiThread.addParameter("PK", ""+index);
    	apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.setListener( new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
			
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doLoadContent(index);
					}
				});
			
				alert.show();
            }
			
			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
            	if ( body == null ) return;

            	try {
					JSONObject jsonObject = new JSONObject(body);
					
					// When the Content key is absent, the placeholder text given here is shown
					// instead.
					String contents = jsonObject.optString("Content", "공지 내용입니다.....");

					// Title and regDate are set before doSetup is called because doSetup reads
					// both fields rather than taking them as arguments.
					if (!jsonObject.isNull("Title")){
						title = jsonObject.optString("Title");
					}
					
					if (!jsonObject.isNull("regDate")){
						try {
							String d = jsonObject.optString("regDate");
							// Same normalisation as on the list screen: only the leading
							// yyyy-MM-dd part survives, and a parse failure leaves regDate
							// unchanged.
							SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
							Date tempDate = sdFormat.parse(d);
							regDate = sdFormat.format(tempDate);
						} catch (ParseException ex) {
							ex.printStackTrace();
						}
					}
					
		        	doSetup(contents);
				} catch (JSONException e) {
					((D2App)getApplicationContext()).showAlert(context, "json Exception", e.toString());
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
           // Code 37 is dropped silently; other failures show the message and, when present, the
           // body.
           if ( returnCode == 37 ) {
           	return;
           }
           
           String s;
           if ( body != null ) {
        	   s = message + "\n" + body;
           }
           else {
        	   s = message;
           }

           ((D2App)getApplicationContext()).showAlert(context, "에러", s);
			}

			@Override
			public void onComplete(boolean exception, String message) {
				// This screen has no loading indicator to hide, so the only action here is an
				// alert when an exception occurred.
				if ( exception ) {
					((D2App)getApplicationContext()).showAlert(context, "Exception", message);
				}
			}
        });
        apiThread.start();
    }    
    
    /**
     * Replaces the WebView's own JavaScript alert and confirm dialogs with native AlertDialogs.
     * Both return true to mark the call as handled, and neither dialog can be cancelled, so the
     * page's script waits until a button settles the JsResult.
     */
    class NoticeWebChromeClient extends WebChromeClient{
    	/**
    	 *   자바 스크립트 alert 함수를 잡아서 한다. 난 그냥 간단하게 표시만...
    	 */
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message,
    			final android.webkit.JsResult result){
    			// OK confirms the result; with cancelling disabled, this button is the only way to
    			// close the dialog.
    			new AlertDialog.Builder(view.getContext())
    			.setTitle("알림")
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok,
    				new AlertDialog.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface arg0, int arg1){
    						result.confirm();
    					}															}
    				)
    			.setCancelable(false)
    			.create()
    			.show();

    			return true;
    	};

    	@Override
    	public boolean onJsConfirm(WebView view, String url, String message,
    			final android.webkit.JsResult result){
    			// Yes confirms and No cancels, which the page sees as confirm() returning true or
    			// false.
    			new AlertDialog.Builder(view.getContext())
    			.setTitle("알림")
    			.setMessage(message)
    			.setPositiveButton("네", new DialogInterface.OnClickListener(){
    				@Override
    				public void onClick(DialogInterface dialog, int which){
    						result.confirm();
    				}
    			})
    			.setNegativeButton("아니오", new DialogInterface.OnClickListener(){
    				@Override
    					public void onClick(DialogInterface dialog, int which){
    						result.cancel();
    					}
    			})
    			.setCancelable(false)
    			.create()
    			.show();
    				return true;
    	};
    }

    /**
     * Methods here run when page script calls them, on the WebView's JavaScript bridge thread
     * rather than the UI thread. Each call starts another activity with the same slide transition.
     */
    private class NoticeComicGT {
        @JavascriptInterface
        public void openEventViewer(String title, String url) {
        	Intent intent = new Intent( getApplicationContext(), EventViewActivity.class);
    		Bundle b = new Bundle();
    			b.putString("event", title);
    			b.putString("url", url);
    			intent.putExtras(b);
    		startActivity(intent);
    		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }
        
    	@JavascriptInterface
        public void join() {
        	Intent intent = new Intent( getApplicationContext(), SignInActivity.class);
    		startActivity(intent);
      		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    	}

    	@JavascriptInterface
    	public void gotoShop() {
    		// Logged-in users go straight to the shop; others are sent to login with redirect set
    		// to ShopActivity.
    		if ( ((D2App)context.getApplicationContext()).isLogined() ) {
   	    		Intent intent = new Intent( getApplicationContext(), ShopActivity.class);
   	    		startActivity(intent);
         		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    		}
    		else {
            	Intent intent = new Intent( getApplicationContext(), LoginActivity.class);
            	Bundle b = new Bundle();
            		b.putString("redirect", "ShopActivity");
            		intent.putExtras(b);
            	startActivity(intent);
         		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    		}
    	}

    	@JavascriptInterface
        public void detail(int content_id) {
        	Intent intent = new Intent( getApplicationContext(), DetailActivity.class);
    		Bundle b = new Bundle();
    			b.putInt("contentId", content_id);
    		intent.putExtras(b);
    		startActivity(intent);
    		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }
    }
}
