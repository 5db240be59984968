// Stand-in for the app's backend, for tests and the start command only (not the real server).
// Start: java -cp <test class path> stubserver.BackendServer [port]   (port 80 by default; the app's
// hosts api.comics-app.example, image.app.example, www.comics-app.example must resolve to 127.0.0.1).
// BackendServer: HTTP transport, AES envelope, sessions, routing, patch file, placeholder images, web pages.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	static final String KEY = "YOUR_AES256_KEY_PLACEHOLDER_HERE";

	/** One API request: decrypted parameters and the session's user (null when there is none). */
	public static class Req {
		public final Data d;
		public final Map<String, String> p;
		final String sid;
		public final Data.User user;

		Req(Data d, Map<String, String> p, String sid) {
			this.d = d;
			this.p = p;
			this.sid = sid;
			Integer idx = sid == null ? null : d.sessions.get(sid);
			this.user = idx == null ? null : d.userByIdx(idx);
		}

		public String p(String k, String def) {
			String v = p.get(k);
			return v == null ? def : v;
		}

		public int num(String k, int def) {
			try {
				return Integer.parseInt(p.get(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** The logged-in user; 11 without a cookie, 38 for a cookie the server doesn't know, 33 for a withdrawn member. */
		public Data.User need() {
			if (user == null)
				throw new Fail(sid == null ? 11 : 38);
			if (user.state.equals("withdrawn"))
				throw new Fail(33);
			return user;
		}
	}

	/** An answer: HTTP 200 for success codes, 400 for error codes. */
	public static class Res {
		int status = 200, rc;
		String message, cookie;
		Object body;		// JSONObject, JSONArray or JSON text
	}

	public static class Fail extends RuntimeException {
		final int rc;

		public Fail(int rc) {
			super("ReturnCode " + rc);
			this.rc = rc;
		}
	}

	interface Api {
		Res call(Req r) throws Exception;
	}

	public static Res ok(Object body) {
		return ok(0, null, body);
	}

	public static Res ok(int rc, String message, Object body) {
		Res r = new Res();
		r.rc = rc;
		r.message = message;
		r.body = body;
		return r;
	}

	static final Map<Integer, String> MESSAGES = new HashMap<>();
	static {
		MESSAGES.put(11, "로그인이 필요합니다.");
		MESSAGES.put(13, "서버 점검중입니다.");
		MESSAGES.put(33, "탈퇴 회원입니다.");
		MESSAGES.put(34, "존재하지 않는 회원입니다.");
		MESSAGES.put(35, "비밀 번호가 일치하지 않습니다.");
		MESSAGES.put(37, "결과값이 없습니다.");
		MESSAGES.put(38, "세션이 만료되었습니다.");
		MESSAGES.put(39, "잔액이 부족합니다.");
		MESSAGES.put(43, "투표할 수 없는 작품입니다.");
		MESSAGES.put(47, "이미 구매한 항목입니다.");
		MESSAGES.put(48, "허용하는 디바이스 갯수를 넘었습니다.");
		MESSAGES.put(52, "15세 이상 이용 가능한 콘텐츠입니다.");
		MESSAGES.put(53, "생년월일 인증이 필요합니다.");
		MESSAGES.put(60, "19세 이상 이용 가능한 콘텐츠입니다.");
		MESSAGES.put(61, "이미 처리된 영수증입니다.");
		MESSAGES.put(62, "영수증 검증에 실패했습니다.");
		MESSAGES.put(63, "상품 정보가 일치하지 않습니다.");
		MESSAGES.put(71, "코믹GT 서비스 계정으로 가입한 회원입니다.");
		MESSAGES.put(72, "네이버 계정으로 가입한 회원입니다.");
		MESSAGES.put(73, "페이스북 계정으로 가입한 회원입니다.");
		MESSAGES.put(74, "구글 계정으로 가입한 회원입니다.");
		MESSAGES.put(90, "이미 사용한 코드입니다.");
		MESSAGES.put(91, "유효하지 않은 코드입니다.");
		MESSAGES.put(92, "만료된 코드입니다.");
		MESSAGES.put(93, "이미 사용한 쿠폰입니다.");
		MESSAGES.put(94, "사용할 수 없는 쿠폰입니다.");
		MESSAGES.put(95, "쿠폰 사용 조건을 확인해 주세요.");
	}

	// ---- state and switches ----

	public final Data data;
	/** Every /api/ call received, as "METHOD /path", in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Api> routes = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	volatile boolean maintenance;
	HttpServer server;
	ExecutorService executor;

	public BackendServer() throws Exception {
		data = Data.load();
		data.patch.put("android_need_patch", "1.0");
		data.patch.put("android_latest_version", "1.0");
		data.patch.put("google_play_host_1.0", "api.comics-app.example");
		data.patch.put("web_host", data.web);
		data.patch.put("under_maintenance", false);
		AccountApi.register(routes);
		BrowseApi.register(routes);
		ContentApi.register(routes);
		WalletApi.register(routes);
		MyApi.register(routes);
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = new BackendServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("stub backend on 127.0.0.1:" + s.server.getAddress().getPort());
	}

	public void start(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		server = null;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Every /api/ call answers ReturnCode 13 (maintenance) while on. */
	public void setMaintenance(boolean on) {
		maintenance = on;
	}

	/**
	 * Changes a key of check.json: "android_need_patch" (a version above "1.0" forces the update dialog),
	 * "under_maintenance" (true: the maintenance notice), "android_latest_version" (My/Setting's Version).
	 */
	public void setPatch(String key, Object value) {
		synchronized (data) {
			try {
				data.patch.put(key, value);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/** Forgets every session, so the next call with an old cookie gets 38. */
	public void expireSessions() {
		synchronized (data) {
			data.sessions.clear();
		}
	}

	public Data.User user(String email) {
		synchronized (data) {
			return data.user(email);
		}
	}

	/** true when the user owns the episode now (bought, or rented and not expired). */
	public boolean owns(String email, int comic, int episode) {
		synchronized (data) {
			return data.user(email).owned(comic, episode) != null;
		}
	}

	// ---- cipher (same convention as the app: AES/CBC/PKCS5Padding, IV = first 16 key bytes, Base64) ----

	static Cipher cipher(int mode) throws Exception {
		byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
		return c;
	}

	public static String encrypt(String plain) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String enc) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8);
	}

	// ---- transport ----

	static String formValue(String form, String name) {
		if (form == null)
			return null;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	/** The plain text "k=v&k=v" split on & and the first = of each pair; values are not decoded. */
	static Map<String, String> params(String plain) {
		Map<String, String> m = new HashMap<>();
		if (plain == null || plain.isEmpty())
			return m;
		for (String pair : plain.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				m.put(pair, "");
			else
				m.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return m;
	}

	static String sessionId(String cookie) {
		if (cookie == null)
			return null;
		String first = cookie.split(";")[0].trim();
		int eq = first.indexOf('=');
		String value = eq < 0 ? first : first.substring(eq + 1).trim();
		if (value.isEmpty() || value.equals("undefined"))
			return null;
		return value;
	}

	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/"))
				api(ex, path);
			else
				web(ex, path);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignore) {
			}
		} finally {
			ex.close();
		}
	}

	void api(HttpExchange ex, String path) throws Exception {
		String method = ex.getRequestMethod();
		String form;
		if (method.equals("POST") || method.equals("PATCH"))
			form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		else
			form = ex.getRequestURI().getRawQuery();
		String mParam = formValue(form, "mParam");
		Api api = routes.get(method + " " + path);
		calls.add(method + " " + path);
		if (api == null) {
			send(ex, 404, "text/plain", "no such api".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Res res;
		if (maintenance) {
			res = ok(13, MESSAGES.get(13), null);
			res.status = 400;
		} else {
			String plain = mParam == null || mParam.isEmpty() ? "" : decrypt(mParam);
			String sid = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
			synchronized (data) {
				try {
					res = api.call(new Req(data, params(plain), sid));
				} catch (Fail f) {
					res = ok(f.rc, MESSAGES.getOrDefault(f.rc, "요청을 처리하지 못했습니다."), null);
					res.status = 400;
				}
			}
		}
		JSONObject env = new JSONObject();
		env.put("ReturnCode", res.rc);
		if (res.message != null)
			env.put("Message", encrypt(res.message));
		if (res.body != null)
			env.put("Body", encrypt(res.body.toString()));
		if (res.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + res.cookie + "; path=/");
		send(ex, res.status, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	// ---- everything that is not /api/: patch file, images, css, web pages ----

	void web(HttpExchange ex, String path) throws Exception {
		String query = ex.getRequestURI().getRawQuery();
		if (path.equals("/patch/check.json")) {
			String text;
			synchronized (data) {
				text = data.patch.toString();
			}
			send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
			send(ex, 200, "image/png", image(path));
		} else if (path.endsWith(".css")) {
			send(ex, 200, "text/css", "body{font-family:sans-serif;margin:8px;} img{max-width:100%;}".getBytes(StandardCharsets.UTF_8));
		} else {
			String html;
			synchronized (data) {
				html = WebPages.page(data, path, query);
			}
			if (html == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)\\.(png|jpg)$");

	/** A solid placeholder PNG: colour from the name, size from a "_WxH" suffix (240x240 without one). */
	byte[] image(String path) throws Exception {
		synchronized (images) {
			byte[] b = images.get(path);
			if (b != null)
				return b;
			int w = 240, h = 240;
			Matcher m = SIZE.matcher(path);
			if (m.find()) {
				w = Math.min(2000, Math.max(1, Integer.parseInt(m.group(1))));
				h = Math.min(3000, Math.max(1, Integer.parseInt(m.group(2))));
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			String id = name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
			Color c = Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
			BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setColor(c);
			g.fillRect(0, 0, w, h);
			g.setColor(c.darker());
			g.fillRect(0, h - Math.max(2, h / 12), w, Math.max(2, h / 12));	// a darker band tells the kinds of one id apart by height
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			b = out.toByteArray();
			images.put(path, b);
			return b;
		}
	}
}
