/*
 * Shows an event page in a WebView and ties it to the app's login state. onCreate appends the
 * user's encoded index and request type to the starting URL when it points at the app's web host,
 * loads it, and installs a client that routes store links, intent links and other non-web schemes
 * to other apps. Page scripts call back into the activity through an object registered as
 * "ComicGT", which can open the login, sign-up, shop and detail screens or refresh the coin
 * balance through doCheckSession. The last finished URL is kept in cur_url, and onResume reloads
 * it with login parameters once the user is logged in. A login started with a return URL comes
 * back through onActivityResult, which loads that URL as built by makeUrl; the Back key walks the
 * WebView history before leaving.
 */
package com.d2.d2comicslite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one WebView for the life of the activity; the other methods rely on onCreate having
 * assigned it, which onCreate skips when the image cache is null and the activity finishes at
 * once.
 */
public class EventViewActivity extends Activity {
    WebView webView;
    /**
     * Points at the activity itself, so dialogs built from it attach to this window, and the inner
     * classes use it to reach D2App through getApplicationContext.
     */
    Context context = this;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread; the login dialog uses it to load the return URL.
     */
    private Handler handler = new Handler();

    /**
     * Passed to startActivityForResult when a page asks for login; onActivityResult matches on it
     * to pick up the return URL that LoginActivity sends back.
     */
    final int eventRequestCode = 88;

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the toolbar arrow and the Back key once history is
        // empty, so each exit slides out to the right unless a later overridePendingTransition
        // call replaces it.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    /**
     * Last URL whose load finished, set in onPageFinished; it stays null until the first page
     * ends, and onActivityResult resets it so onResume does not reload over the return URL.
     */
    String cur_url = null;

