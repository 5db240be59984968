// Stand-in for the app's backend, for tests and the start command only (not the real server).
// ContentApi: comic detail and episode list, the viewer's pages, dobira lock, bookmarks, likes,
// favourites, alarms, continue-reading, promotions, purchase gauge, comicalize votes.
package stubserver;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.BackendServer.Api;
import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Req;
import stubserver.BackendServer.Res;
import stubserver.Data.Comic;
import stubserver.Data.Coupon;
import stubserver.Data.Ep;
import stubserver.Data.Owned;
import stubserver.Data.User;

class ContentApi {
	static void register(Map<String, Api> m) {
		m.put("GET /api/ComicsList/Episode", ContentApi::episodes);
		m.put("GET /api/ComicsList/Episode/View", ContentApi::view);
		m.put("GET /api/ComicsList/EpisodeDobiraLock", ContentApi::dobiraLock);
		m.put("PATCH /api/ComicsList/Episode/BookMark", ContentApi::bookmark);
		m.put("POST /api/My/Recommend", ContentApi::recommend);
		m.put("PATCH /api/My/Favorite", ContentApi::favorite);
		m.put("PATCH /api/My/Alarm", ContentApi::alarm);
		m.put("GET /api/My/ConsecutiveView", ContentApi::consecutiveView);
		m.put("GET /api/ComicsList/ComicsPromotionList", ContentApi::promotions);
		m.put("GET /api/ComicsList/PurchaseEpisodeCount", ContentApi::purchaseCount);
		m.put("GET /api/ComicsList/ComicsCTCnt", ContentApi::ctCount);
		m.put("GET /api/ComicsList/VoteComicalize", ContentApi::vote);
	}

	static Comic comic(Req r, String key) {
		Comic c = r.d.comicMap.get(r.num(key, -1));
		if (c == null)
			throw new Fail(37);
		return c;
	}

	static Ep ep(Req r, Comic c, String key) {
		Ep e = Data.ep(c, r.num(key, -1));
		if (e == null)
			throw new Fail(37);
		return e;
	}

	/** 53 without a birthday, 52 under the 15 gate (birthday + 14 years), 60 under the 19 gate. */
	static void ageCheck(User u, int age) {
		if (age < 15)
			return;
		if (u.birthday == null)
			throw new Fail(53);
		LocalDate b = LocalDate.parse(u.birthday);
		if (age >= 19 && b.plusYears(19).isAfter(LocalDate.now()))
			throw new Fail(60);
		if (b.plusYears(14).isAfter(LocalDate.now()))
			throw new Fail(52);
	}

	/** The user's coupon that can open this episode now (type 1: any paid episode of the comic, type 2: its episode). */
	static Coupon usableCoupon(User u, Comic c, Ep e) {
		for (Coupon cp : u.coupons)
			if (cp.comic == c.idx && cp.used == null && cp.expire.compareTo(Data.now()) > 0 && (cp.type == 1 || cp.episode == e.no))
				return cp;
		return null;
	}

	/** Seconds the user waits for this comic's free ticket (0: the comic has none). */
	static int waitTime(User u, Comic c) {
		if (c.ticketTime <= 0)
			return 0;
		return u == null ? c.ticketTime : u.ticketWait.getOrDefault(c.idx, c.ticketTime);
	}

	static JSONObject content(Data d, User u, Comic c) throws Exception {
		JSONObject o = new JSONObject();
		o.put("Category", c.category);
		o.put("comicsType", c.type);
		o.put("comicsIdx", c.idx);
		o.put("Title", c.title);
		o.put("Contents", c.desc);
		o.put("oneLineContents", c.desc);
		o.put("Writer", c.writer);
		o.put("Artist", c.artist);
		o.put("Complete", c.complete);
		o.put("thumbnailPath", d.thumb(c, "t"));
		o.put("thumbnailPathB", d.thumb(c, "b"));
		o.put("thumbnailPathC", d.thumb(c, "c"));
		o.put("thumbnailPathD", d.thumb(c, "d"));
		o.put("WorldFlag", false);
		if (c.movie != null)
			o.put("movieLink", c.movie);
		o.put("Alarm", c.up);
		o.put("eventFlag", BrowseApi.promotions(d, c.idx).isEmpty() ? 0 : 1);
		o.put("accessAge", c.age);
		for (int i = 1; i <= 7; i++)
			o.put("updateDay" + i, c.days[i]);
		o.put("Flow", c.flow);
		o.put("IsRead", u != null && u.lastRead.containsKey(c.idx));
		if (u != null)
			o.put("SetUserAlarm", u.alarms.contains(c.idx));
		return o;
	}

