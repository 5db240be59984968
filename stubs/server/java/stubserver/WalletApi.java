// Stand-in for the app's backend, for tests and the start command only (not the real server).
// WalletApi: coin products, buying and renting episodes, batch purchase, waiting-free and 14-day tickets,
// Play receipt verification, coupons, login gifts, promotion codes.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

class WalletApi {
	static final int TICKET_RENT_DAYS = 3;

	static void register(Map<String, Api> m) {
		m.put("GET /api/Coins", WalletApi::coins);
		m.put("PATCH /api/Billing/Comics", WalletApi::billing);
		m.put("PATCH /api/Billing/PurchaseBatch_Check", WalletApi::batchCheck);
		m.put("PATCH /api/Billing/GetBuyEpisodeCnt", WalletApi::buyEpisodeCount);
		m.put("PATCH /api/Billing/PurchaseBatch", WalletApi::batch);
		m.put("PATCH /api/Billing/PurchaseBatch_FreeDay", WalletApi::batch);
		m.put("GET /api/ComicsList/SettingWaitingFreeTicket", WalletApi::ticketSetting);
		m.put("GET /api/ComicsList/ShowFreeDay", WalletApi::showFreeDay);
		m.put("PATCH /api/Coupon/UseWaitingFreeTicket", WalletApi::useTicket);
		m.put("GET /api/ComicsList/FreeTicket14Days", WalletApi::ticket14);
		m.put("GET /api/ComicsList/FreeTicket14Days_Batch", WalletApi::ticket14);
		m.put("GET /api/ReceiptVerify/DeveloperpayLoadId", WalletApi::payload);
		m.put("POST /api/ReceiptVerify/ReceiptVerify", WalletApi::receiptVerify);
		m.put("GET /api/My/CouponList", WalletApi::couponList);
		m.put("PATCH /api/Coupon/CouponUse", WalletApi::couponUse);
		m.put("GET /api/Coupon/LoginGift", WalletApi::loginGift);
		m.put("PATCH /api/Coupon/PromotionCodeRegister", WalletApi::promotionCode);
	}

	static JSONObject balance(User u) throws Exception {
		return new JSONObject().put("Coin", u.coin).put("eventCoin", u.eventCoin).put("Point", u.point);
	}

