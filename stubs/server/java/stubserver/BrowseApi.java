// Stand-in for the app's backend, for tests and the start command only (not the real server).
// BrowseApi: comic lists (type, weekday, rank, search, sort), home favourites, banners, events, notices, FAQ.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.BackendServer.Api;
import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Req;
import stubserver.BackendServer.Res;
import stubserver.Data.Comic;
import stubserver.Data.User;

class BrowseApi {
	static final String[] RANK_CODES = { "new", "best", "view", "novel", "action", "romance", "humor", "complete" };

	static void register(Map<String, Api> m) {
		m.put("GET /api/ComicsList", BrowseApi::comicsList);
		m.put("GET /api/ComicsList/ComicsWeekList", BrowseApi::weekList);
		m.put("GET /api/ComicsList/ComicsRankList", r -> contents(rank(r.d, r.num("listMode", 3), r.p("limitCount", "false").equalsIgnoreCase("true") ? 10 : 1000), r.d));
		m.put("GET /api/ComicsList/ComicsRankData", BrowseApi::rankData);
		m.put("GET /api/ComicsList/Search", BrowseApi::search);
		m.put("GET /api/ComicsList/RandComics", BrowseApi::randComics);
		m.put("GET /api/Home/FavoriteComics", BrowseApi::favoriteComics);
		m.put("GET /api/Banner/MainBannerList", BrowseApi::mainBanners);
		m.put("GET /api/Banner/BottomBannerList", BrowseApi::bottomBanners);
		m.put("GET /api/Banner/RecommendSectionBanner", BrowseApi::sections);
		m.put("GET /api/Banner/DailyRecommendBanner", BrowseApi::dailyBanner);
		m.put("GET /api/Banner/NovelSubBanner", BrowseApi::novelSubBanners);
		m.put("GET /api/Login/Banner", BrowseApi::loginBanner);
		m.put("GET /api/ComicsList/ViewerBanner", BrowseApi::viewerBanners);
		m.put("GET /api/ComicsList/ViewerBannerPopup", BrowseApi::viewerBannerPopup);
		m.put("POST /api/Event", BrowseApi::attendance);
		m.put("GET /api/Event/List", BrowseApi::eventList);
		m.put("GET /api/Notice", BrowseApi::notices);
		m.put("GET /api/Notice/Detail", BrowseApi::noticeDetail);
	}

	// ---- comic JSON (D2Util.comicParse) ----

	static int viewRank(Data d, Comic c) {
		int pos = 1;
		for (Comic o : d.comics)
			if (o.read > c.read)
				pos++;
		return pos;
	}

	static JSONObject comic(Data d, Comic c) throws Exception {
		JSONObject o = new JSONObject();
		o.put("comicsIdx", c.idx);
		o.put("comicsType", c.type);
		o.put("eventFlag", promotions(d, c.idx).isEmpty() ? 0 : 1);
		o.put("Alarm", c.up);
		o.put("accessAge", c.age);
		o.put("Category", c.category);
		o.put("Title", c.title);
		o.put("Contents", c.desc);
		o.put("readCount", c.read);
		o.put("recommendCount", c.likes);
		o.put("Writer", c.writer);
		o.put("Artist", c.artist);
		o.put("thumbnailPath", d.thumb(c, "t"));
		o.put("thumbnailPathB", d.thumb(c, "b"));
		o.put("thumbnailPathC", d.thumb(c, "c"));
		o.put("thumbnailPathD", d.thumb(c, "d"));
		o.put("thumbnailPathE", d.thumb(c, "e"));
		o.put("WthumbnailPathK", d.thumb(c, "k"));
		o.put("WorldFlag", false);
		o.put("Complete", c.complete);
		for (int i = 1; i <= 7; i++)
			o.put("updateDay" + i, c.days[i]);
		o.put("updateDay10Color", c.days[1] > 9 ? 1 : 0);
		o.put("curEpisodeCnt", c.eps.size());
		o.put("regDate", c.date);
		int now = viewRank(d, c);
		o.put("comicsRank", c.prevRank == 0 || c.prevRank == now ? "-" : now < c.prevRank ? "UP" : "DN");
		o.put("ticketTime", c.ticketTime);
		boolean discount = false, pkg = false;
		for (Data.Ep e : c.eps) {
			discount |= e.discount > 0;
			pkg |= e.pkg;
		}
		o.put("isDiscountEvent", discount);
		o.put("isPackageEvent", pkg);
		o.put("isCouponEvent", false);
		o.put("isPromotionEvent", !promotions(d, c.idx).isEmpty());
		o.put("isComplete", c.complete);
		o.put("episodeCount", c.eps.size());
		return o;
	}

