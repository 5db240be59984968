/*
 * Tests of starting with a stored session: log-in at start, login gifts on main, log-out from the
 * drawer, and the branches for expired, suspended, withdrawn and pending-withdrawal accounts. Each
 * test checks the app state through d2(), the "Cookie" preferences and the drawer texts, and
 * checks the user record kept by the stub backend. Several cases run startApp again inside one
 * test after storedSession has stored a new session.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;

/** The start with a stored session (its branches), the login gifts on main, log-out. */
public class SessionTest extends AccountFlow {
	/**
	 * The drawer's only text while logged out; three tests compare drawer(main) with this single
	 * entry.
	 */
	static final String HINT = "로그인을 하시면 보다 다양한 서비스를 이용 할 수 있습니다.";

	@Test
	public void storedSessionLogsInAtStart() throws Exception {
		MainActivity main = loggedIn("reader@example.com");
		Data.User u = backend.user("reader@example.com");
		assertTrue(d2().isLogined());
		assertEquals("EU1002", d2().eventUserIdx);
		assertEquals(20, u.point);		// 10 + today's attendance
		// The drawer lists the email and then the balances, and the last value, 20, matches the
		// point total asserted above.
		assertEquals(List.of("reader@example.com", "30", "0", "20"), drawer(main));
		// Logging in at start records this device's serial number on the server-side user.
		assertTrue(u.devices.contains(D2Util.getDeviceSerialNumber()));
	}

	@Test
	public void loginGiftsShowOnMainAndLeadToTheCouponBox() throws Exception {
		MainActivity main = loggedIn("user@example.com");
		List<String> shown = texts(main);
		assertTrue(shown.toString(), shown.containsAll(List.of("출석 보너스 코인", "10", "별의 기록 무료 쿠폰 1편 선택", "1일간 무료")));
		click(main, R.id.button);		// "쿠폰함 가기"
		MemberActivity member = follow(MemberActivity.class);
		// The coupon box is item 3 of the member screen's pager.
		assertEquals(3, ((android.support.v4.view.ViewPager) member.findViewById(R.id.pager)).getCurrentItem());
		// The gifts are cleared both in the app and on the server, and main drops its coupon-box
		// button.
		assertTrue(d2().gifts.isEmpty());
		assertTrue(backend.user("user@example.com").gifts.isEmpty());
		assertFalse(texts(main).contains("쿠폰함 가기"));
	}

	@Test
	public void logoutFromTheDrawer() throws Exception {
		MainActivity main = loggedIn("reader@example.com");
		click(main, R.id.m5);
		click(main, R.id.top_button2);
		press(dialog("로그아웃 하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("로그아웃 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(d2().isLogined());
		// Log-out stores "undefined" as the session id instead of removing it; a removed key would
		// read as null here.
		assertEquals("undefined", app.getSharedPreferences("Cookie", 0).getString("sessionId", null));
		assertEquals(List.of(HINT), drawer(main));
	}

	@Test
	public void startLogsOutExpiredSuspendedAndWithdrawnAccounts() throws Exception {
		storedSession("reader@example.com");
		backend.expireSessions();		// 38
		MainActivity main = toMain();
		assertFalse(d2().isLogined());
		assertEquals("undefined", d2().getCookie());
		assertEquals(List.of(HINT), drawer(main));

		storedSession("kid@example.com");		// 55
		startApp();
		ok("회원계정 정지 안내");
		follow(MainActivity.class);
		assertFalse(d2().isLogined());
		assertEquals("undefined", d2().getCookie());

		storedSession("gone@example.com");		// 33
		startApp();
		ok("탈퇴회원 입니다.");
		follow(MainActivity.class);
		assertFalse(d2().isLogined());
		assertNull(d2().getBirthday());
	}

	@Test
	public void pendingWithdrawalAtStartIsKeptOrCancelled() throws Exception {
		storedSession("leaving@example.com");
		startApp();
		AlertDialog d = dialog("회원탈퇴 철회 안내");
		// The notice includes the date the withdrawal was requested for.
		assertTrue(message(d).contains("2024-05-01"));
		// The negative button keeps the withdrawal, so the user ends logged out and the server
		// state stays pending.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		follow(MainActivity.class);
		assertFalse(d2().isLogined());
		assertEquals("withdrawal-pending", backend.user("leaving@example.com").state);

		storedSession("leaving@example.com");
		startApp();
		// The positive button cancels the withdrawal, and the app then goes on through the
		// attendance message to a logged-in main screen.
		press(dialog("회원탈퇴 철회 안내"), AlertDialog.BUTTON_POSITIVE);
		ok("회원탈퇴 신청이 철회되었습니다.");
		ok("매일 출석 체크");
		follow(MainActivity.class);
		assertTrue(d2().isLogined());
		assertEquals("normal", backend.user("leaving@example.com").state);
	}
}
