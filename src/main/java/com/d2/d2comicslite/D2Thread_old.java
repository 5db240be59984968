/*
 * Sends one HTTP request to the app's host on its own thread and reports the outcome to a listener
 * through the given Handler. Callers construct it with a method and API path, then optionally call
 * setCookie, setListener and addParameter, then start it. run() sends the parameters either as
 * plain form fields or as one AES-encoded "mParam" value, issues GET, POST, PATCH or DELETE, and
 * parses a JSON reply with ReturnCode, Message and Body, decoding Message and Body when the cipher
 * is on. Every callback is posted to the handler and rechecks _isActive, so doStop() both removes
 * queued runnables and blocks any later delivery.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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

public class D2Thread_old extends Thread {

	/**
	 * Calls arrive on the handler's thread. Status 200 goes to onSuccess and 400 to onFail, each
	 * followed by onComplete(false, null). Unknown host and timeouts go to onNetworkCheck with no
	 * completion call. Every other error goes to onComplete(true, msg).
	 */
	public interface OnD2APIListener
	{
		public void onComplete(boolean failed, String message);
		public void onFail(int returnCode, String message, String body);
		public void onSuccess(int returnCode, String message, String body, HttpResponse response);
		public void onNetworkCheck(String message);
	}
	
	/**
	 * These are kept so doStop can remove them from the handler. volatile makes the worker
	 * thread's assignments visible to the thread that calls doStop.
	 */
	volatile Runnable completeRunnable = null;
	volatile Runnable successRunnable = null;
	volatile Runnable failRunnable = null;
	
	OnD2APIListener listener = null;
	
	Context context;
	Handler handler;
	
	boolean useCipher = false;
	HttpMethod httpMethod = HttpMethod.POST;
	String host = null;
	String path = null;
	String cookie = null;
	
	/**
	 * Holds "mParam"="debug" when the cipher is off. With the cipher on, run() appends exactly one
	 * "mParam" entry carrying the encrypted parameters.
	 */
	List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
	/**
	 * With the cipher on, addParameter builds this string, or fills object when useJSONParam is
	 * set, in which case run() serializes object into it.
	 */
	String param = null;
	boolean useJSONParam = false;
	JSONObject object = null;
	
	int returnCode = 0;
	String message = null;
	String body = null;
	HttpResponse response;
	
	long total_length;
	long total_read;
	
	boolean _loging = true;
	/**
	 * Each decode call sets this flag, and run() checks it immediately after each call.
	 */
	boolean decode_excepton = false;
	String decode_excepton_msg;
	/**
	 * Starts true, and only doStop clears it.
	 */
	AtomicBoolean _isActive = new AtomicBoolean(true);
	
	public enum HttpMethod
	{
		GET, POST, PATCH, DELETE
	}
	
	public D2Thread_old(Context c, Handler h, boolean use_cipher, HttpMethod method, String api, boolean loging)
	{
		context = c;
		handler = h;
		useCipher = use_cipher;
		httpMethod = method;
		// The application object must be a D2App, or this cast throws.
		host = ((D2App)context.getApplicationContext()).host;
		path = api;
		cookie = null;
		// Unencrypted requests are marked with mParam=debug
		if(use_cipher == false)
		nameValuePair.add(new BasicNameValuePair("mParam", "debug"));
		_loging = loging;
		debug("=================================================================");
		debug("=================" + path + "==================");
	}
	public void setListener(OnD2APIListener l)
	{
		listener = l;
	}
	public void setCookie(String c)
	{
		cookie = c;
		debug("cookie : " + (c != null ? "<set>" : "null"));
	}
	void debug(String log)
	{
		if(_loging)
		{
			String tag = "d2api";
			Log.e(tag, log);
		}
	}
	/**
	 * Failures reach the listener only as onComplete(true, msg), never as onFail. Nothing is
	 * posted once the thread has been stopped.
	 */
	void procException(final String msg)
	{
		if(_isActive.get())
		{
			if(listener != null)
			{
				completeRunnable = new Runnable() {
					@Override
					public void run() {
						if(_isActive.get())
						listener.onComplete(true, msg);
					}
				};
				handler.post(completeRunnable);
			}
		}
		debug("==========================================================");
	}
	/**
	 * Returns null on failure and records the error text, so callers test decode_excepton rather
	 * than the returned value.
	 */
	String decode(final String encodeString)
	{
		String decodeString = null;
		
		String key = "PLACEHOLDER_AES256_KEY_32_BYTES_";
		try {
			decodeString= AES256Cipher.AES_Decode(encodeString,key);
			decode_excepton = false;
		} catch (Exception e) {
			decode_excepton_msg = e.toString();
			decode_excepton = true;
		}
		return decodeString;
	}
	/**
	 * Must be called before start(), because run() reads the parameters once. Under the cipher,
	 * pairs are joined without URL encoding, so ("a","1") then ("b","2") gives "a=1&b=2", which is
	 * encrypted as a whole. Returns false only when the JSON put throws.
	 */
	public boolean addParameter(String name, String value)
	{
		if(useCipher)
		{
			if(useJSONParam)
			{
				if(object == null)
					object = new JSONObject();
				try {
					object.put(name, value);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			else
			{
				if(param == null)
				param = name + "=" + value;
				else
				param += "&" + name + "=" + value;
			}
		}
		else
		{
			nameValuePair.add(new BasicNameValuePair(name, value));
		}
		return true;
	}
	@Override
	public void run()
	{
		if(useCipher)
		{
			if(useJSONParam && object != null)
			{
				param = object.toString();
			}
			if(param != null)
			{
				debug("param : " + param);
				
				String key = "PLACEHOLDER_AES256_KEY_32_BYTES_";
				String encodeText = null;
				try {
					encodeText = AES256Cipher.AES_Encode(param,key);
					debug("AES256_Encode : " + encodeText);
				} catch (Exception e) {
					e.printStackTrace();
					procException("AES encode execption \n" + e.toString());
					return;
				}
				nameValuePair.add(new BasicNameValuePair("mParam", encodeText));
			}
			else
			{
				// An empty mParam is still sent, so the field is present even when there are no
				// parameters.
				nameValuePair.add(new BasicNameValuePair("mParam", ""));
			}
		}
		String schema = "http";
		int port = 29807;
		// The 70000 ms value is used for both the connect timeout and the socket read timeout.
		int time_out = 70000;
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, time_out);
		HttpConnectionParams.setSoTimeout(httpParams, time_out);
		try {
			// POST and PATCH send the pairs as a form body, while GET and DELETE URL-encode them
			// into the query string.
			if(httpMethod == HttpMethod.POST)
			{
				URI url = new URI(schema, null, host, port, path, null, null);
				HttpPost post = new HttpPost(url); 
				post.setEntity(new UrlEncodedFormEntity(nameValuePair));
				if(cookie != null)
				{
					post.setHeader("Cookie", cookie);
				}
				response = client.execute(post);
			}
			else if(httpMethod == HttpMethod.GET)
			{
				URI url = URIUtils.createURI(schema, host, port, path, URLEncodedUtils.format(nameValuePair, "UTF-8"), null);
				HttpGet get = new HttpGet(url);
				if(cookie != null)
				{
					get.setHeader("Cookie", cookie);
				}
				response = client.execute(get);
			}
			else if(httpMethod == HttpMethod.PATCH)
			{
				URI url = new URI(schema, null, host, port, path, null, null);
				HttpPatch patch = new HttpPatch(url); 
				patch.setEntity(new UrlEncodedFormEntity(nameValuePair));
				if(cookie != null)
				{
					patch.setHeader("Cookie", cookie);
				}
				response = client.execute(patch);
			}
			else if(httpMethod == HttpMethod.DELETE)
			{
				URI url = URIUtils.createURI(schema, host, port, path, URLEncodedUtils.format(nameValuePair, "UTF-8"), null);
				HttpDelete delete = new HttpDelete(url);
				if(cookie != null)
				{
					delete.setHeader("Cookie", cookie);
				}
				response = client.execute(delete);
			}
			// If stopped during the request, the body is drained so the connection can be
			// released, and nothing is reported.
			if(_isActive.get() == false)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					entity.consumeContent();
				}
				return;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			debug("statusCode : " + statusCode);
			// A 400 reply also carries the JSON envelope. It is parsed the same way but delivered
			// through onFail.
			if(statusCode == 200 || statusCode == 400)
			{
				StringBuilder builder = new StringBuilder();
		
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					InputStream inputStream = entity.getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					try {
						String line = null;
						// readLine drops line breaks, so a multi-line reply is joined into one
						// string before JSON parsing.
						while((line = bufferedReader.readLine()) != null){
							builder.append(line);
						}
					} finally {
						bufferedReader.close();
						inputStream.close();
					}
					entity.consumeContent();
					String json = builder.toString();
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(json);
						if(useCipher == false)
						debug("json : " + json);
						// A missing ReturnCode becomes 0. When a field holds JSON null, optString
						// yields the text "null", so the isNull checks keep that text from being
						// decoded.
						returnCode = jsonObject.optInt("ReturnCode",0);
						message = jsonObject.optString("Message",null);
						
						if(useCipher && message != null && !jsonObject.isNull("Message"))
						{
							message = decode(message);
							if(decode_excepton)
							{
								procException("AES decode execption \n" + decode_excepton_msg);
								return;
							}
						}
						body = jsonObject.optString("Body",null);
						if(useCipher && body != null && !jsonObject.isNull("Body"))
						{
							body = decode(body);
							if(decode_excepton)
							{
								procException("AES decode execption \n" + decode_excepton_msg);
								return;
							}
						}
						if(useCipher)
						{
							if(message != null)
								debug("Message : " + message);
							if(body != null)
								debug("Body : " + body);
						}
            		} catch (JSONException e) {
						procException("json execption \n" + e.toString());
						return;
					}
					// onSuccess receives the HttpResponse whose entity has already been consumed
					// above, so its body cannot be read again.
					if(statusCode == 200)
					{
						if(_isActive.get())
						{
							if(listener != null)
							{
								successRunnable = new Runnable() {
									@Override
									public void run() {
										if(_isActive.get())
										listener.onSuccess(returnCode, message, body, response);
									}
								};
								handler.post(successRunnable);
							}
						}
					}
					else
					{
						if(_isActive.get())
						{
							if(listener != null)
							{
								failRunnable = new Runnable() {
									@Override
									public void run() {
										if(_isActive.get())
										listener.onFail(returnCode, message, body);
									}
								};
								handler.post(failRunnable);
							}
						}
					}
				}
			}
			else if(statusCode == 404)
			{
				// On 404 the body is discarded, and the reported message includes the API path.
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					entity.consumeContent();
				}
				procException(path + " : API가 존재 하지 않습니다.");
				return;
			}
			else if(statusCode == 500)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					entity.consumeContent();
				}
				procException("서버에서 알 수 없는 에러가 발생하였습니다.");
				return;
			}
			else
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					entity.consumeContent();
				}
				procException("("+statusCode+")알 수 없는 에러가 발생하였습니다.");
				return;
			}
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			procException("ClientProtocolException \n" + e.toString());
			return;
		}
		catch (UnknownHostException e)
		{
			// Network-level failures are reported through onNetworkCheck instead of procException.
			// These runnables are not stored, so doStop can only block them through the _isActive
			// check.
			if(_isActive.get())
			{
				if(listener != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(_isActive.get())
							listener.onNetworkCheck("UnknownHostException");
						}
					});
				}
			}
			return;
		}
		catch (ConnectTimeoutException e)
		{
			if(_isActive.get())
			{
				if(listener != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(_isActive.get())
							listener.onNetworkCheck("ConnectTimeoutException");
						}
					});
				}
			}
			return;
		}
		catch (SocketTimeoutException e) 
		{
			if(_isActive.get())
			{
				if(listener != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(_isActive.get())
							listener.onNetworkCheck("SocketTimeoutException");
						}
					});
				}
			}
			return;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			procException("Exception \n" + e.toString());
			return;
		} 
		finally
		{
			// Runs on every exit path, including the early returns inside try, and shuts down this
			// request's client.
			client.getConnectionManager().shutdown();
		}
		// Reached only after a 200 or 400 reply, including one with no entity. The completion call
		// is posted after the onSuccess or onFail runnable, so it runs after it on the handler.
		if(_isActive.get())
		{
			if(listener != null)
			{
				completeRunnable = new Runnable() {
					@Override
					public void run() {
						if(_isActive.get())
						listener.onComplete(false, null);
					}
				};
				handler.post(completeRunnable);
			}
		}
		debug("=============================================================================");
	}
	/**
	 * Does not interrupt the thread, so the request still runs to its end. Removing the stored
	 * runnables drops queued callbacks, and clearing the flag stops those already dequeued or not
	 * stored.
	 */
	public void doStop() {
		if(completeRunnable != null)
		handler.removeCallbacks(completeRunnable);
		if(successRunnable != null)
		handler.removeCallbacks(successRunnable);
		if(failRunnable != null)
		handler.removeCallbacks(failRunnable);
		_isActive.set(false);
	}
}
