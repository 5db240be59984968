// Stand-in for the app's backend, for tests and the start command only (not the real server).
// Data: loads backend-data.json and holds the in-memory state (users, sessions, purchases, coupons, logs).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data {
	public static class Comic {
		public int idx, type, category, age, ct, ticketTime, prevRank, up, read, likes;
		public String title, writer, artist, desc, date, flow, text, movie;
		public boolean complete;
		public int[] days = new int[8];		// days[1..7] = updateDay1..7 (Calendar.DAY_OF_WEEK), 10 = the "10" mark
		public List<Ep> eps = new ArrayList<>();
	}

	public static class Ep {
		public int no, price, age, likes, horiz, dobira, pkgPrice, discount, pages;
		public String sub, date, free;
		public boolean login, wait, pkg, img;
	}

	/** What a user owns: bought (rent false) or rented until rentExpire (coupon or waiting ticket). */
	public static class Owned {
		public int comic, episode, price;
		public boolean rent, ticket;
		public String date, rentExpire;
	}

	public static class Coupon {
		public int uc, comic, type, episode, rentDay;
		public String expire, used, rentExpire;
	}

	public static class Log {
		public int amount, comic, episode;
		public String kind, date;
		public boolean pkg;
	}

	public static class User {
		public int idx, ct;
		public String email, password, userType = "D", uniqueId, birthday, state = "normal", withdrawDate, joined;
		public int coin, eventCoin, point;
		public List<String> devices = new ArrayList<>();
		public Map<String, Owned> owned = new LinkedHashMap<>();		// key comic:episode
		public List<Coupon> coupons = new ArrayList<>();
		public Set<Integer> favourites = new LinkedHashSet<>(), alarms = new LinkedHashSet<>(), votes = new LinkedHashSet<>(), ticket14 = new HashSet<>();
		public Set<String> bookmarks = new HashSet<>(), recommends = new HashSet<>(), promoCodes = new HashSet<>(), attendance = new HashSet<>();
		public LinkedHashMap<Integer, Integer> lastRead = new LinkedHashMap<>();	// comic -> episode, most recent last
		public Map<Integer, Long> ticketStart = new HashMap<>();		// comic -> when the waiting time started (ms)
		public Map<Integer, Integer> ticketWait = new HashMap<>();	// comic -> waiting time in seconds, if not the comic's own
		public boolean noticeAlarm = true, comicAlarm = true, totalAlarm = true;
		public String settingDate;
		public List<Log> coinLog = new ArrayList<>(), pointLog = new ArrayList<>(), buyLog = new ArrayList<>();
		public List<JSONObject> gifts = new ArrayList<>();

		public Owned owned(int comic, int episode) {
			Owned o = owned.get(comic + ":" + episode);
			if (o != null && o.rent && o.rentExpire != null && o.rentExpire.compareTo(now()) < 0)
				return null;
			return o;
		}
	}

	public String img, web;
	/** check.json as served (SplashActivity.onPatch). */
	public final JSONObject patch = new JSONObject();
	public List<Comic> comics = new ArrayList<>();
	public Map<Integer, Comic> comicMap = new HashMap<>();
	public List<JSONObject> banners, sections, events, notices, faq, coins, promoCodes, promotions;
	public Map<String, User> users = new LinkedHashMap<>();
	public Map<String, Integer> sessions = new HashMap<>();			// SID -> userIdx
	public Map<String, String[]> payloads = new HashMap<>();		// VerifyIdx -> {userIdx, CoinIdx}
	public Set<String> receipts = new LinkedHashSet<>();
	int nextUserIdx = 2000, nextUc = 9000, nextPayload = 1;
	final SecureRandom random = new SecureRandom();

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	public static String today() {
		return now().substring(0, 10);
	}

	public static String after(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000));
	}

	public static Data load() throws Exception {
		InputStream in = Data.class.getResourceAsStream("/backend-data.json");
		if (in == null)
			in = new FileInputStream(new File("stubs/server/resources/backend-data.json"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		Data d = new Data();
		d.read(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
		return d;
	}

	static List<JSONObject> list(JSONObject root, String key) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = root.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optJSONObject(i));
		return l;
	}

	void read(JSONObject root) {
		img = root.optString("img");
		web = root.optString("web");
		for (JSONObject o : list(root, "comics")) {
			Comic c = new Comic();
			c.idx = o.optInt("idx");
			c.type = o.optInt("type", 1);
			c.title = o.optString("title");
			c.writer = o.optString("writer");
			c.artist = o.optString("artist", c.writer);
			c.category = o.optInt("cat");
			c.age = o.optInt("age", 1);
			c.ct = o.optInt("ct", -1);
			c.ticketTime = o.optInt("ticketTime", 0);
			c.prevRank = o.optInt("prevRank", 0);
			c.up = o.optInt("up", 0);
			c.read = o.optInt("read");
			c.likes = o.optInt("likes");
			c.desc = o.optString("desc");
			c.date = o.optString("date");
			c.flow = o.optString("flow", "LtoR");
			c.text = o.optString("text", "");
			c.movie = o.optString("movie", null);
			c.complete = o.optBoolean("complete");
			JSONArray days = o.optJSONArray("days");
			for (int i = 0; days != null && i < days.length(); i++) {
				int day = days.optInt(i);
				if (day == 10)
					c.days[1] = 10;
				else
					c.days[day] = 1;
			}
			JSONArray eps = o.optJSONArray("eps");
			for (int i = 0; eps != null && i < eps.length(); i++) {
				JSONObject e = eps.optJSONObject(i);
				Ep ep = new Ep();
				ep.no = e.optInt("no");
				ep.sub = e.optString("sub");
				ep.price = e.optInt("price", 0);
				ep.age = e.optInt("age", 0);
				ep.likes = e.optInt("likes", 10 * ep.no);
				ep.horiz = e.optInt("horiz", 0);
				ep.dobira = e.optInt("dobira", -1);
				ep.pages = e.optInt("pages", 3);
				ep.pkg = e.optBoolean("pkg");
				ep.pkgPrice = e.optInt("pkgPrice", 0);
				ep.discount = e.optInt("discount", 0);
				ep.login = e.optBoolean("login");
				ep.wait = e.optBoolean("wait");
				ep.img = e.optBoolean("img");
				ep.free = e.optString("free", null);
				ep.date = e.optString("date", c.date);
				c.eps.add(ep);
			}
			comics.add(c);
			comicMap.put(c.idx, c);
		}
		banners = list(root, "banners");
		sections = list(root, "sections");
		events = list(root, "events");
		notices = list(root, "notices");
		faq = list(root, "faq");
		coins = list(root, "coins");
		promoCodes = list(root, "promoCodes");
		promotions = list(root, "promotions");
		for (JSONObject o : list(root, "users")) {
			User u = new User();
			u.idx = o.optInt("idx");
			u.email = o.optString("email");
			u.password = o.optString("password");
			u.userType = o.optString("userType", "D");
			u.uniqueId = o.optString("uniqueId", null);
			u.birthday = o.optString("birthDay", null);
			u.state = o.optString("state", "normal");
			u.withdrawDate = o.optString("withdrawDate", null);
			u.joined = o.optString("joined", "2024-01-01") + "T10:00:00";
			u.settingDate = u.joined;
			u.ct = o.optInt("ct", 0);
			JSONArray a = o.optJSONArray("devices");
			for (int i = 0; a != null && i < a.length(); i++)
				u.devices.add(a.optString(i));
			a = o.optJSONArray("favourites");
			for (int i = 0; a != null && i < a.length(); i++)
				u.favourites.add(a.optInt(i));
			a = o.optJSONArray("gifts");
			for (int i = 0; a != null && i < a.length(); i++)
				u.gifts.add(a.optJSONObject(i));
			// the starting balances are the history the user has so far
			addCoin(u, o.optInt("coin", 0), 0, "코인 충전", u.joined);
			addCoin(u, 0, o.optInt("eventCoin", 0), "이벤트 코인 지급", u.joined);
			addPoint(u, o.optInt("point", 0), "가입 축하 포인트", u.joined);
			a = o.optJSONArray("owned");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONArray p = a.optJSONArray(i);
				Comic c = comicMap.get(p.optInt(0));
				Ep ep = ep(c, p.optInt(1));
				addCoin(u, ep.price, 0, "코인 충전", u.joined);
				addCoin(u, -ep.price, 0, c.title + " " + ep.no + "화 구매", u.joined);
				buy(u, c, ep, u.joined);
			}
			users.put(u.email.toLowerCase(), u);
		}
		for (JSONObject o : list(root, "coupons")) {
			User u = user(o.optString("email"));
			Coupon cp = new Coupon();
			cp.uc = o.optInt("uc");
			cp.comic = o.optInt("comic");
			cp.type = o.optInt("type", 1);
			cp.episode = o.optInt("episode", 0);
			cp.rentDay = o.optInt("rentDay", 1);
			cp.expire = o.optString("expire");
			u.coupons.add(cp);
		}
	}

	// ---- look-ups ----

	public User user(String email) {
		return email == null ? null : users.get(email.toLowerCase());
	}

	public User userByIdx(int idx) {
		for (User u : users.values())
			if (u.idx == idx)
				return u;
		return null;
	}

	public User userByUnique(String uniqueId) {
		for (User u : users.values())
			if (uniqueId.equals(u.uniqueId))
				return u;
		return null;
	}

	public User userByEventIdx(String eventUserIdx) {
		for (User u : users.values())
			if (eventUserIdx(u).equals(eventUserIdx))
				return u;
		return null;
	}

	public static String eventUserIdx(User u) {
		return "EU" + u.idx;
	}

	public static Ep ep(Comic c, int no) {
		if (c != null)
			for (Ep e : c.eps)
				if (e.no == no)
					return e;
		return null;
	}

	public User register(String email, String password, String userType, String uniqueId) {
		User u = new User();
		u.idx = ++nextUserIdx;
		u.email = email;
		u.password = password;
		u.userType = userType;
		u.uniqueId = uniqueId;
		u.joined = now();
		u.settingDate = u.joined;
		users.put(email.toLowerCase(), u);
		return u;
	}

	public String newSession(User u) {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		sessions.put(sb.toString(), u.idx);
		return sb.toString();
	}

	public String newPayload(User u, String coinIdx) {
		String id = "VP" + (nextPayload++) + "-" + Integer.toHexString(random.nextInt(0xffff));
		payloads.put(id, new String[] { "" + u.idx, coinIdx });
		return id;
	}

	public JSONObject coinProduct(String coinIdx) {
		for (JSONObject o : coins)
			if (o.optString("id").equals(coinIdx))
				return o;
		return null;
	}

	// ---- rules shared by the APIs ----

	/** true when the episode costs nothing now (no price, or its free date has come). */
	public static boolean free(Ep e) {
		return e.price == 0 || (e.free != null && e.free.compareTo(today()) <= 0);
	}

	public void addCoin(User u, int coin, int eventCoin, String kind, String date) {
		if (coin == 0 && eventCoin == 0)
			return;
		u.coin += coin;
		u.eventCoin += eventCoin;
		Log l = new Log();
		l.amount = coin + eventCoin;
		l.kind = kind;
		l.date = date;
		u.coinLog.add(l);
	}

	public void addPoint(User u, int point, String kind, String date) {
		if (point == 0)
			return;
		u.point += point;
		Log l = new Log();
		l.amount = point;
		l.kind = kind;
		l.date = date;
		u.pointLog.add(l);
	}

	/** Pays with event coins first, then coins. The caller has checked the balance. */
	public void pay(User u, int price, String kind, String date) {
		int fromEvent = Math.min(u.eventCoin, price);
		u.eventCoin -= fromEvent;
		u.coin -= price - fromEvent;
		Log l = new Log();
		l.amount = -price;
		l.kind = kind;
		l.date = date;
		u.coinLog.add(l);
	}

	public Owned buy(User u, Comic c, Ep e, String date) {
		Owned o = new Owned();
		o.comic = c.idx;
		o.episode = e.no;
		o.price = e.price;
		o.date = date;
		u.owned.put(c.idx + ":" + e.no, o);
		Log l = new Log();
		l.amount = e.price;
		l.comic = c.idx;
		l.episode = e.no;
		l.pkg = e.pkg;
		l.date = date;
		u.buyLog.add(l);
		return o;
	}

	public Owned rent(User u, Comic c, Ep e, int days, boolean ticket) {
		Owned o = new Owned();
		o.comic = c.idx;
		o.episode = e.no;
		o.rent = true;
		o.ticket = ticket;
		o.date = now();
		o.rentExpire = after(days * 86400L);
		u.owned.put(c.idx + ":" + e.no, o);
		return o;
	}

	/** Gives one gift (LoginGift, promotion code) and returns it as the app reads it (Gift). */
	public JSONObject give(User u, JSONObject g, String kind) throws Exception {
		int type = g.optInt("productType");
		JSONObject out = new JSONObject();
		out.put("productType", type);
		if (type == 2) {
			Coupon cp = new Coupon();
			cp.uc = ++nextUc;
			cp.comic = g.optInt("comic");
			cp.type = g.optInt("couponType", 1);
			cp.episode = g.optInt("episode", 0);
			cp.rentDay = g.optInt("rentDay", 1);
			cp.expire = after(30 * 86400L);
			u.coupons.add(cp);
			Comic c = comicMap.get(cp.comic);
			JSONObject cl = new JSONObject();
			cl.put("accessAge", c.age);
			cl.put("thumbnailPath", thumb(c, "t"));
			cl.put("worldFlag", false);
			cl.put("couponDesc", kind);
			cl.put("couponName", couponName(cp));
			cl.put("couponEpisode", couponEpisode(cp));
			cl.put("rentDay", cp.rentDay);
			cl.put("expireDate", cp.expire);
			out.put("couponList", cl);
		} else {
			int n = g.optInt("goods");
			if (type == 1)
				addPoint(u, n, g.optString("desc", kind), now());
			else
				addCoin(u, 0, n, g.optString("desc", kind), now());
			out.put("goods", n);
			out.put("desc", g.optString("desc", kind));
		}
		return out;
	}

	public String couponName(Coupon cp) {
		Comic c = comicMap.get(cp.comic);
		return c.title + (cp.type == 1 ? " 무료 쿠폰" : " 대여 쿠폰");
	}

	public static String couponEpisode(Coupon cp) {
		return cp.type == 1 ? "1편 선택" : cp.episode + "화";
	}

	/** Image URL of a comic: kind t thumbnail, b/d/e banners, c rank, k square. */
	public String thumb(Comic c, String kind) {
		switch (kind) {
		case "b": return img + "c" + c.idx + "_b_720x320.png";
		case "c": return img + "c" + c.idx + "_c_300x300.png";
		case "d": return img + "c" + c.idx + "_d_720x720.png";
		case "e": return img + "c" + c.idx + "_e_720x400.png";
		case "k": return img + "c" + c.idx + "_k_240x240.png";
		default: return img + "c" + c.idx + "_t_240x348.png";
		}
	}
}
