// Stand-in for the app's backend, for tests and the start command only (not the real server).
// AccountApi: login, session check, sign-up, member info, birthday, password, withdrawal, settings.
package stubserver;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

import stubserver.BackendServer.Api;
import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Req;
import stubserver.BackendServer.Res;
import stubserver.Data.User;

class AccountApi {
	static final int DEVICE_LIMIT = 3;

	static void register(Map<String, Api> m) {
		m.put("POST /api/Login", AccountApi::login);
		m.put("POST /api/Regist", AccountApi::regist);
		m.put("GET /api/CheckState", AccountApi::checkState);
		m.put("GET /api/CheckState/Day", r -> BackendServer.ok(new JSONObject().put("dayNum", Calendar.getInstance().get(Calendar.DAY_OF_WEEK))));
		m.put("DELETE /api/My/RemoveAccountCancel", AccountApi::removeAccountCancel);
		m.put("POST /api/RemoveAccount", AccountApi::removeAccount);
		m.put("PATCH /api/My/PasswordReset", AccountApi::passwordReset);
		m.put("PATCH /api/Regist/UpdateUser", AccountApi::updateUser);
		m.put("PATCH /api/My/BirthDay", AccountApi::birthDay);
		m.put("GET /api/My/Setting", AccountApi::setting);
		m.put("PATCH /api/My/Setting/Update", AccountApi::settingUpdate);
	}

	/** Login / CheckState body; userBalance is always there (the app requires it). */
	static JSONObject userBody(User u) throws Exception {
		JSONObject o = new JSONObject();
		o.put("email", u.email);
		o.put("userIdx", String.valueOf(u.idx));
		o.put("eventUserIdx", Data.eventUserIdx(u));
		o.put("userType", u.userType);
		if (u.birthday != null)
			o.put("birthDay", u.birthday);
		o.put("userBalance", new JSONObject().put("Coin", u.coin).put("eventCoin", u.eventCoin).put("Point", u.point));
		return o;
	}

	/** The code that says which login an e-mail was registered with (71 e-mail, 72 Naver, 73 Facebook, 74 Google). */
	static int typeCode(String userType) {
		switch (userType) {
		case "N": return 72;
		case "F": return 73;
		case "G": return 74;
		default: return 71;
		}
	}

	static void checkDevice(User u, String device) {
		if (device == null || u.devices.contains(device))
			return;
		if (u.devices.size() >= DEVICE_LIMIT)
			throw new Fail(48);
		u.devices.add(device);
	}

	static Res login(Req r) throws Exception {
		String uid = r.p("uniqueId", "0"), email = r.p("email", ""), pw = r.p("password", ""), type = r.p("userType", "D");
		User u;
		if (uid.equals("0")) {
			u = r.d.user(email);
			if (u == null)
				throw new Fail(34);
			if (!u.userType.equals("D"))
				throw new Fail(typeCode(u.userType));
			if (!u.password.equals(pw))
				throw new Fail(35);
		} else {
			// SNS login: known uniqueId, or the same e-mail with the same SNS, or a new member
			u = r.d.userByUnique(uid);
			if (u == null) {
				u = r.d.user(email);
				if (u != null && !u.userType.equals(type))
					throw new Fail(typeCode(u.userType));
				if (u == null)
					u = r.d.register(email, pw, type, uid);
			}
		}
		if (u.state.equals("withdrawn"))
			throw new Fail(33);
		checkDevice(u, r.p.get("deviceId"));
		Res res;
		if (u.state.equals("withdrawal-pending"))
			res = BackendServer.ok(32, "회원탈퇴 신청 중인 계정입니다.|" + u.withdrawDate, null);
		else if (u.state.equals("under-14"))
			res = BackendServer.ok(55, "만 14세 미만 회원입니다.", null);
		else if (u.state.equals("dormant")) {
			u.state = "normal";
			res = BackendServer.ok(81, "휴면 계정이 해제되었습니다.", userBody(u));
		} else
			res = BackendServer.ok(userBody(u));
		res.cookie = r.d.newSession(u);
		return res;
	}

