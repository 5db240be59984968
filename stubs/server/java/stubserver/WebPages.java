// Stand-in for the app's backend, for tests and the start command only (not the real server).
// WebPages: plain HTML pages of web_host that the app opens in WebViews (AppCover, PointShop, mauth,
// events). They call the app's JavaScript bridge "ComicGT" as the real pages would.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WebPages {
	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		if (q != null)
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
	}

	/** The page for a path, or null (404). */
	static String page(Data d, String path, String rawQuery) {
		Map<String, String> q = query(rawQuery);
		Data.User u = q.containsKey("param1") ? d.userByEventIdx(q.get("param1")) : q.containsKey("userIdx") ? d.userByEventIdx(q.get("userIdx")) : null;
		if (path.equals("/") || path.isEmpty()) {
			return html("D2코믹스", "<p><a href=\"/PointShop/MIndex\">포인트샵</a></p><p><a href=\"/AppCover\">소식</a></p>");
		} else if (path.equals("/AppCover")) {
			StringBuilder b = new StringBuilder();
			for (JSONObject o : d.banners)
				if (o.optString("type").equals("main"))
					b.append("<p>").append(esc(o.optString("text"))).append("</p>");
			return html("오늘의 소식", b + "<button onclick=\"ComicGT.close()\">닫기</button>");
		} else if (path.equals("/PointShop/MIndex")) {
			if (u == null)
				return html("포인트샵", "<p>로그인 후 이용할 수 있습니다.</p><button onclick=\"ComicGT.login('PointShop/MIndex')\">로그인</button>"
						+ " <button onclick=\"ComicGT.join()\">회원가입</button>");
			return html("포인트샵", "<p id=\"point\">보유 포인트: " + u.point + "</p>"
					+ "<p>50포인트로 5코인 교환 <a href=\"/PointShop/Exchange?param1=" + Data.eventUserIdx(u) + "\">교환하기</a></p>"
					+ "<button onclick=\"ComicGT.gotoShop()\">코인 충전</button> <button onclick=\"ComicGT.detail(101)\">추천 작품</button>");
		} else if (path.equals("/PointShop/Exchange")) {
			if (u == null)
				return html("포인트샵", "<p>로그인 후 이용할 수 있습니다.</p>");
			if (u.point < 50)
				return html("포인트샵", "<p>포인트가 부족합니다.</p><script>ComicGT.alert('포인트샵','포인트가 부족합니다.');</script>");
			d.addPoint(u, -50, "포인트샵 코인 교환", Data.now());
			d.addCoin(u, 0, 5, "포인트샵 코인 교환", Data.now());
			return html("포인트샵", "<p>5코인으로 교환되었습니다.</p><script>ComicGT.updateUnserInfo();</script>");
		} else if (path.equals("/mauth")) {
			String who = u == null ? "" : Data.eventUserIdx(u);
			return html("본인 인증", "<form action=\"/mauth/confirm\"><input type=\"hidden\" name=\"userIdx\" value=\"" + esc(who) + "\">"
					+ "<p>이용 연령: " + esc(q.getOrDefault("param", "15")) + "세 이상</p>"
					+ "<p>생년월일 <input name=\"birthDay\" placeholder=\"1990-01-05\"></p><input type=\"submit\" value=\"인증하기\"></form>");
		} else if (path.equals("/mauth/confirm")) {
			// what the identity check does on the server: the birthday is stored, then the page reports it to the app
			String b = q.getOrDefault("birthDay", "");
			if (u == null || !b.matches("\\d{4}-\\d{2}-\\d{2}"))
				return html("본인 인증", "<script>ComicGT.result('인증 정보를 확인할 수 없습니다.', -1);</script>");
			u.birthday = b;
			Calendar limit = Calendar.getInstance();
			limit.add(Calendar.YEAR, -14);
			int code = b.compareTo(String.format("%tF", limit)) > 0 ? 55 : 0;
			if (code == 55)
				u.state = "under-14";
			return html("본인 인증", "<p>인증되었습니다.</p><script>ComicGT.result('" + b + "', " + code + ");</script>");
		} else if (path.startsWith("/event/")) {
			for (JSONObject e : d.events)
				if (path.equals("/event/" + e.optInt("idx"))) {
					String body = "<p>" + esc(e.optString("start")) + " ~ " + esc(e.optString("end")) + "</p>";
					if (e.optInt("point") > 0)
						body += "<p>매일 출석하면 " + e.optInt("point") + "포인트를 드립니다.</p>";
					if (e.optBoolean("login") && u == null)
						body += "<button onclick=\"ComicGT.login('event/" + e.optInt("idx") + "')\">로그인</button>";
					body += " <button onclick=\"ComicGT.detail(101)\">작품 보기</button> <button onclick=\"ComicGT.updateUnserInfo()\">내 정보 갱신</button>";
					return html(e.optString("title"), body);
				}
		}
		return null;
	}
}