	static List<JSONObject> promotions(Data d, int comic) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : d.promotions)
			if (p.optInt("comic") == comic)
				l.add(p);
		return l;
	}

	static JSONArray array(Data d, List<Comic> l) throws Exception {
		JSONArray a = new JSONArray();
		for (Comic c : l)
			a.put(comic(d, c));
		return a;
	}

	/** {totalCount, Contents:[Comic]}, or 37 when the list is empty. */
	static Res contents(List<Comic> l, Data d) throws Exception {
		if (l.isEmpty())
			throw new Fail(37);
		return BackendServer.ok(new JSONObject().put("totalCount", l.size()).put("Contents", array(d, l)));
	}

	static List<Comic> filter(Data d, Predicate<Comic> p) {
		List<Comic> l = new ArrayList<>();
		for (Comic c : d.comics)
			if (p.test(c))
				l.add(c);
		return l;
	}

	static Comparator<Comic> sort(int sortBy) {
		switch (sortBy) {
		case 1: return Comparator.comparingInt((Comic c) -> -c.likes);		// 인기순
		case 2: return Comparator.comparing((Comic c) -> c.date).reversed();	// 최신순
		case 3: return Comparator.comparingInt((Comic c) -> -c.read);		// 조회순
		default: return Comparator.comparingInt((Comic c) -> c.idx);
		}
	}

	/** updateDay: 1..7 weekday (Calendar.DAY_OF_WEEK), 8 complete, 10 the "10" titles, 0/99 all. */
	static boolean onDay(Comic c, int day) {
		if (day >= 1 && day <= 7)
			return c.days[day] > 0;
		if (day == 8)
			return c.complete;
		if (day == 10)
			return c.days[1] > 9;
		return true;
	}

	static Res comicsList(Req r) throws Exception {
		int type = r.num("comicsType", 99), state = r.num("nSortBy", 0), day = r.num("updateDay", 0);
		List<Comic> l = filter(r.d, c -> (type == 99 || c.type == type) && onDay(c, day)
				&& (state == 1 ? !c.complete : state == 3 ? c.complete : true));
		l.sort(sort(r.num("nSortBy2", 1)));
		return contents(l, r.d);
	}

	static Res weekList(Req r) throws Exception {
		int type = r.num("comicsType", 99), day = r.num("updateDay", 99);
		List<Comic> l = filter(r.d, c -> (type == 99 || c.type == type) && onDay(c, day));
		l.sort(sort(3));
		return contents(l, r.d);
	}

	/** listMode: 0 new, 1 best, 3 view, 4 novel, 5 action, 6 romance, 7 humor, 8 complete. */
	static List<Comic> rank(Data d, int mode, int limit) {
		List<Comic> l;
		switch (mode) {
		case 4: l = filter(d, c -> c.type == 3); break;
		case 5: l = filter(d, c -> c.category == 1); break;
		case 6: l = filter(d, c -> c.category == 2); break;
		case 7: l = filter(d, c -> c.category == 3); break;
		case 8: l = filter(d, c -> c.complete); break;
		default: l = filter(d, c -> true);
		}
		l.sort(sort(mode == 0 ? 2 : mode == 1 ? 1 : 3));
		return l.size() > limit ? l.subList(0, limit) : l;
	}

	static Res rankData(Req r) throws Exception {
		JSONArray ranks = new JSONArray();
		for (int i = 0; i < RANK_CODES.length; i++) {
			int mode = i < 2 ? i : i + 1;
			ranks.put(new JSONObject().put("pos", i + 1).put("code", RANK_CODES[i]).put("Contents", array(r.d, rank(r.d, mode, 5))));
		}
		return BackendServer.ok(new JSONObject().put("count", ranks.length()).put("Ranks", ranks));
	}

	static Res search(Req r) throws Exception {
		String word = r.p("keyWord", "").trim().toLowerCase();
		if (word.isEmpty())
			throw new Fail(37);
		List<Comic> l = filter(r.d, c -> c.title.toLowerCase().contains(word) || c.writer.toLowerCase().contains(word)
				|| c.artist.toLowerCase().contains(word));
		l.sort(sort(3));
		return contents(l, r.d);
	}

	static Res randComics(Req r) throws Exception {
		int type = r.num("requestType", 1), idx = r.num("comicsIdx", 0);
		List<Comic> l = filter(r.d, c -> c.type == type && c.idx != idx);
		l.sort(sort(1));
		return contents(l, r.d);
	}

	static Res favoriteComics(Req r) throws Exception {
		User u = r.need();
		List<Comic> l = new ArrayList<>();
		for (int idx : u.favourites)
			l.add(r.d.comicMap.get(idx));
		if (l.isEmpty())
			throw new Fail(37);
		return BackendServer.ok(array(r.d, l));
	}

	// ---- banners (each endpoint has its own keys) ----

	static List<JSONObject> banners(Data d, String type) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : d.banners)
			if (o.optString("type").equals(type))
				l.add(o);
		return l;
	}

	static String image(Data d, JSONObject b) {
		return d.img + "bn" + d.banners.indexOf(b) + "_" + b.optString("type") + "_" + b.optInt("w", 720) + "x" + b.optInt("h", 320) + ".png";
	}

	static Res array(JSONArray a) throws Exception {
		if (a.length() == 0)
			throw new Fail(37);
		return BackendServer.ok(a);
	}

	static Res mainBanners(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject b : banners(r.d, "main"))
			a.put(new JSONObject().put("link", b.optString("url")).put("linkOption1", String.valueOf(b.optInt("comic")))
					.put("linkOption2", String.valueOf(b.optInt("option"))).put("ImagePath", image(r.d, b))
					.put("Navi_Text", b.optString("text")).put("RightSlideImagePath", r.d.img + "bn" + r.d.banners.indexOf(b) + "_side_200x320.png"));
		return array(a);
	}

	static Res bottomBanners(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject b : banners(r.d, "bottom"))
			a.put(new JSONObject().put("bannerType", b.optString("kind")).put("linkUrl", b.optString("url"))
					.put("linkIdx1", b.has("comic") ? b.optInt("comic") : b.optInt("option")).put("imagePath", image(r.d, b)));
		return array(a);
	}

	static Res sections(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject s : r.d.sections) {
			JSONObject o = new JSONObject().put("SECTION_NO", s.optInt("no")).put("TITLE", s.optString("title")).put("BANNER_TYPE", s.optInt("type"));
			JSONArray items = s.optJSONArray("items");
			for (int i = 0; i < items.length() && i < 3; i++) {
				JSONObject it = items.optJSONObject(i);
				int n = i + 1;
				Comic c = r.d.comicMap.get(it.optInt("comic"));
				if (c != null) {
					o.put("IMG_PATH" + n, s.optInt("type") == 0 ? r.d.thumb(c, "t") : r.d.thumb(c, "b"));
					o.put("LINK_" + n, c.idx);
					o.put("COMICSTYPE" + n, c.type);
					o.put("SUBTITLE" + n, c.title);
					o.put("SUB_TEXT" + n, c.writer);
				} else {
					o.put("IMG_PATH" + n, r.d.img + "sec" + s.optInt("no") + "_" + n + "_720x320.png");
					o.put("LINK_" + n, it.optInt("option"));
					o.put("SUBTITLE" + n, it.optString("sub"));
				}
				o.put("WORLDFLAG" + n, 0);
				o.put("EPISODEIDX" + n, it.has("episode") ? it.optInt("episode") : it.optInt("option"));
				o.put("APP_LINK" + n, it.optString("url"));
				o.put("WEB_APP_LINK" + n, "");
			}
			a.put(o);
		}
		return array(a);
	}

	static Res dailyBanner(Req r) throws Exception {
		int day = r.num("updateDay", 0);
		List<Comic> l = filter(r.d, c -> onDay(c, day));
		if (l.isEmpty())
			throw new Fail(37);
		l.sort(sort(3));
		Comic c = l.get(0);
		return BackendServer.ok(new JSONObject().put("linkUrl", "").put("linkIdx", c.idx).put("imagePath", r.d.thumb(c, "b"))
				.put("Alarm", c.up).put("regDate", c.date));
	}

	static Res novelSubBanners(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject b : banners(r.d, "novelsub"))
			a.put(new JSONObject().put("DISPLAYORDER", b.optInt("order")).put("linkUrl", b.optString("url"))
					.put("LINK_OPTION1", b.optInt("comic")).put("LINK_OPTION2", b.optInt("option")).put("imagePath", image(r.d, b)));
		return array(a);
	}

	static Res loginBanner(Req r) throws Exception {
		List<JSONObject> l = banners(r.d, "login");
		if (l.isEmpty())
			throw new Fail(37);
		JSONObject b = l.get(0);
		return BackendServer.ok(new JSONObject().put("linkUrl", b.optString("url")).put("linkIdx", b.has("comic") ? b.optInt("comic") : b.optInt("option"))
				.put("imagePath", image(r.d, b)));
	}

	static Res viewerBanners(Req r) throws Exception {
		int comic = r.num("comicsIdx", 0);
		JSONArray a = new JSONArray();
		for (JSONObject b : banners(r.d, "viewer"))
			if (b.optInt("comic") != comic || comic == 0)
				a.put(new JSONObject().put("linkUrl", b.optString("url")).put("linkIdx1", String.valueOf(b.optInt("comic")))
						.put("linkIdx2", String.valueOf(b.optInt("option"))).put("imagePath", image(r.d, b)).put("bannerType", b.optString("kind"))
						.put("ImageSizeWidth", String.valueOf(b.optInt("w", 720))).put("ImageSizeHeight", String.valueOf(b.optInt("h", 320))));
		return array(a);
	}

	static Res viewerBannerPopup(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject b : banners(r.d, "popup"))
			a.put(new JSONObject().put("LINKURL", b.optString("url")).put("LINK_COMICIDX", String.valueOf(b.optInt("comic")))
					.put("LINK_EPISODEIDX", String.valueOf(b.optInt("option"))).put("IMAGEPATH", image(r.d, b)).put("bannerType", b.optString("kind")));
		return array(a);
	}

	// ---- events, notices, FAQ ----

	static boolean running(JSONObject e) {
		String today = Data.today();
		return e.optString("start").compareTo(today) <= 0 && e.optString("end").compareTo(today) >= 0;
	}

	/** POST /api/Event: the attendance reward, once a day; 400 (nothing to announce) otherwise. */
	static Res attendance(Req r) throws Exception {
		User u = r.need();
		for (JSONObject e : r.d.events)
			if (e.optInt("point") > 0 && running(e) && u.attendance.add(e.optInt("idx") + "/" + Data.today())) {
				r.d.addPoint(u, e.optInt("point"), e.optString("title"), Data.now());
				return BackendServer.ok(0, e.optString("title") + ": " + e.optInt("point") + "포인트가 지급되었습니다.", null);
			}
		throw new Fail(37);
	}

	static JSONArray page(List<JSONObject> l, Req r) throws Exception {
		int size = Math.max(1, r.num("pageSize", 50)), from = (Math.max(1, r.num("curPage", 1)) - 1) * size;
		JSONArray a = new JSONArray();
		for (int i = from; i < l.size() && i < from + size; i++)
			a.put(l.get(i));
		return a;
	}

	static Res eventList(Req r) throws Exception {
		boolean past = r.num("viewType", 1) == 2;
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject e : r.d.events)
			if (past ? e.optString("end").compareTo(Data.today()) < 0 : running(e))
				l.add(new JSONObject().put("eventIdx", e.optInt("idx")).put("Title", e.optString("title"))
						.put("startDate", e.optString("start")).put("endDate", e.optString("end"))
						.put("appImageUrl", r.d.img + "ev" + e.optInt("idx") + "_720x300.png")
						.put("appLinkUrl", r.d.web + "/event/" + e.optInt("idx")).put("loginChk", e.optBoolean("login")));
		l.sort(Comparator.comparing((JSONObject o) -> o.optString("startDate")).reversed());
		return array(page(l, r));
	}

	static Res notices(Req r) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		if (r.num("noticeType", 0) == 1) {
			for (JSONObject f : r.d.faq)
				l.add(new JSONObject().put("Title", f.optString("q")).put("Content", f.optString("a")));
		} else {
			for (JSONObject n : r.d.notices)
				l.add(new JSONObject().put("PK", n.optInt("pk")).put("Title", n.optString("title")).put("regDate", n.optString("date")));
			l.sort(Comparator.comparing((JSONObject o) -> o.optString("regDate")).reversed());
		}
		return array(page(l, r));
	}

	static Res noticeDetail(Req r) throws Exception {
		int pk = r.num("PK", 0);
		for (JSONObject n : r.d.notices)
			if (n.optInt("pk") == pk)
				return BackendServer.ok(new JSONObject().put("Content", n.optString("content")).put("Title", n.optString("title")).put("regDate", n.optString("date")));
		throw new Fail(37);
	}
}