    @Override
    protected void onResume() {
        super.onResume();

        if (cur_url != null && !cur_url.contains("param1=")) {
            try {
                // UTF-8 encoding keeps characters that are not URL-safe intact; if anything in the
                // block throws, the exception is only logged and the page stays as it is.
                String query = URLEncoder.encode(((D2App) getApplicationContext()).eventUserIdx, "utf-8");
                // While logged out nothing is reloaded, so the page keeps showing whatever it last
                // loaded.
                if ( ((D2App)getApplicationContext()).isLogined() ) {
                    String url = cur_url;
                    // Chooses "&" or "?" depending on whether the current URL already has a query
                    // string.
                    if ( cur_url.contains("?") ) {
                        url += "&param1=" + query + "&requestType=" + ((D2App)getApplicationContext()).requestType ;
                    } else {
                        url += "?param1=" + query + "&requestType=" + ((D2App)getApplicationContext()).requestType ;
                    }

                    webView.loadUrl(url);
                    D2Util.debug("Event - onResume : " + url);
                }

            } catch (Exception e) {
                D2Util.debug("URLEncoder exception:" + e.toString());
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the login screen started by the page's login call are handled here.
        if (requestCode == eventRequestCode) {
            D2Util.debug("Event - onActivityResult - eventRequestCode");
            if (resultCode == RESULT_OK) {
                // onActivityResult runs before onResume, so clearing cur_url keeps the following
                // onResume from reloading the old page on top of the return URL loaded below.
                cur_url = null;
                // The empty default means a result without the extra leaves the page untouched.
                String url = data.getExtras().getString("event_return_url", "");
                if (!url.isEmpty()) {
                    webView.loadUrl(makeUrl(url));
                }

            }
        }
    }

    String makeUrl(String url) {

        String _url = ((D2App) context.getApplicationContext()).web_host + "/" + url;

        try {
            String query = URLEncoder.encode(((D2App) getApplicationContext()).eventUserIdx, "utf-8");
            if (((D2App) getApplicationContext()).isLogined()) {
                    // The parameters always start with "?", so they assume the given path has no
                    // query string of its own.
                    _url += "?param1=" + query + "&requestType=" + ((D2App) getApplicationContext()).requestType;
            }

        } catch (Exception e) {
            // On an encoding failure the host-plus-path URL is returned without any parameters.
            D2Util.debug("URLEncoder exception:" + e.toString());
        }

        D2Util.debug("make url:" + _url);
        return _url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		// Without the image cache the activity closes before any layout is set; calling
		// overridePendingTransition(0, 0) after finish replaces the slide animation that finish
		// just set, so the screen closes without animation.
		if (DownloadManager.getImageCache() == null) {
			finish();
			overridePendingTransition(0, 0);
            return;
		}

        setContentView(R.layout.activity_event_view);

        String url = "";
        String title = "";
        // The URL and title come from the "url" and "event" extras; with no extras the URL stays
        // empty.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString("url");
            title = b.getString("event");
        }

        // The first four characters decide whether this is an http or https URL, so the URL must
        // hold at least four characters here or substring throws.
        String check_url = url.substring(0, 4);
        D2Util.debug(check_url);
        // Both branches need an http(s) URL on web_host and a logged-in user. When the user index
        // is the text "undefined" only requestType is appended; otherwise param1 with the encoded
        // index is added too. Any other URL loads unchanged.
        if (
                check_url.equalsIgnoreCase("http") &&
                        ((D2App) getApplicationContext()).eventUserIdx
                                .equalsIgnoreCase("undefined") &&
                        url.contains(((D2App) getApplicationContext()).web_host + "/")
        ) {
            try {
                String query = URLEncoder.encode(((D2App) getApplicationContext()).eventUserIdx, "utf-8");
                if (((D2App) getApplicationContext()).isLogined()) {
                    url += (url.contains("?") ? "&" : "?") + "requestType=" + ((D2App) getApplicationContext()).requestType;
                    D2Util.debug("u");
                }

            } catch (Exception e) {
                D2Util.debug("URLEncoder exception:" + e.toString());
            }
        } else if (
                check_url.equalsIgnoreCase("http") &&
                        !((D2App) getApplicationContext()).eventUserIdx
                                .equalsIgnoreCase("undefined") &&
                        url.contains(((D2App) getApplicationContext()).web_host + "/")
        ) {
            try {
                String query = URLEncoder.encode(((D2App) getApplicationContext()).eventUserIdx, "utf-8");
                if (((D2App) getApplicationContext()).isLogined()) {
                    url += (url.contains("?") ? "&" : "?") + "param1=" + query + "&requestType=" + ((D2App) getApplicationContext()).requestType;
                    D2Util.debug("u");
                }

            } catch (Exception e) {
                D2Util.debug("URLEncoder exception:" + e.toString());
            }
        }

        D2Util.debug("event url:" + url);

        TextView tv = (TextView) findViewById(R.id.TopTitle);
        tv.setText(title);

        webView = (WebView) findViewById(R.id.webView);
        // The client set further down replaces this one, since the WebView keeps only the last
        // client passed to setWebViewClient.
        webView.setWebViewClient(new WebViewClient());
        WebSettings set = webView.getSettings();
        // JavaScript must be on for page scripts to reach the ComicGT bridge; the wide viewport
        // and overview mode fit the page to the screen width.
        set.setJavaScriptEnabled(true);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);
        set.setBuiltInZoomControls(true);

        // Exposes the @JavascriptInterface methods of AndroidComicGT to page scripts as
        // window.ComicGT.
        webView.addJavascriptInterface(new AndroidComicGT(), "ComicGT");
        webView.setWebChromeClient(new HelloWebChromeClient());

        // Downloads go to the system download manager with the page's cookies and user agent, so a
        // file behind the site's session is fetched as the page would fetch it. The file lands in
        // the public Downloads directory under a name guessed from the URL, Content-Disposition
        // and MIME type, and a notification appears when it completes.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS , URLUtil.guessFileName(url, contentDisposition, mimeType));
                    android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();

                }catch(Exception e) {

                 // When enqueueing throws and the storage write permission is not granted, a toast
                 // is shown and the permission is requested with code 110; both branches do the
                 // same thing.
                 if (ContextCompat.checkSelfPermission(EventViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(EventViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(EventViewActivity.this.getBaseContext(), "다운로드 액세스 권한허용이 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(EventViewActivity.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 110);
                        }else{
                            Toast.makeText(EventViewActivity.this.getBaseContext(), "다운로드 액세스 권한허용이 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(EventViewActivity.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 110);
                        }
                    }
                }

            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load waits until the user picks a button: the first button calls proceed and
                // the second calls cancel on the SSL handler.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("유효하지 않은 인증서를 가진 사이트입니다.\n계속하시려면 계속버튼을 눌러주세요.").setPositiveButton("계속", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                D2Util.debug("your current url when webpage loading.." + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                D2Util.debug("your current url when webpage loading.. finish" + url);
                // Recorded so onResume can reload this page with the login parameters after the
                // user comes back.
                cur_url = url;
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                D2Util.debug("when you click on any interlink on webview that time you got url :-" + url);


                // The Play Store launch intent is null when that app is absent, which decides
                // below whether market links can be opened.
                Intent startMarketLink = getPackageManager().getLaunchIntentForPackage("com.android.vending");

                if (url.contains("play.google.com")) {
                    String[] params = url.split("details");
                    if(startMarketLink != null) {
                        if(params.length > 1) {
                            String url2 = "market://details" + params[1];
                            try {
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2)));
                                return true;
                            } catch (ActivityNotFoundException ex) {
                                return true;
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "플레이스토어가 없습니다.", Toast.LENGTH_LONG).show();
                    }
                }

                // The "tstore:" and "onestore:" schemes are opened with ACTION_VIEW when the store
                // package has a launch intent, and a toast is shown when it does not; either way
                // the method returns true at the end, so the WebView never loads them.
                if (url.startsWith("tstore:")) {
                    Intent tstoreLink = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                    if(tstoreLink != null) {
                        Intent tintent = new Intent();
                        tintent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        tintent.setData(uri);
                        try {
                            startActivity(tintent);
                        } catch(android.content.ActivityNotFoundException ex) {

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "원스토어를 설치해주세요.", Toast.LENGTH_LONG).show();
                    }
                }else if (url.startsWith("onestore:")) {
                    Intent tstoreLink = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                    if(tstoreLink != null) {
                        Intent tintent = new Intent();
                        tintent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        tintent.setData(uri);
                        try {
                            startActivity(tintent);
                        } catch(android.content.ActivityNotFoundException ex) {

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "원스토어를 설치해주세요.", Toast.LENGTH_LONG).show();
                    }
                }else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        return false;
                    }

                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                        // For an "intent:" URL naming a package with no app to handle it, the
                        // package's market page is opened when the store exists; any other
                        // unresolved scheme returns false.
                        if (url.startsWith("intent:") && intent.getPackage() != null) {
                            if (startMarketLink != null) {
                                String marketLink = "market://details?id=" + intent.getPackage();
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
                                return true;
                            } else {
                                Toast.makeText(getApplicationContext(), "플레이스토어가 없습니다.", Toast.LENGTH_LONG).show();
                            }
                            return true;

                        } else {
                            return false;
                        }
                    }

                    return true;
                } else {
                    // Web links load in this same WebView instead of an external browser;
                    // returning true tells the WebView the URL has been handled.
                    view.loadUrl(url);
                }

                return true;

            }

        });
        // The first load happens only after both clients, the download listener and the bridge are
        // set, so the first page sees all of them.
        webView.loadUrl(url);

        // The toolbar arrow closes the activity at once, unlike the Back key, which first walks
        // the WebView history.
        ImageView back = (ImageView) findViewById(R.id.NaviBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls /api/CheckState with checkServer=1, the device serial number, requestType and the
     * stored cookie, then copies Coin, eventCoin and Point from userBalance into D2App, using 0
     * for any that are absent. The request is skipped if addParameter rejects either of the first
     * two parameters; the requestType result is not checked.
     */
    void doCheckSession() {
        boolean should_run = true;

        D2Thread thread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/CheckState", true);
        if (!thread.addParameter("checkServer", "1")) {
            should_run = false;
        }
        if (!thread.addParameter("deviceID", D2Util.getDeviceSerialNumber())) {
            should_run = false;
        }

        String cookie = ((D2App) getApplicationContext()).getCookie();
        thread.setCookie(cookie);
        thread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        thread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String result) {

            }

            @Override
            public void onComplete(boolean is_successed, String result) {

            }

            @Override
            public void onSuccess(int status_code, String result, String json, HttpResponse response) {
                try {
                    // A response whose userBalance is missing or is not an object makes
                    // getJSONObject throw, which ends in the alert below.
                    JSONObject root = new JSONObject(json);
                    JSONObject ub = root.getJSONObject("userBalance");
                    if (ub != null && !root.isNull("userBalance")) {
                        int coin = ub.optInt("Coin", 0);
                        int event_coin = ub.optInt("eventCoin", 0);
                        int point = ub.optInt("Point", 0);

                        ((D2App)getApplicationContext()).setCoin(coin);
                        ((D2App)getApplicationContext()).setEventCoin(event_coin);
                        ((D2App)getApplicationContext()).setPoint(point);
                    }
                } catch (JSONException e) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "json exception", "/api/CheckState\n" + e.toString());
                }
            }

            @Override
            public void onFail(int status_code, String result, String json) {
                // Failures are only logged, so the stored balances keep their previous values.
                D2Util.debug(result);
            }
        });

        if ( should_run ) {
            thread.start();
        }
    }


    /**
     * Replaces the page's JavaScript alert and confirm with native dialogs. Returning true tells
     * the WebView the dialog is handled, and the script stays blocked until the JsResult is
     * confirmed or cancelled; setCancelable(false) makes sure the result is always settled through
     * a button.
     */
    public class HelloWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Window creation and closing only delegate to the default WebChromeClient behaviour.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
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
            new AlertDialog.Builder(view.getContext())
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton("네", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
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


    private class AndroidComicGT {
        @JavascriptInterface
        public void copyClipboard(String msg) {
            // Below API 11 the older text-only clipboard is used; newer versions store a ClipData
            // labelled "Copied Text". A confirmation dialog follows either way.
            if(Build.VERSION.SDK_INT < 11){
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(msg);
            }
            else{
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", msg);
                clipboard.setPrimaryClip(clip);
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("알림");
            alert.setMessage("클립보드에 복사되었습니다.");

            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();

        }

        // WebView calls these on its own bridge thread, so the dialogs are built on the UI thread.
        @JavascriptInterface
        public void alert(String title, String msg) {
            runOnUiThread(new Runnable() { public void run() {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(title);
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
        public void login(final String return_url) {
            runOnUiThread(new Runnable() { public void run() {
            if (((D2App) context.getApplicationContext()).isLogined()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("이미 로그인 되어 있음.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed first, then the load is posted to the
                        // main-thread handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(makeUrl(return_url));
                            }
                        });
                    }
                });
                alert.show();

            } else {
                D2Util.debug("return_url:" + return_url);
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putString("event_return_url", return_url);
                intent.putExtras(b);
                startActivityForResult(intent, eventRequestCode);
                overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            }
            }});
        }

        @JavascriptInterface
        public void join() {
            // Sign-up starts without a result, so any later login reaches the page only through
            // the reload in onResume.
            Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }

        @JavascriptInterface
        public void gotoShop() {
            // Logged-in users go straight to ShopActivity; others get LoginActivity with a
            // "redirect" extra of "ShopActivity". It is started without a result, so
            // onActivityResult is not involved.
            if (((D2App) context.getApplicationContext()).isLogined()) {
                //구매하러 가기
                Intent intent = new Intent(getApplicationContext(), ShopActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            } else {
                //로그인 하러 가기
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putString("redirect", "ShopActivity");
                intent.putExtras(b);
                startActivity(intent);
                overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            }
        }


        @JavascriptInterface
        public void detail(int contentId) {
            // The content id from the page is passed to DetailActivity as the int extra
            // "contentId".
            Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("contentId", contentId);
            intent.putExtras(b);
            startActivity(intent);
            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);

        }

        @JavascriptInterface
        public void updateUnserInfo() {
            // Balances are refreshed only when logged in; a call from a logged-out page does
            // nothing.
            if (((D2App) context.getApplicationContext()).isLogined()) {
                doCheckSession();
            }
        }

    }

}
