/*
 * Runs one HTTP API call against the app's host on port 29807 on its own thread and reports the
 * outcome to an OnD2APIListener through a Handler, so every callback runs on the Handler's thread.
 * A caller builds the thread, sets the listener, cookie and parameters, and only then starts it.
 * run() takes the HttpClient path in _run2; _run performs the same exchange over
 * HttpURLConnection. With the cipher on, the parameters travel as one encoded mParam value and the
 * reply's Message and Body are decoded; otherwise mParam=debug is sent along with the plain
 * parameters. doStop clears the shared _isActive flag and silences the listener so that no result
 * reaches a caller that has gone away.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class D2Thread2 extends Thread {
	/**
	 * Posted callbacks are kept in these fields so doStop can remove them from the handler's queue
	 * before they run.
	 */
	Runnable completeRunnable = null;
	Runnable successRunnable = null;
	Runnable failRunnable = null;
	/**
	 * Each posted Runnable reads this field when it runs, not when it is posted, so the no-op
	 * listener installed by doStop also silences callbacks that are already queued, including the
	 * unstored onNetworkCheck ones.
	 */
	OnD2APIListener listener = null;
	
	Handler handler;
	HttpMethod httpMethod;
	String path;
	String cookie;
	/**
	 * Pairs sent by _run2. In plain mode they are mParam=debug plus every added parameter; in
	 * cipher mode they are only the single encoded mParam added at run time.
	 */
	List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
	boolean useCipher;
	boolean useJSONParam;
	/**
	 * Parameters joined as name=value&name=value with no URL encoding; in cipher mode this string
	 * is the plaintext that gets encoded.
	 */
	String param = null;

	Context context;
	String host;
	
	/**
	 * Collects parameters only when useJSONParam is true; its toString() then replaces param
	 * before encoding. The constructor sets useJSONParam to false.
	 */
	JSONObject object = null;
	/**
	 * Filled from the reply's ReturnCode, Message and Body on this thread before a callback is
	 * posted; the callbacks read these fields later on the handler thread.
	 */
	int returnCode = 0;
	String message = null;
	String body = null;
	HttpResponse response;
	long total_length;
	long total_read;
	boolean _loging = true;
	
	String decode_excepton_msg;

/////////////////////////////////////////////////////////////////////////////////
	public D2Thread2(Context context, Handler handler, boolean use_cipher,
			HttpMethod method, String api, boolean loging) {
		this.context = context;
		this.handler = handler;
		this.useCipher = use_cipher;
		this.useJSONParam = false;
		this.httpMethod = method;
		// The application context must be a D2App, or this cast throws during construction.
		host = ((D2App) this.context.getApplicationContext()).host;
		this.path = api;
		this.cookie = null;
		_loging = loging;

		if (!this.useCipher)	// 암호화 사용 하지 않는 API는 디버깅 파라미터 삽입
			nameValuePair.add(new BasicNameValuePair("mParam", "debug"));

		debug("=================================================================");
		debug("=================" + path + "==================");
	}

	public enum HttpMethod {GET, POST, PATCH, DELETE}; 
	
	public interface OnD2APIListener {
		public void onComplete(boolean network_error, String msg);
	
		public void onSuccess(int returnCode, String message, String body, HttpResponse response);
	
		public void onFail(int returnCode, String message, String body);
		
		public void onNetworkCheck(String Exception);
	};

	/**
	 * Must be set before start(); a listener set afterwards may miss callbacks that are skipped
	 * while it is still null.
	 */
	public void setListener(OnD2APIListener listener) {
		this.listener = listener;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
		debug("cookie : " + cookie);
	}
/////////////////////////////////////////////////////////////////////////////////
	void debug(String log) {
		if(_loging)
			Log.e("d2api", log);
	}

	/**
	 * Reports a failure as onComplete(true, msg). No onSuccess or onFail follows, and nothing is
	 * posted once doStop has run or while no listener is set.
	 */
	void procException(final String msg) {
		if(_isActive.get() == true) {
			if(listener != null) {
				completeRunnable = new Runnable() {
					public void run() {
						listener.onComplete(true, msg);
					}
				};
				handler.post(completeRunnable);
			}
		}
		debug("==========================================================");
	}
	/**
	 * Reset on each decode call, so a caller must check it right after the decode it concerns.
	 */
	boolean decode_excepton = false;
	
	/**
	 * Returns null on failure and keeps the exception text in decode_excepton_msg for the error
	 * message.
	 */
	String decode(String encodeString) {
		String decodeString = null;
		String key = "abcdefghijklmnopqrstuvwxyz123456";
		try {
			decodeString = AES256Cipher.AES_Decode(encodeString, key);
			decode_excepton = false;
		} catch (Exception e) {
			decode_excepton_msg = e.toString();
			decode_excepton = true;
		}
		return decodeString;
	}
	