	static JSONObject episode(Data d, User u, Comic c, Ep e) throws Exception {
		String key = c.idx + ":" + e.no;
		JSONObject o = new JSONObject();
		o.put("Episode", e.no);
		o.put("Title", e.no + "화");
		o.put("subTitle", e.sub);
		o.put("oneLineTitle", c.title + " " + e.no + "화");
		o.put("thumbnailPath", d.img + "c" + c.idx + "_ep" + e.no + "_200x120.png");
		if (e.free != null)
			o.put("Dday", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(e.free)));
		o.put("checkRecommend", u != null && u.recommends.contains(key));
		o.put("requiredLogin", e.login);
		o.put("priceCoin", e.price);
		o.put("package", e.pkg);
		o.put("PackagePrice", e.pkgPrice);
		o.put("DiscountRate", e.discount);
		o.put("accessAge", e.age);
		Owned ow = u == null ? null : u.owned(c.idx, e.no);
		o.put("getItem", ow != null);
		o.put("rentItem", ow != null && ow.rent);
		Coupon cp = u == null || ow != null || Data.free(e) ? null : usableCoupon(u, c, e);
		if (ow != null && ow.rent)
			o.put("Coupon", new JSONObject().put("usableCoupon", -1).put("couponType", 0).put("rentExpireDate", ow.rentExpire));
		else if (cp != null)
			o.put("Coupon", new JSONObject().put("usableCoupon", cp.uc).put("couponType", cp.type).put("couponExpireDate", cp.expire));
		o.put("bookMark", u != null && u.bookmarks.contains(key));
		o.put("Recommend", e.likes);
		o.put("normalFlag", e.horiz);
		o.put("regDate", e.date);
		o.put("EPISODE_REMAIN_TIME", e.wait ? waitTime(u, c) : 0);
		o.put("WAITING_TICKET_USE", ow != null && ow.ticket ? 1 : 0);
		return o;
	}

	/** package "1": the bundle episodes, otherwise the normal ones. */
	static Res episodes(Req r) throws Exception {
		Comic c = comic(r, "comicsIdx");
		boolean pkg = r.p("package", "0").equals("1");
		JSONArray eps = new JSONArray();
		for (Ep e : c.eps)
			if (e.pkg == pkg)
				eps.put(episode(r.d, r.user, c, e));
		JSONObject item = new JSONObject().put("schema_Comics", content(r.d, r.user, c)).put("schema_Episode", eps);
		return BackendServer.ok(new JSONObject().put("totalCount", eps.length()).put("Contents", new JSONArray().put(item)));
	}

	/** Free episodes open for everyone; login-only, paid and age-rated ones need the session, the age and ownership. */
	static Res view(Req r) throws Exception {
		Comic c = comic(r, "comicsIdx");
		Ep e = ep(r, c, "Episode");
		User u = r.user;
		if (e.login || !Data.free(e) || e.age >= 15) {
			u = r.need();
			ageCheck(u, e.age);
			if (!Data.free(e) && u.owned(c.idx, e.no) == null)
				throw new Fail(37);
		}
		int viewType = r.num("viewType", 1);
		JSONArray pages = new JSONArray();
		if (c.type == 3) {
			int n = 1;
			if (e.img)
				pages.put(new JSONObject().put("contentsType", 1).put("sortNum", n++).put("Spacing", 1)
						.put("Contents", r.d.img + "c" + c.idx + "_e" + e.no + "_ill_720x480.png"));
			pages.put(new JSONObject().put("contentsType", 0).put("sortNum", n).put("Spacing", 0)
					.put("Contents", c.title + " " + e.no + "화 - " + e.sub + "\r\n\r\n" + c.text));
		} else {
			for (int i = 1; i <= e.pages; i++)
				pages.put(new JSONObject().put("viewType", viewType).put("requestType", viewType).put("contentType", 1)
						.put("sortNum", i).put("Spacing", 0).put("ROWCOLVALUE", e.dobira)
						.put("Contents", r.d.img + "c" + c.idx + "_e" + e.no + "_p" + i + "_720x1040.png"));
		}
		c.read++;
		if (u != null) {
			u.lastRead.remove(c.idx);
			u.lastRead.put(c.idx, e.no);
		}
		JSONObject o = new JSONObject().put("Title", e.no + "화").put("subTitle", e.sub).put("Recommend", e.likes)
				.put("checkRecommend", u != null && u.recommends.contains(c.idx + ":" + e.no)).put("bookLink", pages);
		return BackendServer.ok(o);
	}

	/** Body "0" (JSON string): the dobira page stays locked (no session); "1": open for members. */
	static Res dobiraLock(Req r) throws Exception {
		Comic c = comic(r, "comicsIdx");
		ep(r, c, "episodeIdx");
		return BackendServer.ok(r.user == null ? "\"0\"" : "\"1\"");
	}

	static Res bookmark(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicsIdx");
		Ep e = ep(r, c, "episodeIdx");
		String key = c.idx + ":" + e.no;
		boolean on = u.bookmarks.add(key);
		if (!on)
			u.bookmarks.remove(key);
		return BackendServer.ok(new JSONObject().put("bookMark", on));
	}

	/** Message "OK" when the like is now on, "CANCEL" when it was taken back. */
	static Res recommend(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicsIdx");
		Ep e = ep(r, c, "Episode");
		String key = c.idx + ":" + e.no;
		boolean on = u.recommends.add(key);
		if (!on)
			u.recommends.remove(key);
		e.likes += on ? 1 : -1;
		c.likes += on ? 1 : -1;
		return BackendServer.ok(0, on ? "OK" : "CANCEL", new JSONObject().put("Recommend", e.likes));
	}

	static Res favorite(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicsIdx");
		boolean on = u.favourites.add(c.idx);
		if (!on)
			u.favourites.remove(c.idx);
		return BackendServer.ok(new JSONObject().put("Favorite", on));
	}

	static Res alarm(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicsIdx");
		boolean on = u.alarms.add(c.idx);
		if (!on)
			u.alarms.remove(c.idx);
		return BackendServer.ok(new JSONObject().put("Alarm", on));
	}

	static Res consecutiveView(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicsIdx");
		return BackendServer.ok(new JSONObject().put("nextEpisode", u.lastRead.getOrDefault(c.idx, -1)));
	}

	static Res promotions(Req r) throws Exception {
		Comic c = comic(r, "comicsidx");
		JSONArray a = new JSONArray();
		for (JSONObject p : BrowseApi.promotions(r.d, c.idx))
			a.put(new JSONObject().put("PROMOTIONKEY", p.optInt("key")).put("COMICSIDX", c.idx).put("EPISODEIDX", p.optInt("episode"))
					.put("CONDITION1_CHECK", p.optInt("cond1")).put("EPISODE_CNT", p.optInt("cnt")).put("CONDITION2_CHECK", p.optInt("cond2"))
					.put("ACCESSAGE", c.age).put("PROMOTION_TITLE", p.optString("title")).put("PROMOTION_SUBTITLE", p.optString("sub"))
					.put("CONTENT_TEXT", p.optString("text")).put("THUMBNAILPATH", r.d.thumb(c, "t"))
					.put("WEBIMAGEPATH", r.d.img + "pr" + p.optInt("key") + "_720x400.png").put("MOBILEIMAGEPATH", r.d.img + "pr" + p.optInt("key") + "_m_480x400.png"));
		return BrowseApi.array(a);
	}

	static Res purchaseCount(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicIdx");
		int total = 0, bought = 0;
		for (Ep e : c.eps)
			if (!e.pkg && !Data.free(e)) {
				total++;
				Owned o = u.owned(c.idx, e.no);
				if (o != null && !o.rent)
					bought++;
			}
		return BackendServer.ok(new JSONObject().put("PurchaseCount", bought).put("TotalPayingEpisodeCount", total));
	}

	static Res ctCount(Req r) throws Exception {
		Comic c = comic(r, "comicsIdx");
		return BackendServer.ok(new JSONObject().put("CT_CNT", c.ct).put("USER_CT", r.user == null ? 0 : r.user.ct));
	}

	/** A vote counts once per comic and spends one of the user's vote tickets (39 when none, 43 not votable / voted). */
	static Res vote(Req r) throws Exception {
		User u = r.need();
		Comic c = comic(r, "comicsIdx");
		if (c.ct < 0 || u.votes.contains(c.idx))
			throw new Fail(43);
		if (u.ct <= 0)
			throw new Fail(39);
		u.ct--;
		u.votes.add(c.idx);
		c.ct++;
		return BackendServer.ok(0, "투표하셨습니다.", new JSONObject().put("CT_CNT", c.ct).put("USER_CT", u.ct));
	}
}
