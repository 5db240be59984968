/*
 * Runs one HTTP API call on a background thread and hands the outcome to a listener by posting
 * runnables to a Handler, so every callback runs on the handler's thread. A caller builds it, sets
 * the listener, cookie and parameters with addParameter, then starts the thread. run sends a GET,
 * POST, PATCH or DELETE request to port 80 of the application's host and parses a JSON reply. When
 * cipher mode is on, it packs the parameters into one encrypted mParam field and decrypts the
 * Message and Body fields of the reply. doStop removes callbacks that have already been posted and
 * clears the active flag, which run and procException check before they post anything new.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class D2Thread extends Thread {
	public enum HttpMethod {
		GET,
		POST,
		PATCH,
		DELETE
	}

	/**
	 * The runnables last posted to the handler are kept here so that doStop can remove them before
	 * they run.
	 */
	Runnable completeRunnable; 
	Runnable successRunnable;
	Runnable failRunnable;
	Context context;
	Handler handler;

	/**
	 * onNetworkCheck receives the exception's simple name for an unknown host or a timeout.
	 * onComplete gets true and a message for errors, or false and null after a 200 or 400 reply.
	 * onSuccess covers status 200 and onFail covers status 400.
	 */
	public interface OnD2APIListener {
		public void onNetworkCheck(String mode);
		public void onComplete(boolean isException, String msg);
		public void onSuccess(int returnCode, String message, String body, HttpResponse res);
		public void onFail(int returnCode, String message, String body);
	}

	OnD2APIListener listener;

	boolean useCipher;
	HttpMethod httpMethod;
	String host;
	String path;
	String cookie;
	HttpResponse response;

	/**
	 * These form fields go in the body for POST and PATCH and in the query string for GET and
	 * DELETE.
	 */
	List<NameValuePair> nameValuePair;

	// for cipher
	String param;
	/**
	 * When set in cipher mode, addParameter collects pairs into a JSON object instead of a
	 * name=value string; the constructor starts it as false.
	 */
	boolean useJSONParam;
	JSONObject object;

	/**
	 * These are filled from the reply: ReturnCode falls back to 0, and Message and Body fall back
	 * to null when absent.
	 */
	int returnCode;
	String message;
	String body;
	
	boolean _loging;
	/**
	 * decode overwrites this on every call, so it reflects only the most recent decode.
	 */
	boolean decode_excepton;
	String decode_excepton_msg;

	/**
	 * doStop sets this to false. After that no further callbacks are posted, and a reply that
	 * arrives later is drained and dropped.
	 */
	AtomicBoolean _isActive;	

	//constructor
	public D2Thread(Context c, Handler h, boolean use_cipher, HttpMethod method, String api, boolean loging) {
		super();

		completeRunnable = null;
		successRunnable = null;
		failRunnable = null;
		listener = null;
		nameValuePair = new ArrayList<NameValuePair>(1);
		param = null;
		useJSONParam = false;
		object = null;
		returnCode = 0;
		message = null;
		body = null;
		_loging = true;
		decode_excepton = false;
		_isActive = new AtomicBoolean(true);

		context = c;
		handler = h;
		useCipher = use_cipher;
		httpMethod = method;
		
		D2App app;
		// The application context must be a D2App. The host is copied at construction, so a later
		// change to app.host does not affect a thread that is already built.
		app = (D2App)context.getApplicationContext();
		host = app.host;
		path = api;
		cookie = null;

		// In plain mode the list starts with mParam=debug, so any added parameters follow it.
		if (useCipher == false) 
			nameValuePair.add(new BasicNameValuePair("mParam", "debug"));

		_loging = loging;
		debug("=================================================================");
		debug("=================" + path + "==================");
	}
	
	
	public void setListener(OnD2APIListener l) {
		listener = l;
	}

	public void setCookie(String c) {
		cookie = c;
		debug("cookie : " + (c != null ? "set" : "null"));
	}
	
	void debug(String log) {
		if (_loging) {
			String tag = "d2api";
			Log.e(tag, log);
		}
	}
	
	/**
	 * Posts onComplete(true, msg) unless the call was stopped or has no listener. The runnable is
	 * stored so doStop can cancel it.
	 */
	synchronized void procException(final String msg) {
		if (_isActive.get())
			if (listener != null) {
				completeRunnable = new Runnable() {
					public void run() {
						listener.onComplete(true, msg);
					}
				};
				handler.post(completeRunnable);
			}

		debug("==========================================================");
	}

	/**
	 * Returns the plaintext, or null on failure. On failure the exception text goes into
	 * decode_excepton_msg, and callers must check decode_excepton right after calling.
	 */
	String decode(String encodeString) {
		String keyString = "YOUR_AES256_KEY_PLACEHOLDER_HERE";
		String decodeString = null;

		try {
			decodeString = AES256Cipher.AES_Decode(encodeString, keyString);
			decode_excepton = false;
		} catch (Exception e) {
			decode_excepton_msg = e.toString();
			decode_excepton = true;
		}

		return decodeString;
	}

	
	/**
	 * In cipher string mode, pairs are joined with & and are not URL-escaped: adding ("a","1") and
	 * then ("b","2") gives a=1&b=2, which run encrypts as one value. A repeated name is kept twice
	 * in the list or string but replaces the earlier value in the JSON object. Returns false only
	 * when the JSON put throws.
	 */
	public boolean addParameter(String name, String value) {
		if (useCipher) {
			if (useJSONParam) {
				if (object == null)
					object = new JSONObject();

				try {
					object.put(name, value);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				if (param == null)
					param = name + "=" + value;
				else
					param += "&" + name + "=" + value;
			}
		} else {
			nameValuePair.add(new BasicNameValuePair(name, value));
		}

		return true;
	}

	@Override
	public void run() {
		if (useCipher)
		{
			// When the JSON object is in use, it replaces any string param that was built.
			if (useJSONParam && (object != null)) {
				param = object.toString();
			}

			if (param != null) {
				debug("param : " + param);

				String keyString = "YOUR_AES256_KEY_PLACEHOLDER_HERE";
				String stringEncoding = null;

				try {
					stringEncoding = AES256Cipher.AES_Encode(param, keyString);
					debug("AES256_Encode : " + stringEncoding);
				} catch (Exception e) {
					e.printStackTrace();
					procException("AES encode execption \n" + e.toString());
					return;
				}

				nameValuePair.add(new BasicNameValuePair("mParam", stringEncoding));
			} else {
				// Even with no parameters, cipher mode still sends mParam with an empty value.
				nameValuePair.add(new BasicNameValuePair("mParam", ""));
			}
		}

		try {
			// This lookup only logs the resolved address. If it fails, that is logged and the
			// request still goes ahead.
			InetAddress i = InetAddress.getByName(host);
			D2Util.debug(i.getHostAddress());
		}catch (UnknownHostException e) {
			D2Util.debug("UnknownHostException===============" + host);
		}

		// 70000 ms applies both to connecting and to waiting for data. A connect or socket timeout
		// ends in the onNetworkCheck branches below.
		int time_out = 70000;
		String scheme = "http";
		int port = 80;

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, time_out);
		HttpConnectionParams.setSoTimeout(params, time_out);


        try {
        	if(httpMethod == HttpMethod.POST){
        		URI address = new URI(scheme, null, host, port, path, null, null);
        		HttpPost httpPost = new HttpPost(address);
            	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
            	httpPost.setEntity(entity);
            	if (cookie != null)
            		httpPost.setHeader("Cookie", cookie);
            	
            	response = httpClient.execute(httpPost);
            }else if(httpMethod == HttpMethod.GET){
        		// The query string holds the URL-encoded pairs, for example mParam=debug&id=7 in
        		// plain mode.
        		URI uri = URIUtils.createURI(scheme,host, port, path, URLEncodedUtils.format(nameValuePair, "UTF-8"), null);
        		HttpGet httpget = new HttpGet(uri);
            	if (cookie != null)
            		httpget.setHeader("Cookie", cookie);

            	response = httpClient.execute(httpget);
        	}else if(httpMethod == HttpMethod.PATCH){
        		URI address = new URI(scheme, null, host, port, path, null, null);
        		HttpPatch httpPatch = new HttpPatch(address);
        		
            	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);        		
            	httpPatch.setEntity(entity);
            	
        		if (cookie != null)
        			httpPatch.setHeader("Cookie", cookie);
        		
        		response = httpClient.execute(httpPatch);
        	} else if(httpMethod == HttpMethod.DELETE){
        		URI uri = URIUtils.createURI(scheme,host, port, path, URLEncodedUtils.format(nameValuePair, "UTF-8"), null);
        		HttpDelete httpdelate = new HttpDelete(uri);
            	if (cookie != null)
            		httpdelate.setHeader("Cookie", cookie);

            	response = httpClient.execute(httpdelate);
        	}

        	// If doStop ran while the request was in flight, the body is consumed to free the
        	// connection and no callback is posted.
        	if (_isActive.get() == false) {
        		HttpEntity entity = response.getEntity();
    			if (entity != null) {
    				entity.consumeContent();
    			}

    			return;
        	}

            //Checking response
    		int statusCode = response.getStatusLine().getStatusCode();	

    		debug("statusCode : " + statusCode);

    		// A 400 reply is parsed exactly like a 200 reply but is routed to onFail instead of
    		// onSuccess.
    		if ((statusCode == 200) || (statusCode == 400)) {
    			StringBuilder builder = new StringBuilder();
    			HttpEntity entity = response.getEntity();
    			if (entity != null) {
    				InputStream content = entity.getContent();

    				Header contentEncoding = response.getFirstHeader("Content-Encoding");

    				debug("contentEncoding : " + contentEncoding);

    				// The reply is gunzipped only when the server labels it gzip.
    				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
    				{
    					debug("GZIPInputStream");
    					content = new GZIPInputStream(content);
    				}
    				BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
    				try {
    				String line = null;
    				// readLine drops line breaks, so a multi-line reply is joined into one string
    				// without them.
    				while ((line = reader.readLine()) != null) {
    					builder.append(line);							    						
    				}
    				} finally {
    				// Closing in finally releases the stream even when reading throws.
    				reader.close();
    				content.close();
    				entity.consumeContent();
    				}

    				String json_string = builder.toString();
    				try {
    					JSONObject json = new JSONObject(json_string);

    					if (useCipher == false)
    						debug("json : " + json_string);

    					returnCode = json.optInt("ReturnCode", 0);							

    					message = json.optString("Message", null);							

    					// The isNull test keeps a JSON null Message from being passed to decode.
    					if (useCipher && message != null && json.isNull("Message") != true) {
    						message = decode(message);

    						// A decode failure ends the call with onComplete(true, ...), and
    						// neither onSuccess nor onFail is called.
    						if (decode_excepton) {
    							procException("AES decode execption \n" + decode_excepton_msg);
    							return;
    						}
    					}

    					body = json.optString("Body", null);
    					if (useCipher && body != null && json.isNull("Body") != true) {
    						body = decode(body);

    						if (decode_excepton) {
    							procException("AES decode execption \n" + decode_excepton_msg);
    							return;
    						}
    					}

    					if (useCipher) {
    						if (message != null)
    							debug("Message : " + message); 
    						if (body != null)
    							debug("Body : " + body); 							
    					}

    				} catch (JSONException e) {
    					procException("json execption \n" + e.toString());
    					return;
    				}

    				// 점검중인 상태이면 죽인다.
    				if (returnCode == 13) {
    					handler.post(new Runnable() {
							@Override
							public void run() {

								D2Util.debug("점검---------------------------------------------------------------");
								AlertDialog.Builder dlg = new AlertDialog.Builder(context);
								dlg.setTitle("안내");
								dlg.setCancelable(false);
								dlg.setMessage("서버 점검중입니다.");
								dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										android.os.Process.killProcess(android.os.Process.myPid());
									}
								});
								dlg.show();						
							}
						});						

						return;
    				}
    				
    				// This block holds the same lock as doStop. So doStop either runs first and
    				// the flag blocks posting, or runs afterwards and removes the runnable posted
    				// here.
    				synchronized (this) {
    				if (statusCode == 200) {
    					// Success
    					if (_isActive.get() && (listener != null)) {
    						successRunnable = new Runnable() { 
    							public void run() {
    								// The runnable reads returnCode, message, body and response
    								// when it runs on the handler, not when it is posted.
    								listener.onSuccess(returnCode, message, body, response);
    							}
    						};
    						handler.post(successRunnable);
    					}
    				} else {
    					// Fail
    					if (_isActive.get() && (listener != null)) {
    						failRunnable = new Runnable() { 
    							public void run() {
    								listener.onFail(returnCode, message, body);
    							}
    						};
    						handler.post(failRunnable);
    					}
    				}
    				}
    			}
    		} else if (statusCode == 404) {
    			HttpEntity entity = response.getEntity();
    			if (entity != null) {
    				entity.consumeContent();
    			}

    			procException(path + " : API가 존재 하지 않습니다.");
    			return;
    		} else if (statusCode == 500) {
    			HttpEntity entity = response.getEntity();
    			if (entity != null) {
    				entity.consumeContent();
    			}

    			procException("서버에서 알 수 없는 에러가 발생하였습니다.");
    			return;
    		} else {
    			HttpEntity entity = response.getEntity();
    			if (entity != null) {
    				entity.consumeContent();
    			}

    			procException("(" + statusCode + ")알 수 없는 에러가 발생하였습니다.");
    			return;
    		}									        	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
            procException("ClientProtocolException \n" + e.toString());
            return;
        } catch (UnknownHostException e) {
        	if (_isActive.get() && (listener != null)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onNetworkCheck("UnknownHostException");
					}
				});
			}
        	return;
        } catch (ConnectTimeoutException e) {
        	if (_isActive.get() && (listener != null)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onNetworkCheck("ConnectTimeoutException");
					}
				});
			}
        	return;
        } catch (SocketTimeoutException e) {
        	if (_isActive.get() && (listener != null)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onNetworkCheck("SocketTimeoutException");
					}
				});
			}

        	return;
        } catch (Exception e) {
			e.printStackTrace();
            procException("Exception \n" + e.toString());
            return;
        } finally {
        	// This runs on every exit from the try, including the early returns, and releases the
        	// client's connections.
        	httpClient.getConnectionManager().shutdown();
        }

		// Execution reaches here only after a 200 or 400 reply was handled without a decode or
		// JSON error and without return code 13.
		synchronized (this) {
		if (_isActive.get() && (listener != null)) {
			completeRunnable = new Runnable() {
				public void run() {
					listener.onComplete(false, null);
				}
			};
			handler.post(completeRunnable);
		}
		}

		debug("=============================================================================");
	}

	/**
	 * Stopping does not interrupt the network call. run carries on, and the cleared flag stops its
	 * later posts, while runnables already queued are removed here.
	 */
	public synchronized void doStop() {
		if (completeRunnable != null)
			handler.removeCallbacks(completeRunnable);

		if (successRunnable != null)
			handler.removeCallbacks(successRunnable);

		if (failRunnable != null)
			handler.removeCallbacks(failRunnable);

		_isActive.set(false);
	}
}