	/** Sign-up (SignInActivity): email, password, requestType, deviceId[, birthDay, userType, uniqueId]. */
	static Res regist(Req r) throws Exception {
		String email = r.p("email", "").trim(), pw = r.p("password", "");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pw.length() < 6)
			throw new Fail(37);
		User old = r.d.user(email);
		if (old != null)
			throw new Fail(typeCode(old.userType));
		String type = r.p("userType", "D");
		User u = r.d.register(email, pw, type, type.equals("D") ? null : r.p.get("uniqueId"));
		String b = normalDate(r.p.get("birthDay"));
		if (b != null)
			u.birthday = b;
		checkDevice(u, r.p.get("deviceId"));
		return BackendServer.ok(0, "회원가입이 완료되었습니다.", userBody(u));
	}

	static Res checkState(Req r) throws Exception {
		User u = r.need();
		if (u.state.equals("withdrawn"))
			throw new Fail(33);
		checkDevice(u, r.p.get("deviceID"));
		if (u.state.equals("withdrawal-pending"))
			return BackendServer.ok(32, "회원탈퇴 신청 중인 계정입니다.|" + u.withdrawDate, null);
		if (u.state.equals("under-14"))
			return BackendServer.ok(55, "만 14세 미만 회원입니다.", null);
		return BackendServer.ok(userBody(u));
	}

	static Res removeAccountCancel(Req r) throws Exception {
		User u = r.need();
		if (!u.state.equals("withdrawal-pending"))
			throw new Fail(37);
		u.state = "normal";
		u.withdrawDate = null;
		return BackendServer.ok(0, "회원탈퇴 신청이 철회되었습니다.", null);
	}

	static Res removeAccount(Req r) throws Exception {
		User u = r.d.user(r.p.get("email"));
		if (u == null)
			throw new Fail(34);
		if (!u.password.equals(r.p.get("password")))
			throw new Fail(35);
		u.state = "withdrawal-pending";
		u.withdrawDate = Data.today();
		return BackendServer.ok(0, "회원탈퇴가 신청되었습니다.", null);
	}

	/** A new password is set; it is what the mail would carry (tests read it from user(email).password). */
	static Res passwordReset(Req r) throws Exception {
		User u = r.d.user(r.p.get("eMail"));
		if (u == null)
			throw new Fail(34);
		u.password = "new" + (1000 + r.d.random.nextInt(9000));
		return BackendServer.ok(0, "메일로 새로운 비밀번호가 전송되었습니다.", null);
	}

	static Res updateUser(Req r) throws Exception {
		User u = r.d.user(r.p.get("eMail"));
		if (u == null)
			throw new Fail(34);
		if (!u.password.equals(r.p.get("oldPassword")))
			throw new Fail(35);
		String pw = r.p("newPassword", "");
		if (pw.length() < 6)
			throw new Fail(37);
		u.password = pw;
		return BackendServer.ok(0, "비밀번호가 변경되었습니다.", null);
	}

	/** "1990-1-5" (as BirthdayInput sends it) to "1990-01-05"; null when it isn't a date. */
	static String normalDate(String s) {
		if (s == null)
			return null;
		String[] p = s.trim().split("-");
		try {
			if (p.length == 3)
				return String.format("%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (NumberFormatException e) {
		}
		return null;
	}

	static Res birthDay(Req r) throws Exception {
		User u = r.need();
		String b = normalDate(r.p.get("birthDay"));
		if (b == null)
			throw new Fail(37);
		u.birthday = b;
		return BackendServer.ok(0, null, new JSONObject().put("birthDay", b));
	}

	static Res setting(Req r) throws Exception {
		User u = r.need();
		JSONObject o = new JSONObject();
		o.put("noticeAlarm", u.noticeAlarm);
		o.put("comicAlarm", u.comicAlarm);
		o.put("totalAlarm", u.totalAlarm);
		o.put("Version", r.d.patch.optString("android_latest_version", "1.0"));
		o.put("regDate", u.settingDate);
		return BackendServer.ok(o);
	}

	static Res settingUpdate(Req r) throws Exception {
		User u = r.need();
		if (r.p.containsKey("totalAlarm"))
			u.totalAlarm = r.p.get("totalAlarm").equalsIgnoreCase("true");
		if (r.p.containsKey("noticeAlarm"))
			u.noticeAlarm = r.p.get("noticeAlarm").equalsIgnoreCase("true");
		if (r.p.containsKey("comicAlarm"))
			u.comicAlarm = r.p.get("comicAlarm").equalsIgnoreCase("true");
		String key = r.p.get("pushKey");
		if (key != null && key.matches("\\d{4}-\\d{2}-\\d{2}.*"))
			u.settingDate = key.length() >= 19 ? key.substring(0, 10) + "T" + key.substring(11, 19) : key.substring(0, 10) + "T00:00:00";
		else
			u.settingDate = Data.now();
		return BackendServer.ok(0, null, new JSONObject().put("regDate", u.settingDate));
	}
}
