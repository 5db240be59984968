package com.belnovex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to the push server.
 *
 * Wire format:
 * - Request: POST to the endpoint URL from GCMConstants (https://api.belnovex.com/rest/v3/xxx.jsp),
 *   Content-Type "application/x-www-form-urlencoded; charset=UTF-8". The body holds the params map
 *   as key=value pairs joined by '&', keys and values URL-encoded as UTF-8; numbers are sent as
 *   their decimal text (for example appintver=12, timezone=540).
 * - Response: a JSON object, normally with HTTP status 200:
 *     {"code":"200", "message":"...", ...}
 *   code is the result code as text. setDevice.jsp and chgDeviceToken.jsp also answer
 *   "token_idx" (the server's index of the device, as text). Other keys are up to the call; the
 *   whole object is handed to ObjectListener.onComplete.
 * - Codes "200", "201" and "504" go to onComplete, every other code to onError(code, message).
 *   An answer without a JSON "code" gives onError with the HTTP status and its reason phrase, or,
 *   when the status is 200, "908" (below).
 * - Errors made here: "905" no network (NETWORK_DISCONNECTED), "906" host not found
 *   (UNKNOWN_HOST), "907" any other connection or I/O failure (the exception's text),
 *   "908" an answer that is not a JSON object (INVALID_DATA).
 *
 * Requests go out one at a time, in the order they were made, on a worker thread. Listeners are
 * called on the main thread.
 */
public class NetworkUtility {

	public static interface ObjectListener {
		void onComplete(String code, String msg, JSONObject obj);
		void onError(String code, String msg);
	}

	public static interface NetworkDeviceListener {
		void onComplete(String code, String msg, String token_idx);
		void onError(String code, String msg);
	}

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BelnoVex network");
			t.setDaemon(true);
			return t;
		}
	});

	private Context context;
	private Handler handler;

	public NetworkUtility(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}

	protected void setDevice(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
		sendDevice(url, params, listener);
	}

	protected void chgDeviceToken(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
		sendDevice(url, params, listener);
	}

	protected void setBePushApp(String url, HashMap<String, Object> params, ObjectListener listener) {
		sendObject(url, params, listener);
	}

	protected void setInstallApp(String url, HashMap<String, Object> params, ObjectListener listener) {
		sendObject(url, params, listener);
	}

	protected void beConnected(String url, HashMap<String, Object> params, ObjectListener listener) {
		sendObject(url, params, listener);
	}

	/**
	 * A call whose answer goes to an ObjectListener with the whole JSON answer.
	 */
	protected void sendObject(final String url, final HashMap<String, Object> params, final ObjectListener listener) {
		send(url, params, new Answer() {
			public void onAnswer(final String code, final String msg, final JSONObject obj) {
				handler.post(new Runnable() {
					public void run() {
						if (listener == null) {
							return;
						}
						if (obj != null && isComplete(code)) {
							listener.onComplete(code, msg, obj);
						} else {
							listener.onError(code, msg);
						}
					}
				});
			}
		});
	}

	/**
	 * A registration call whose answer goes to a NetworkDeviceListener with the token_idx.
	 */
	private void sendDevice(final String url, final HashMap<String, Object> params, final NetworkDeviceListener listener) {
		send(url, params, new Answer() {
			public void onAnswer(final String code, final String msg, final JSONObject obj) {
				handler.post(new Runnable() {
					public void run() {
						if (listener == null) {
							return;
						}
						if (obj != null && isComplete(code)) {
							listener.onComplete(code, msg, obj.optString("token_idx"));
						} else {
							listener.onError(code, msg);
						}
					}
				});
			}
		});
	}

	private static boolean isComplete(String code) {
		return code.equals("200") || code.equals("201") || code.equals("504");
	}

	/** Result of one request on the worker thread; obj is null for errors made here. */
	private interface Answer {
		void onAnswer(String code, String msg, JSONObject obj);
	}

	private void send(final String url, final HashMap<String, Object> params, final Answer answer) {
		if (!new NetworkInfo(context).isConnectedNetwork()) {
			answer.onAnswer("905", GCMConstants.NETWORK_DISCONNECTED, null);
			return;
		}

		worker.execute(new Runnable() {
			public void run() {
				HttpsURLConnection conn = null;
				try {
					byte[] body = formBody(params).getBytes("UTF-8");
					GCMConstants.showLog("request " + url + " " + params);

					conn = (HttpsURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					conn.setRequestProperty("Accept", "application/json");
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();

					int status = conn.getResponseCode();
					InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
					String text = in == null ? "" : readAll(in);
					GCMConstants.showLog("response " + url + " " + status + " " + text);

					JSONObject obj = null;
					String code = null;
					try {
						obj = new JSONObject(text);
						if (obj.has("code")) {
							code = obj.optString("code");
						}
					} catch (JSONException e) {
					}
					if (code == null) {
						if (status != HttpsURLConnection.HTTP_OK) {
							answer.onAnswer(String.valueOf(status), conn.getResponseMessage(), null);
						} else {
							answer.onAnswer("908", GCMConstants.INVALID_DATA, null);
						}
						return;
					}
					answer.onAnswer(code, obj.optString("message"), obj);
				} catch (UnknownHostException e) {
					answer.onAnswer("906", GCMConstants.UNKNOWN_HOST, null);
				} catch (IOException e) {
					answer.onAnswer("907", String.valueOf(e.getMessage()), null);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private static String formBody(HashMap<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
