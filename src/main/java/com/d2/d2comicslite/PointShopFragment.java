/*
 * A fragment that hosts the point shop web page from the app's web host inside a WebView and
 * bridges that page to native screens. onCreateView builds the start URL, adding the user's
 * encoded event id and request type when logged in, then configures the WebView. Links on the web
 * host stay in the WebView, and any other link opens in an external app. Page JavaScript calls the
 * "ComicGT" object to copy text, show dialogs, log in, sign up, open the shop or a comic's detail,
 * and refresh the session. HelloWebChromeClient replaces JavaScript alert and confirm with native
 * dialogs.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.net.URLEncoder;

public class PointShopFragment extends Fragment {
	WebView webView;
	/**
	 * Stored by newInstance directly on the field rather than in the fragment's argument bundle.
	 */
	int back_fragment;
	/**
	 * Created in onCreateView on the main thread; login's dialog later posts the page reload
	 * through it.
	 */
	Handler handler;
	/**
	 * Request code passed to startActivityForResult when page JavaScript asks for a login.
	 */
	public static final int eventRequestCode = 89;
	
	/**
	 * Joins web_host, a slash and the given path, then appends param1 (URL-encoded eventUserIdx)
	 * and requestType only when the user is logged in; for "PointShop/MIndex" that gives web_host
	 * + "/PointShop/MIndex?param1=…&requestType=…". If encoding throws, the error is logged and
	 * the URL is returned without a query.
	 */
	String makeUrl(String url) {
		String _url = ((D2App)getActivity().getApplicationContext()).web_host + "/" +url;
		try {
            String encoded = URLEncoder.encode(((D2App)getActivity().getApplicationContext()).eventUserIdx, "utf-8");
            if (((D2App)getActivity().getApplicationContext()).isLogined()) {
            	_url += "?param1="+encoded+"&requestType="+((D2App)getActivity().getApplicationContext()).requestType;
            }
        } catch (Exception e) {
        	D2Util.debug("URLEncoder exception:"+e.toString());
        }						
		D2Util.debug("make url:" + _url);
		
		return _url;
	}
	public void loadUrl(String url) {		
		webView.loadUrl(makeUrl(url));
	}
	
	/**
	 * Treats a URL as internal only when both its host and its scheme match web_host, ignoring
	 * case; port and path are not compared, and a URL with no host or no scheme is always
	 * external.
	 */
	private boolean isWebHostUrl(String url) {
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(((D2App)getActivity().getApplicationContext()).web_host);
		return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
				&& target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme());
	}
	
	/**
	 * Factory used in place of the constructor so the caller can set back_fragment.
	 */
	public static PointShopFragment newInstance(int back_fragment) {
		PointShopFragment f = new PointShopFragment();
		f.back_fragment = back_fragment;
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_point_shop,
				container, false);
		
		// Created here, on the UI thread, so that posted runnables run on that thread.
		handler = new Handler();
		
		//back
		ImageView btn_back = (ImageView) rootView.findViewById(R.id.btn_back);
		// The back button forwards to the host activity's onBackPressed, so this fragment must be
		// hosted by MainActivity.
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).onBackPressed();
			}
		});		
		
		ImageView btn_search = (ImageView) rootView.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//comics search
				Intent search = new Intent(getActivity().getApplicationContext(), SearchActivity.class);
				startActivity(search);
				getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
		});
				
		// The start page is the point shop index; the same login query that makeUrl adds is
		// appended below.
		String url = ((D2App)getActivity().getApplicationContext()).web_host + "/PointShop/MIndex";
		if (!url.contains("http://")) {
			url = ((D2App)getActivity().getApplicationContext()).web_host + "/" +url;
		}
		
		try {
            String encoded = URLEncoder.encode(((D2App)getActivity().getApplicationContext()).eventUserIdx, "utf-8");
            if (((D2App)getActivity().getApplicationContext()).isLogined()) {
            	url += "?param1="+encoded+"&requestType="+((D2App)getActivity().getApplicationContext()).requestType;
            }
        } catch (Exception e) {
        	D2Util.debug("URLEncoder exception:"+e.toString());
        }		
		D2Util.debug("point shop url:" + url);
		
		webView = (WebView) rootView.findViewById(R.id.webView);
		//settings
		webView.setWebViewClient(new WebViewClient());
		WebSettings set = webView.getSettings();
        set.setJavaScriptEnabled(true);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);
        set.setBuiltInZoomControls(true);
        
        //new callbackevent
      	webView.addJavascriptInterface(new AndroidComicGT(), "ComicGT");      	
      	
      	// The chrome client turns the page's JavaScript alert and confirm calls into native
      	// dialogs.
      	webView.setWebChromeClient(new HelloWebChromeClient());
      	// This client replaces the plain WebViewClient set above and decides how SSL errors and
      	// link clicks are handled.
      	webView.setWebViewClient(new WebViewClient() {
      		   // Cancelling the handler stops the load, so a page with a certificate error is
      		   // never shown.
      		   @Override
      		   public void onReceivedSslError(WebView view,
      			         final SslErrorHandler handler, SslError error) {
      			        // pages with certificate errors are not loaded
      			        handler.cancel();
      			    }
      		   @Override
      		   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      		     super.onPageStarted(view, url, favicon);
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

      		   // Both branches handle the click themselves, which is why this always returns true
      		   // and the WebView never loads the link on its own.
      		   @Override
      		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      		     D2Util.debug("when you click on any interlink on webview that time you got url :-" + url);
      		     // Web host links load in this WebView and keep the session query already in the
      		     // URL.
      		     if (isWebHostUrl(url)) {
      		       view.loadUrl(url);
      		     } else {
      		       // Any other link goes to whatever app handles ACTION_VIEW for it; if none
      		       // exists the exception is logged and the current page stays.
      		       Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      		       try {
      		         startActivity(external);
      		       } catch (ActivityNotFoundException e) {
      		         D2Util.debug("no activity for url:" + url);
      		       }
      		     }
      		     return true;
      		   }
      		  });
      	
        webView.loadUrl(url);
      	
		return rootView;
	}
	
	/**
	 * Methods here are called from page JavaScript and run off the main thread, so those that
	 * show dialogs or start requests move to the UI thread.
	 */
	private class AndroidComicGT {
		/**
		 * Copies through the legacy text-only ClipboardManager below API 11 and through ClipData
		 * from API 11 on, then shows a confirmation dialog.
		 */
		@JavascriptInterface
		public void copyClipboard(String msg) {
			if(Build.VERSION.SDK_INT < 11)
			{
				ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService("clipboard");
				clipboard.setText(msg);
			}
			else
			{
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService("clipboard");
				ClipData clip = ClipData.newPlainText("Copied Text", msg);
				clipboard.setPrimaryClip(clip);
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("알림");			
	        // Setting Dialog Message
			alert.setMessage("클립보드에 복사되었습니다.");	        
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
		 * Shows a dialog with the page's own title and message, built on the UI thread.
		 */
		@JavascriptInterface
		public void alert(String title, String msg) {		
			getActivity().runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(title);			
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
			}});
		}
		/**
		 * If the user is already logged in, a dialog appears whose OK button reloads return_url
		 * through makeUrl, so the session query is added. Otherwise LoginActivity starts for a
		 * result, carrying return_url under "event_return_url".
		 */
		@JavascriptInterface
		public void login(final String return_url) {
			getActivity().runOnUiThread(new Runnable() { public void run() {
			if (((D2App)getActivity().getApplicationContext()).isLogined()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("알림");			
		        // Setting Dialog Message
				alert.setMessage("이미 로그인 되어 있음.");
		        
		        alert.setPositiveButton("확인",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	dialog.dismiss();
		                    	//load event url
		                    	handler.post(new Runnable() {
		      		              // Posted through the fragment's handler so the reload runs after
		      		              // the dialog has been dismissed.
		      		              public void run() {
		      		            	webView.loadUrl(makeUrl(return_url));
		      		              }
		      		            });
		                    }
		                });
		        // Showing Alert Dialog
		        alert.show();
			} else {	
				D2Util.debug("return_url:"+return_url);
				Intent in = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
				Bundle bun_login = new Bundle();
				bun_login.putString("event_return_url",return_url);
				in.putExtras(bun_login);
				startActivityForResult(in, eventRequestCode);
				getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
			}});
		}

		/**
		 * Opens the sign-up screen without checking login state.
		 */
		@JavascriptInterface
		public void join() {
			Intent in = new Intent(getActivity().getApplicationContext(), SignInActivity.class);
			startActivity(in);
			getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}

		/**
		 * A logged-in user goes straight to ShopActivity; otherwise LoginActivity opens with
		 * "redirect" set to "ShopActivity".
		 */
		@JavascriptInterface
		public void gotoShop() {
			if (((D2App)getActivity().getApplicationContext()).isLogined()) {
				Intent in = new Intent(getActivity().getApplicationContext(), ShopActivity.class);
				startActivity(in);
				getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			} else {
				Intent in = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
				Bundle bun_login = new Bundle();
				bun_login.putString("redirect", "ShopActivity");
				in.putExtras(bun_login);
				startActivity(in);
				getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
		}

		/**
		 * Passes the page's content id to DetailActivity under the key "contentId".
		 */
		@JavascriptInterface
		public void detail(int content_id) {
			Intent in = new Intent(getActivity().getApplicationContext(), DetailActivity.class);
			Bundle bun_detail = new Bundle();             
			bun_detail.putInt("contentId", content_id);
			in.putExtras(bun_detail);
			startActivity(in);
			getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}

		/**
		 * Asks MainActivity to check the session, but only when the user is logged in; it runs on
		 * the UI thread and requires MainActivity as host.
		 */
		@JavascriptInterface
		public void updateUnserInfo() {
			getActivity().runOnUiThread(new Runnable() { public void run() {
			if (((D2App)getActivity().getApplicationContext()).isLogined()) {
				((MainActivity)getActivity()).doCheckSession();
			}
			}});
		}
	}
	
	 /**
	  * Create and close window calls go to the default behaviour; only the JavaScript alert and
	  * confirm are customised.
	  */
	 public class HelloWebChromeClient extends WebChromeClient
	    {
	        @Override
	        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	        {
	            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	        }

	        @Override
	        public void onCloseWindow(WebView window)
	        {
	            super.onCloseWindow(window);
	        }

	        /**
	         * Returning true tells the WebView the alert is handled here. The dialog cannot be
	         * cancelled, so the only way out is OK, which confirms the JsResult and resumes the
	         * page's script.
	         */
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        {
	        	new AlertDialog.Builder(view.getContext())
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
	        	return true;
	        }

	        /**
	         * "네" confirms and "아니오" cancels the JsResult, so the page's confirm() returns true or
	         * false. Since the dialog cannot be dismissed any other way, the result is always
	         * settled.
	         */
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	        {
	        	new AlertDialog.Builder(view.getContext())
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton("네",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton("아니오",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).setCancelable(false).create().show();
	        	return true;
	        }
	    }
}
