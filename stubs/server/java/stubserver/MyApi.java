// Stand-in for the app's backend, for tests and the start command only (not the real server).
// MyApi: the user's library, rentals, bookshelves and coin / purchase / point history.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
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
import stubserver.Data.Log;
import stubserver.Data.Owned;
import stubserver.Data.User;

class MyApi {
	static void register(Map<String, Api> m) {
		m.put("GET /api/My", MyApi::library);
		m.put("GET /api/My/RentList", MyApi::rentList);
		m.put("GET /api/My/MyBookShelf", MyApi::bookShelf);
		m.put("GET /api/My/BuyLog", MyApi::buyLog);
		m.put("GET /api/My/CoinLog", r -> log(r, r.need().coinLog, 1));
		m.put("GET /api/My/PointLog", r -> log(r, r.need().pointLog, r.num("type", 1)));
	}

	/** {totalCount, Contents} for page curPage (1-based) of pageSize rows; 37 when the page is empty. */
	static Res page(Req r, List<JSONObject> l) throws Exception {
		int size = Math.max(1, r.num("pageSize", 30)), from = (Math.max(1, r.num("curPage", 1)) - 1) * size;
		JSONArray a = new JSONArray();
		for (int i = from; i < l.size() && i < from + size; i++)
			a.put(l.get(i));
		if (a.length() == 0)
			throw new Fail(37);
		return BackendServer.ok(new JSONObject().put("totalCount", l.size()).put("Contents", a));
	}

	static boolean category(Comic c, int cat) {
		return cat == 99 || cat == 0 || c.type == cat;
	}

	/** Titles the user bought episodes of; nSortBy 99 newest purchase first, 98 oldest, 95 title down, 96 title up. */
	static Res library(Req r) throws Exception {
		User u = r.need();
		int cat = r.num("nCategory", 99), sort = r.num("nSortBy", 99);
		Map<Integer, String> last = new LinkedHashMap<>();
		for (Owned o : u.owned.values())
			if (!o.rent && category(r.d.comicMap.get(o.comic), cat) && o.date.compareTo(last.getOrDefault(o.comic, "")) > 0)
				last.put(o.comic, o.date);
		List<Comic> l = new ArrayList<>();
		for (int idx : last.keySet())
			l.add(r.d.comicMap.get(idx));
		Comparator<Comic> cmp = sort == 95 || sort == 96 ? Comparator.comparing((Comic c) -> c.title) : Comparator.comparing((Comic c) -> last.get(c.idx));
		if (sort == 99 || sort == 95)
			cmp = cmp.reversed();
		l.sort(cmp);
		List<JSONObject> rows = new ArrayList<>();
		for (Comic c : l)
			rows.add(new JSONObject().put("comicsIdx", c.idx).put("comicsType", c.type).put("Title", c.title)
					.put("thumbnailPath", r.d.thumb(c, "t")).put("thumbnailPathB", r.d.thumb(c, "b")).put("WorldFlag", false));
		return page(r, rows);
	}

	/** Episodes rented now (coupon or waiting ticket); sortby 98 oldest first, otherwise newest first. */
	static Res rentList(Req r) throws Exception {
		User u = r.need();
		int cat = r.num("comicsType", 99);
		List<Owned> l = new ArrayList<>();
		for (Owned o : u.owned.values())
			if (o.rent && u.owned(o.comic, o.episode) != null && category(r.d.comicMap.get(o.comic), cat))
				l.add(o);
		l.sort(Comparator.comparing((Owned o) -> o.date));
		if (r.num("sortby", 99) != 98)
			Collections.reverse(l);
		List<JSONObject> rows = new ArrayList<>();
		for (Owned o : l) {
			Comic c = r.d.comicMap.get(o.comic);
			rows.add(new JSONObject().put("fPKcomics", c.idx).put("comicsType", c.type).put("Title", c.title)
					.put("subTitle", o.episode + "화 " + Data.ep(c, o.episode).sub).put("thumbnailPath", r.d.thumb(c, "t")).put("WorldFlag", false)
					.put("uptDate", o.date).put("Coupon", new JSONObject().put("rentExpireDate", o.rentExpire)));
		}
		return page(r, rows);
	}

	/** bookShelfType: 1 reading, 2 favourites, 3 purchased, 4 novels reading, 5 comics reading, 6 titles with coupons. */
	static Res bookShelf(Req r) throws Exception {
		User u = r.need();
		int type = r.num("bookShelfType", 1);
		List<Integer> ids = new ArrayList<>();
		if (type == 2)
			ids.addAll(u.favourites);
		else if (type == 3) {
			for (Owned o : u.owned.values())
				if (!ids.contains(o.comic) && u.owned(o.comic, o.episode) != null)
					ids.add(o.comic);
		} else if (type == 6) {
			for (Coupon cp : u.coupons)
				if (cp.used == null && cp.expire.compareTo(Data.now()) > 0 && !ids.contains(cp.comic))
					ids.add(cp.comic);
		} else {
			ids.addAll(u.lastRead.keySet());
			Collections.reverse(ids);
		}
		JSONArray a = new JSONArray();
		for (int idx : ids) {
			Comic c = r.d.comicMap.get(idx);
			if (type == 4 && c.type != 3 || type == 5 && c.type == 3)
				continue;
			a.put(BrowseApi.comic(r.d, c));
		}
		return BrowseApi.array(a);
	}

	static Res buyLog(Req r) throws Exception {
		User u = r.need();
		List<JSONObject> rows = new ArrayList<>();
		for (int i = u.buyLog.size() - 1; i >= 0; i--) {
			Log l = u.buyLog.get(i);
			Comic c = r.d.comicMap.get(l.comic);
			rows.add(new JSONObject().put("Package", l.pkg).put("Cash", l.amount).put("Title", c.title)
					.put("episodeTitle", l.episode + "화 " + Data.ep(c, l.episode).sub).put("thumbnailPath", r.d.thumb(c, "t"))
					.put("thumbnailPathC", r.d.thumb(c, "c")).put("regDate", l.date));
		}
		return page(r, rows);
	}

	/** Newest first. Type 1 lists what was earned, type 2 what was spent (as a positive amount); CoinLog is the coins earned (spending is BuyLog). */
	static Res log(Req r, List<Log> logs, int type) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (int i = logs.size() - 1; i >= 0; i--) {
			Log l = logs.get(i);
			if (type == 1 && l.amount < 0 || type == 2 && l.amount > 0)
				continue;
			rows.add(new JSONObject().put("Coin", type == 2 ? -l.amount : l.amount).put("detailKind", l.kind).put("regDate", l.date));
		}
		return page(r, rows);
	}
}