/////////////////////////////////////////////////////////////////////////////////
	public boolean addParameter(String name, String value) {
		if(useJSONParam) {
			if(object == null) 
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
				param = param + "&" + name + "=" + value;
		}
	
		if(!useCipher)	// 암호화 사용 하지 않는 API는 디버깅 파라미터 삽입
			nameValuePair.add(new BasicNameValuePair(name, value));

		return true;
	}

	/**
	 * Shared between this thread and the caller of doStop; every callback post checks it first.
	 */
	AtomicBoolean _isActive = new AtomicBoolean(true);
	public void run() {
		_run2();
	}
	
	/**
	 * The HttpURLConnection form of the exchange. It sends the single param string in the query
	 * for GET and DELETE and in the body for POST and PATCH.
	 */
	void _run() {
		if(useCipher) {
			if(useJSONParam) {
				if(object != null)
					param = object.toString();
			}
			
			if(param != null) {
				debug("param : " + param);

				String key = "abcdefghijklmnopqrstuvwxyz123456";
				String encodeText; 
				try {
					 encodeText = AES256Cipher.AES_Encode(param,key);
					debug("AES256_Encode : " + encodeText);
				} catch (Exception e) {
					e.printStackTrace();
					procException("AES encode execption \n" + e.toString());
					return;
				}
				// In cipher mode the whole query becomes one field; with "a=1&b=2", only the
				// encoded form of that text is sent as mParam.
				param = "mParam=" + encodeText;
			} else {
				param = "mParam=";
			}
		} else {
			if(param != null) {
				// Example: "a=1&b=2" becomes "mParam=debug&a=1&b=2"; with no parameters the
				// trailing '&' is left in.
				param = "mParam=debug&" + param;
			} else {
				param = "mParam=debug&";
			}
		}

		debug("param : " + param);
		
		int port = 29807;		
		int time_out = 7000;
		try {
			URL url;
			if(httpMethod == HttpMethod.GET || httpMethod == HttpMethod.DELETE)
				url = new URL("http://" + host + ":" + port + path + "?" + param);
			else 
				url = new URL("http://" + host + ":" + port + path);
			debug("url : " + url.toString());
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(time_out);
			conn.setReadTimeout(time_out);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);

			OutputStream outputStream;
			conn.setDoInput( true );

			if (httpMethod == HttpMethod.GET) {
				conn.setRequestMethod("GET");
			} else if (httpMethod == HttpMethod.POST) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				outputStream = conn.getOutputStream();
				outputStream.write(param.getBytes("UTF-8"));
				outputStream.flush();
				outputStream.close();
			} else if (httpMethod == HttpMethod.PATCH) {
				conn.setDoOutput(true);
				conn.setRequestMethod("PATCH");

				outputStream = conn.getOutputStream();
				outputStream.write(param.getBytes("UTF-8"));
				outputStream.flush();
				outputStream.close();
			} else if (httpMethod == HttpMethod.DELETE) {
				conn.setRequestMethod("DELETE");
			}
			conn.connect();

			int responseCode = conn.getResponseCode();
			debug("responseCode : " + responseCode);
			// A 400 reply is also read as JSON so that the server's ReturnCode and Message reach
			// onFail.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
				/* 버퍼로 읽기 */
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int nLength;
				byte[] byteBuffer = new byte[1024];

				while (true) {
					nLength = inputStream.read(byteBuffer, 0, byteBuffer.length);
					if (nLength == -1) {
						break;
					}
					baos.write(byteBuffer, 0, nLength);
				}

				byte[] byteData;
				byteData = baos.toByteArray(); // 결과값

				// Builds the string with the platform default charset; _run2 reads it as UTF-8.
				String jsonString = new String(byteData);
				try {
					JSONObject json = new JSONObject(jsonString);
					if (!useCipher)
						debug("json : " + jsonString);

					// A missing ReturnCode becomes 0, and a missing Message or Body becomes null.
					returnCode = json.optInt("ReturnCode", 0);
					message = json.optString("Message", null);
					// The isNull check stops a field holding JSON null from being passed to
					// decode.
					if (useCipher && message != null && !json.isNull("Message")) {
						message = decode(message);
						if (decode_excepton) {
							procException("AES decode execption \n" + decode_excepton_msg);
							return;
						}
					}

					body = json.optString("Body", null);
					if (useCipher && body != null && !json.isNull("Body")) {
						body = decode(body);
						if (decode_excepton) {
							procException("AES decode execption \n" + decode_excepton_msg);
							return;
						}
					}
					if (useCipher) {
						if (message != null) {
							debug("Message : " + message);
						}
						if (body != null) {
							debug("Body : " + body);
						}
					}
				} catch (JSONException e) {
					procException("json execption \n" + e.toString());
					return;
				}

				// Only 200 and 400 reach this point, so anything other than 200 is reported
				// through onFail.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					if (_isActive.get() == true) {
						if (listener != null) {
							successRunnable = new Runnable() {
								public void run() {
									listener.onSuccess(returnCode, message, body, null);
								}
							};
							handler.post(successRunnable);
						}
					}
				} else {
					if (_isActive.get() == true) {
						if (listener != null) {
							failRunnable = new Runnable() {
								public void run() {
									listener.onFail(returnCode, message, body);
								}
							};
							handler.post(failRunnable);
						}
					}
				}
			} else if (responseCode == 404) {
				procException(path + " : API가 존재 하지 않습니다.");
				return;
			} else if (responseCode == 500) {
				procException("서버에서 알 수 없는 에러가 발생하였습니다.");
				return;
			} else {
				procException("(" + responseCode + ")알 수 없는 에러가 발생하였습니다.");
				return;
			}
		} catch (UnknownHostException e) {
			if(_isActive.get() == true) {
				if(listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onNetworkCheck("UnknownHostException");
						}
					});
				}
			}
			return;
		} catch(ConnectTimeoutException e) {
			if(_isActive.get() == true) {
				if(listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onNetworkCheck("ConnectTimeoutException");
						}
					});
				}
			}
			return;
		} catch(SocketTimeoutException e1) {
			if(_isActive.get() == true) {
				if(listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onNetworkCheck("SocketTimeoutException");
						}
					});
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			procException("Exception \n" + e.toString());
			return;
		}

		// Reached after onSuccess or onFail has been posted, so the listener receives both calls,
		// in that order, on the handler thread.
		if(_isActive.get() == true) {
			if(listener != null) {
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
	 * The HttpClient form of the exchange, used by run(). Parameters go as nameValuePair,
	 * URL-encoded as UTF-8, instead of the raw param string.
	 */
	void _run2() {
		if(useCipher) {
			if(useJSONParam) {
				if(object != null)
					param = object.toString();
			}
			
			if(param != null) {
				debug("param : " + param);

				String key = "abcdefghijklmnopqrstuvwxyz123456";
				String encodeText; 
				try {
					 encodeText = AES256Cipher.AES_Encode(param,key);
					debug("AES256_Encode : " + encodeText);
				} catch (Exception e) {
					e.printStackTrace();
					procException("AES encode execption \n" + e.toString());
					return;
				}
				// Only the encoded pair is added, because the plain pairs were never put into
				// nameValuePair while the cipher is on.
				nameValuePair.add(new BasicNameValuePair("mParam", encodeText));
			} else {
				nameValuePair.add(new BasicNameValuePair("mParam", ""));
			}
		} else {
			if(param != null)
				debug("param : " + param);
		}

		try {
			// This lookup only logs the resolved address. A failure here is logged and the request
			// goes ahead; a real resolution failure then surfaces from execute().
			InetAddress address = InetAddress.getByName(host);
			D2Util.debug(address.getHostAddress());
		} catch (UnknownHostException e) {
			D2Util.debug("UnknownHostException===============" + host);
		}
		
		String scheme = "http";
		int port = 29807;
		int time_out = 7000;
		// A new client for each call; the finally block shuts its connection manager down.
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParameters = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, time_out);
		HttpConnectionParams.setSoTimeout(httpParameters, time_out);
		
		try {
			URI uri = null;
			// POST and PATCH carry the pairs as a form body, so their URI has no query; GET and
			// DELETE carry them in the query string.
			if(httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PATCH) {
				uri = new URI(scheme, null, host, port, path, null, null);
			} else {
				String query_string = URLEncodedUtils.format(nameValuePair, "UTF-8");
				uri = URIUtils.createURI(scheme, host, port, path, query_string, null);
			}

			if(httpMethod == HttpMethod.POST) {
				HttpPost post = new HttpPost(uri);
				post.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
								
				if(cookie != null)
					post.setHeader("Cookie", cookie);
				response = client.execute(post);
			} else if(httpMethod == HttpMethod.GET) {
				HttpGet get = new HttpGet(uri);
				if(cookie != null) 
					get.setHeader("Cookie", cookie);
				response = client.execute(get);
			} else if(httpMethod == HttpMethod.PATCH) {
				HttpPatch patchReq = new HttpPatch(uri);
				patchReq.setEntity(new UrlEncodedFormEntity(nameValuePair));

				if(cookie != null)
					patchReq.setHeader("Cookie", cookie);
				response = client.execute(patchReq);
			} else if(httpMethod == HttpMethod.DELETE) {
				HttpDelete deleteReq = new HttpDelete(uri);

				if(cookie != null)
					deleteReq.setHeader("Cookie", cookie);
				response = client.execute(deleteReq);
			}
			// If doStop ran during the request, the body is drained so the connection is released,
			// and the method returns without any callback.
			if(_isActive.get() == false) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
				return;
			}

			int statusCode = response.getStatusLine().getStatusCode();
			debug("statusCode : " + statusCode);
			// Same handling as _run: 200 and 400 both carry a JSON reply that is parsed before
			// choosing onSuccess or onFail.
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_BAD_REQUEST) {
				StringBuilder sb = new StringBuilder();
				String response_line = null;
				HttpEntity entity = response.getEntity();
				// With no entity, neither onSuccess nor onFail is posted, and the method falls
				// through to onComplete(false, null).
				if (entity != null) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream, "UTF-8"));

					// readLine drops line breaks, so a multi-line reply is parsed as one joined
					// line.
					while ((response_line = reader.readLine()) != null) {
						sb.append(response_line);
					}
					reader.close();
					instream.close();
					entity.consumeContent();

					String jsonString = sb.toString();
					try {
						JSONObject json = new JSONObject(jsonString);
						if(!useCipher)
							debug("json : " + jsonString);

						returnCode = json.optInt("ReturnCode", 0);
						message = json.optString("Message", null);
						if(useCipher && message != null && !json.isNull("Message")) {
							message = decode(message);
							if(decode_excepton) {
								procException("AES decode execption \n" + decode_excepton_msg);
								return;
							}
						}
						
						body = json.optString("Body", null);
						if(useCipher && body != null && !json.isNull("Body")) {
							body = decode(body);
							if(decode_excepton) {
								procException("AES decode execption \n" + decode_excepton_msg);
								return;
							}
						}
						
						if(useCipher) {
							if(message != null) {
								debug("Message : " + message);
							}
							if(body != null) {
								debug("Body : " + body);
							}
						}
						
					} catch (JSONException e) {
						procException("json execption \n" + e.toString());
						return;
					}

					if (statusCode == HttpStatus.SC_OK) {
						if(_isActive.get() == true) {
							if(listener != null) {
								successRunnable = new Runnable() {
									public void run() {
										// Unlike _run, the raw HttpResponse is handed over, for
										// example so the caller can read its headers.
										listener.onSuccess(returnCode, message,	body, response);
									}
								};
								handler.post(successRunnable);
							}
						}
					} else {
						if(_isActive.get() == true) {
							if(listener != null) {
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
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				// Each error branch drains the body before reporting.
				HttpEntity entity = response.getEntity();
				if (entity != null) 
					entity.consumeContent();			
				procException(path + " : API가 존재 하지 않습니다.");
				return;
			} else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				HttpEntity entity = response.getEntity();
				if (entity != null) 
					entity.consumeContent();			
				procException("서버에서 알 수 없는 에러가 발생하였습니다.");
				return;
			} else {
				HttpEntity entity = response.getEntity();
				if (entity != null) 
					entity.consumeContent();			
				procException("("+statusCode+")알 수 없는 에러가 발생하였습니다.");
				return;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			procException("ClientProtocolException \n" + e.toString());
			return;
		} catch (UnknownHostException e) {
			if(_isActive.get() == true) {
				if(listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onNetworkCheck("UnknownHostException");
						}
					});
				}
			}
			return;
		} catch(ConnectTimeoutException e) {
			if(_isActive.get() == true) {
				if(listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onNetworkCheck("ConnectTimeoutException");
						}
					});
				}
			}
			return;
		} catch(SocketTimeoutException e1) {
			if(_isActive.get() == true) {
				if(listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onNetworkCheck("SocketTimeoutException");
						}
					});
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			procException("Exception \n" + e.toString());
			return;
		} finally {
			// Runs on every path, including the early returns above, so the connections are always
			// released.
			client.getConnectionManager().shutdown();
		}
		
		if(_isActive.get() == true) {
			if(listener != null) {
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
	 * Can be called from any thread. It clears the flag first so the worker stops posting,
	 * installs a no-op listener for Runnables that are already queued, and removes the stored ones
	 * from the handler.
	 */
	public void doStop() {
		_isActive.set(false);
		listener = new OnD2APIListener() {
			public void onComplete(boolean network_error, String msg) {}
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {}
			public void onFail(int returnCode, String message, String body) {}
			public void onNetworkCheck(String Exception) {}
		};
		if(completeRunnable != null)
			handler.removeCallbacks(completeRunnable);
		if(successRunnable != null)
			handler.removeCallbacks(successRunnable);
		if(failRunnable != null)
			handler.removeCallbacks(failRunnable);
	}
};