	static Res coins(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject p : r.d.coins)
			a.put(new JSONObject().put("CoinIdx", p.optString("id")).put("PlatformID", p.optString("sku")).put("ProductName", p.optString("name"))
					.put("EventTag", p.optInt("event", 0)).put("benefitCoin", p.optInt("bonus") > 0 ? p.optInt("bonus") + "코인" : "")
					.put("benefitPoint", p.optInt("bonusPoint") > 0 ? p.optInt("bonusPoint") + "포인트" : "")
					.put("isDefault", p.optBoolean("default")).put("SelPrice", p.optInt("price")));
		return BackendServer.ok(new JSONObject().put("Contents", a));
	}

	/** isRent "true": open the episode with the user's coupon for it; otherwise (or absent) pay its price in coins. */
	static Res billing(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		Ep e = ContentApi.ep(r, c, "Episode");
		if (u.owned(c.idx, e.no) != null)
			throw new Fail(47);
		if (Data.free(e))
			throw new Fail(37);
		ageCheck(u, e.age);
		if (r.p("isRent", "false").equalsIgnoreCase("true")) {
			Coupon cp = ContentApi.usableCoupon(u, c, e);
			if (cp == null) {
				int why = 94;
				for (Coupon x : u.coupons)
					if (x.comic == c.idx && (x.type == 1 || x.episode == e.no) && x.used != null)
						why = 93;
				throw new Fail(why);
			}
			cp.used = Data.now();
			cp.rentExpire = r.d.rent(u, c, e, cp.rentDay, false).rentExpire;
			return BackendServer.ok(balance(u).put("ucIdx", cp.uc));
		}
		if (u.coin + u.eventCoin < e.price)
			throw new Fail(39);
		r.d.pay(u, e.price, c.title + " " + e.no + "화 구매", Data.now());
		r.d.buy(u, c, e, Data.now());
		return BackendServer.ok(balance(u));
	}

	/** Billing refuses an age-rated episode with 53 (no birthday) or 52 (too young; the app picks the 15 or 19 notice itself). */
	static void ageCheck(User u, int age) {
		try {
			ContentApi.ageCheck(u, age);
		} catch (Fail f) {
			throw f.rc == 60 ? new Fail(52) : f;
		}
	}

	/** The paid normal episodes the user doesn't own yet. */
	static List<Ep> toBuy(User u, Comic c) {
		List<Ep> l = new ArrayList<>();
		for (Ep e : c.eps)
			if (!e.pkg && !Data.free(e) && u.owned(c.idx, e.no) == null)
				l.add(e);
		return l;
	}

	static int total(List<Ep> l) {
		int t = 0;
		for (Ep e : l)
			t += e.price;
		return t;
	}

	static void checkBatch(User u, List<Ep> l) {
		if (l.isEmpty())
			throw new Fail(47);
		int age = 0;
		for (Ep e : l)
			age = Math.max(age, e.age);
		ageCheck(u, age);
		if (u.coin + u.eventCoin < total(l))
			throw new Fail(39);
	}

	static Res batchCheck(Req r) throws Exception {
		User u = r.need();
		List<Ep> l = toBuy(u, ContentApi.comic(r, "comicsIdx"));
		return BackendServer.ok(new JSONObject().put("TotalPrice", total(l)).put("EpisodeCount", l.size()));
	}

	static boolean boughtAny(User u, Comic c) {
		for (Owned o : u.owned.values())
			if (o.comic == c.idx && !o.rent)
				return true;
		return false;
	}

	/** RESULT "0": nothing of this comic bought yet (the app then takes PurchaseBatch_FreeDay); no RESULT: PurchaseBatch, which checks age and coins. */
	static Res buyEpisodeCount(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		if (toBuy(u, c).isEmpty())
			throw new Fail(47);
		return BackendServer.ok(boughtAny(u, c) ? new JSONObject() : new JSONObject().put("RESULT", "0"));
	}

	static Res batch(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		List<Ep> l = toBuy(u, c);
		checkBatch(u, l);
		String now = Data.now();
		r.d.pay(u, total(l), c.title + " " + l.size() + "편 일괄 구매", now);
		for (Ep e : l)
			r.d.buy(u, c, e, now);
		return BackendServer.ok(new JSONObject().put("userBalance", balance(u)));
	}

	// ---- waiting-free tickets ----

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ms));
	}

	static Res ticketSetting(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		int wait = ContentApi.waitTime(u, c);
		if (wait == 0)
			throw new Fail(37);
		return BackendServer.ok(new JSONObject().put("TICKET_IS_USE", u.ticketStart.containsKey(c.idx) ? "1" : "0").put("TICKET_TIME", wait));
	}

	/** While the ticket is charging: its start and the server's time (the app counts the waited time from them). */
	static Res showFreeDay(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		int wait = ContentApi.waitTime(u, c);
		if (wait == 0)
			throw new Fail(37);
		Long start = u.ticketStart.get(c.idx);
		if (start == null)
			return BackendServer.ok(new JSONObject().put("TICKET_IS_USE", "0").put("TICKET_TIME", wait));
		return BackendServer.ok(new JSONObject().put("TICKET_IS_USE", "1").put("TICKET_TIME", wait)
				.put("COMICS_START_DATE", time(start)).put("CURRENT_DATETIME", Data.now()));
	}

	static Res useTicket(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		Ep e = ContentApi.ep(r, c, "episodeIdx");
		int wait = ContentApi.waitTime(u, c);
		if (!e.wait || wait == 0)
			return BackendServer.ok(new JSONObject().put("RESULT", "NotWaitingFreeEpisode"));
		if (u.owned(c.idx, e.no) != null)
			return BackendServer.ok(new JSONObject().put("RESULT", "AlreadyOwned"));
		ContentApi.ageCheck(u, e.age);
		Long start = u.ticketStart.get(c.idx);
		if (start != null && System.currentTimeMillis() - start < wait * 1000L)
			return BackendServer.ok(new JSONObject().put("RESULT", "NotEnoughTime"));
		r.d.rent(u, c, e, TICKET_RENT_DAYS, true);
		u.ticketStart.put(c.idx, System.currentTimeMillis());
		u.ticketWait.remove(c.idx);
		return BackendServer.ok(new JSONObject().put("RESULT", "UseFreeTicketOK"));
	}

	/** After the first purchase of a waiting-free comic: the 14-day ticket, given ready to use (RESULT "14"), once per comic. */
	static Res ticket14(Req r) throws Exception {
		User u = r.need();
		Comic c = ContentApi.comic(r, "comicsIdx");
		if (c.ticketTime <= 0 || u.ticket14.contains(c.idx) || !boughtAny(u, c))
			return BackendServer.ok(new JSONObject());
		u.ticket14.add(c.idx);
		u.ticketStart.remove(c.idx);
		u.ticketWait.put(c.idx, 14 * 86400);
		return BackendServer.ok(new JSONObject().put("RESULT", "14"));
	}

	// ---- Google Play receipts ----

	static Res payload(Req r) throws Exception {
		User u = r.need();
		String coinIdx = r.p("CoinIdx", "");
		if (r.d.coinProduct(coinIdx) == null)
			throw new Fail(37);
		return BackendServer.ok(new JSONObject().put("VerifyIdx", r.d.newPayload(u, coinIdx)));
	}

	/** VerifyIdx names the user and the product (no cookie at start-up); a receipt counts once (61). */
	static Res receiptVerify(Req r) throws Exception {
		String verifyIdx = URLDecoder.decode(r.p("VerifyIdx", ""), StandardCharsets.UTF_8);
		String data = URLDecoder.decode(r.p("data", ""), StandardCharsets.UTF_8);
		String[] p = r.d.payloads.get(verifyIdx);
		if (p == null)
			throw new Fail(62);
		JSONObject purchase;
		try {
			purchase = new JSONObject(data);
		} catch (Exception ex) {
			throw new Fail(62);
		}
		if (!purchase.optString("developerPayload", verifyIdx).equals(verifyIdx))
			throw new Fail(62);
		JSONObject product = r.d.coinProduct(p[1]);
		if (!purchase.optString("productId").equals(product.optString("sku")))
			throw new Fail(63);
		String receipt = purchase.optString("orderId", purchase.optString("purchaseToken", verifyIdx));
		if (receipt.isEmpty())
			receipt = verifyIdx;
		if (!r.d.receipts.add(receipt) | !r.d.receipts.add("payload:" + verifyIdx))
			throw new Fail(61);
		User u = r.d.userByIdx(Integer.parseInt(p[0]));
		String now = Data.now();
		r.d.addCoin(u, product.optInt("coin"), 0, product.optString("name") + " 충전", now);
		r.d.addCoin(u, 0, product.optInt("bonus"), product.optString("name") + " 보너스 코인", now);
		r.d.addPoint(u, product.optInt("bonusPoint"), product.optString("name") + " 충전 적립", now);
		return BackendServer.ok(balance(u));
	}

	// ---- coupons, gifts, promotion codes ----

	static JSONObject coupon(Data d, Coupon cp) throws Exception {
		Comic c = d.comicMap.get(cp.comic);
		JSONObject o = new JSONObject();
		o.put("ucIdx", cp.uc);
		o.put("comicsIdx", cp.comic);
		o.put("isUse", cp.used != null);
		o.put("expireDate", cp.expire);
		long days = ChronoUnit.DAYS.between(LocalDateTime.now(), LocalDateTime.parse(cp.expire));
		o.put("couponRemainDay", Math.max(0, days));
		o.put("couponType", cp.type);
		o.put("accessAge", c.age);
		o.put("thumbnailPath", d.thumb(c, "t"));
		o.put("worldFlag", false);
		o.put("couponName", d.couponName(cp));
		o.put("couponEpisode", Data.couponEpisode(cp));
		o.put("rentDay", cp.rentDay);
		if (cp.rentExpire != null)
			o.put("rentExpireDate", cp.rentExpire);
		return o;
	}

	/** isUse: 99 all, 0 unused, 1 used; curPage / pageSize. */
	static Res couponList(Req r) throws Exception {
		User u = r.need();
		int isUse = r.num("isUse", 99), size = Math.max(1, r.num("pageSize", 1000)), from = (Math.max(1, r.num("curPage", 1)) - 1) * size;
		List<Coupon> l = new ArrayList<>();
		for (Coupon cp : u.coupons)
			if (isUse == 99 || (isUse == 1) == (cp.used != null))
				l.add(cp);
		JSONArray a = new JSONArray();
		for (int i = from; i < l.size() && i < from + size; i++)
			a.put(coupon(r.d, l.get(i)));
		if (a.length() == 0)
			throw new Fail(37);
		return BackendServer.ok(new JSONObject().put("totalCount", l.size()).put("Contents", a));
	}

	/** A rental coupon (type 2) rents its episode; the free coupon (type 1) is used on an episode through Billing/Comics (95). */
	static Res couponUse(Req r) throws Exception {
		User u = r.need();
		int uc = r.num("ucIdx", -1);
		Coupon cp = null;
		for (Coupon x : u.coupons)
			if (x.uc == uc)
				cp = x;
		if (cp == null)
			throw new Fail(94);
		if (cp.used != null)
			throw new Fail(93);
		if (cp.expire.compareTo(Data.now()) <= 0)
			throw new Fail(94);
		Comic c = r.d.comicMap.get(cp.comic);
		Ep e = Data.ep(c, cp.episode);
		if (cp.type == 1 || e == null || u.owned(c.idx, e.no) != null)
			throw new Fail(95);
		if (e.age >= 15 && u.birthday == null)
			throw new Fail(96);
		try {
			ContentApi.ageCheck(u, e.age);
		} catch (Fail f) {
			throw new Fail(95);
		}
		cp.used = Data.now();
		cp.rentExpire = r.d.rent(u, c, e, cp.rentDay, false).rentExpire;
		return BackendServer.ok(0, "쿠폰 적용이 완료 되었습니다.", new JSONObject().put("ucIdx", cp.uc).put("rentExpireDate", cp.rentExpire));
	}

	/** The gifts waiting for the user, given once. */
	static Res loginGift(Req r) throws Exception {
		User u = r.need();
		if (u.gifts.isEmpty())
			throw new Fail(37);
		JSONArray a = new JSONArray();
		for (JSONObject g : u.gifts)
			a.put(r.d.give(u, g, "로그인 선물"));
		u.gifts.clear();
		return BackendServer.ok(a);
	}

	/** 91 unknown code, 92 expired, 90 already registered by this user. */
	static Res promotionCode(Req r) throws Exception {
		User u = r.need();
		String code = r.p("promotionCode", "").trim().toUpperCase();
		JSONObject promo = null;
		for (JSONObject p : r.d.promoCodes)
			if (p.optString("code").equals(code))
				promo = p;
		if (promo == null)
			throw new Fail(91);
		if (promo.optString("expire").compareTo(Data.today()) < 0)
			throw new Fail(92);
		if (!u.promoCodes.add(code))
			throw new Fail(90);
		JSONArray a = new JSONArray();
		JSONArray gifts = promo.optJSONArray("gifts");
		for (int i = 0; i < gifts.length(); i++)
			a.put(r.d.give(u, gifts.optJSONObject(i), "프로모션 코드 " + code));
		return BackendServer.ok(a);
	}
}
