// A plain stand-in for the push service's server (https://api.belnovex.com, GCMConstants), for tests and
// the start command only (not the real service).
// Start: java -cp <test class path> stubserver.PushServer [port]   (port 443 by default; api.belnovex.com must
// resolve to 127.0.0.1 and the JVM must trust push-truststore.p12).
// HTTPS with the self-signed certificate for api.belnovex.com in push-server.p12 (class path, password "changeit").
// It takes the SDK's form-encoded POSTs to /rest/v3/<call>.jsp, checks appid/appkey against the app's manifest
// values, keeps devices (token_idx per device token) with their tags, and records opened messages (checkPush).
// Answers are JSON objects {"code":..., "message":...} with HTTP 200; setDevice and chgDeviceToken add "token_idx".
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class PushServer {
	/** The app's keys as its manifest declares them (sent as appid and appkey). */
	public static final String APP_ID = "d2comics-standin";
	public static final String APP_SECRET = "standin-secret";

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final List<String> CALLS = Arrays.asList("setDevice", "chgDeviceToken", "setInstallApp",
			"beConnected", "setBePush", "setBeAdPush", "setTag", "removeTag", "setIdentity", "checkPush");

	/** One registered device. */
	public static class Device {
		public final String tokenIdx;
		public String token;
		public String appVersion;
		public String appIntVersion;
		public String osVersion;
		public boolean pushEnabled = true;
		public boolean adPushEnabled;
		public String identity;
		public final Set<String> tags = new LinkedHashSet<String>();

		Device(String tokenIdx) {
			this.tokenIdx = tokenIdx;
		}
	}

	/** One checkPush call: the device opened a push message. */
	public static class Opened {
		public final String tokenIdx;
		public final String msgTag;
		public final String mode;
		public final String labelCode;

		Opened(String tokenIdx, String msgTag, String mode, String labelCode) {
			this.tokenIdx = tokenIdx;
			this.msgTag = msgTag;
			this.mode = mode;
			this.labelCode = labelCode;
		}
	}

	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final List<Opened> opened = new ArrayList<Opened>();
	private final List<String> calls = new ArrayList<String>();
	private int installs;
	private int nextIdx = 1;
	private HttpsServer server;

	public void start(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = PushServer.class.getResourceAsStream("/push-server.p12");
		ks.load(in, PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/rest/v3/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	// ---- accessors for tests

	/** The registered devices, in order of registration. */
	public synchronized List<Device> devices() {
		return new ArrayList<Device>(devices.values());
	}

	/** The device with this token_idx, or null. */
	public synchronized Device device(String tokenIdx) {
		return devices.get(tokenIdx);
	}

	/** The device registered with this device token, or null. */
	public synchronized Device deviceByToken(String token) {
		for (Device d : devices.values()) {
			if (token.equals(d.token)) {
				return d;
			}
		}
		return null;
	}

	public synchronized Set<String> tags(String tokenIdx) {
		return new LinkedHashSet<String>(devices.get(tokenIdx).tags);
	}

	public synchronized String identity(String tokenIdx) {
		return devices.get(tokenIdx).identity;
	}

	public synchronized boolean pushEnabled(String tokenIdx) {
		return devices.get(tokenIdx).pushEnabled;
	}

	public synchronized boolean adPushEnabled(String tokenIdx) {
		return devices.get(tokenIdx).adPushEnabled;
	}

	/** The checkPush calls, in order. */
	public synchronized List<Opened> opened() {
		return new ArrayList<Opened>(opened);
	}

	/** The names of the calls received (e.g. "setDevice", "setTag"), in order, the refused ones included. */
	public synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	/** The number of setInstallApp calls accepted. */
	public synchronized int installs() {
		return installs;
	}

	// ---- the calls

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring("/rest/v3/".length());
		if (name.endsWith(".jsp")) {
			name = name.substring(0, name.length() - 4);
		}
		Map<String, String> p = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String answer = answer(name, p);
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The JSON answer to one call, or null for a call this server doesn't know. */
	private synchronized String answer(String name, Map<String, String> p) {
		if (!CALLS.contains(name)) {
			return null;
		}
		calls.add(name);
		if (!APP_ID.equals(p.get("appid"))) {
			return json("904", "AppKey 정보가 없거나 잘못되었습니다.", null);
		}
		if (!APP_SECRET.equals(p.get("appkey"))) {
			return json("903", "SecretKey 정보가 없거나 잘못되었습니다.", null);
		}
		if (name.equals("setDevice")) {
			String token = p.get("device");
			if (token == null || token.trim().isEmpty()) {
				return json("901", "토근 정보가 없거나 잘못되었습니다.", null);
			}
			Device d = deviceByToken(token);
			if (d != null) {
				update(d, p);
				return json("504", "이미 등록된 토큰입니다.", d.tokenIdx);
			}
			d = new Device(String.valueOf(nextIdx++));
			d.token = token;
			update(d, p);
			devices.put(d.tokenIdx, d);
			return json("200", "success", d.tokenIdx);
		}
		if (name.equals("setInstallApp")) {
			installs++;
			return json("200", "success", null);
		}
		Device d = devices.get(p.get("token_idx"));
		if (d == null) {
			return json("404", "토근 정보가 없거나 잘못되었습니다.", null);
		}
		if (name.equals("chgDeviceToken")) {
			d.token = p.get("device");
			update(d, p);
			if ("A".equals(p.get("active"))) {
				d.pushEnabled = true;
			}
			return json("200", "success", d.tokenIdx);
		} else if (name.equals("setBePush")) {
			d.pushEnabled = "A".equals(p.get("active"));
		} else if (name.equals("setBeAdPush")) {
			d.adPushEnabled = "A".equals(p.get("active"));
		} else if (name.equals("setTag")) {
			d.tags.add(p.get("tag"));
		} else if (name.equals("removeTag")) {
			d.tags.remove(p.get("tag"));
		} else if (name.equals("setIdentity")) {
			d.identity = p.get("identity");
		} else if (name.equals("checkPush")) {
			opened.add(new Opened(d.tokenIdx, p.get("msgtag"), p.get("mode"), p.get("labelcode")));
		}
		return json("200", "success", null);
	}

	private static void update(Device d, Map<String, String> p) {
		d.appVersion = p.get("appver");
		d.appIntVersion = p.get("appintver");
		d.osVersion = p.get("osver");
	}

	private static String json(String code, String message, String tokenIdx) {
		String s = "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"";
		if (tokenIdx != null) {
			s += ",\"token_idx\":\"" + tokenIdx + "\"";
		}
		return s + "}";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		new PushServer().start(port);
		System.out.println("push server on https://api.belnovex.com:" + port);
	}
}
