/*
 * Drives, under Robolectric, the member info screen with its password change, and the identity
 * check that a logged-in user without a birthday meets on an episode rated 15. toTitle and
 * toCertification walk from the main screen to the check screen. confirm then fetches, from the
 * stub server, the page the check form would lead to, and replays that page's bridge call into the
 * activity. Each identity test therefore chains toTitle, toCertification and confirm in that
 * order. The assertions compare the app's own state through d2() with the user record the backend
 * keeps.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Member info and password, and the identity check of a logged-in user (the inline birthday is in the detail tests). */
public class MemberTest extends AccountFlow {
	/** Main, then a title whose 5th episode is rated 15. */
	DetailActivity toTitle(MainActivity main) {
		// The tap below needs the title's view to exist, so the test first waits until the home
		// list has rendered it.
		waitUntil("home titles", () -> find(main.getWindow().getDecorView(), "달빛 검객") != null);
		tap(main, "달빛 검객");
		DetailActivity detail = follow(DetailActivity.class);
		ListView list = detail.findViewById(R.id.listView);
		// More than 5 rows must be loaded so that the scan in toCertification can reach the row of
		// episode 5.
		waitUntil("episodes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
		return detail;
	}

	/** Taps the episode rated 15: the identity check opens for a user without a birthday. */
	CertificationActivity toCertification(DetailActivity detail) {
		ListView list = detail.findViewById(R.id.listView);
		// The scan starts at row 1, so row 0 is never cast to Episode. It stops at the first row
		// whose episode number is 5.
		int row = 1;
		while (((Episode) list.getAdapter().getItem(row)).no != 5)
			row++;
		// The row index goes in as the position, with no view and an id of 0, as the list's item
		// listener receives it on a tap.
		list.performItemClick(null, row, 0);
		return follow(CertificationActivity.class);
	}

	/** The page the identity check form leads to, as the WebView loads it, and its call of the app's bridge. */
	void confirm(CertificationActivity cert, String birthDay) throws Exception {
		// The birthday goes into the query exactly as given, so a malformed value such as
		// 1990/01/05 reaches the server unchanged.
		String url = d2().web_host + "/mauth/confirm?userIdx=" + d2().eventUserIdx + "&birthDay=" + birthDay;
		String html;
		// This is a real read from the stub server. The try-with-resources block closes the stream
		// even when the read fails.
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		WebView web = cert.findViewById(R.id.webView);
		// The start of the page is reported before the result is delivered. The last test shows
		// that a result following a page started on another host leaves the birthday unset.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// Group 1 is the quoted text and group 2 a possibly negative integer. For
		// ComicGT.result('1990-01-05', 0) they give "1990-01-05" and 0.
		Matcher m = Pattern.compile("ComicGT\\.result\\('([^']*)', (-?\\d+)\\)").matcher(html);
		assertTrue(html, m.find());
		// The bridge's result method is called by reflection on the bridge thread, the way the
		// page's script would call it, not on the test thread.
		onBridgeThread(() -> ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("ComicGT"), "result",
				ClassParameter.from(String.class, m.group(1)), ClassParameter.from(int.class, Integer.parseInt(m.group(2)))));
	}

	@Test
	public void memberInfoShowsTheAccountAndChangesThePassword() throws Exception {
		MainActivity main = loggedIn("teen@example.com");
		click(main, R.id.m5);
		click(main, R.id.top_button1);
		MemberActivity member = follow(MemberActivity.class);
		// The screen must show both the account's mail and the stored birthday.
		assertTrue(texts(member).containsAll(java.util.List.of("teen@example.com", "2009-05-05")));
		type(member, R.id.editTextPwOld, "abc123");
		type(member, R.id.editTextPw1, "newpw77");
		type(member, R.id.editTextPw2, "newpw77");
		click(member, R.id.button_change);
		ok("비밀번호가 변경되었습니다.");
		// The change is checked on the backend's record, not only through the success message.
		assertEquals("newpw77", backend.user("teen@example.com").password);
	}

	@Test
	public void passwordChangeChecksInputAndTheOldPassword() throws Exception {
		MainActivity main = loggedIn("teen@example.com");
		click(main, R.id.m5);
		click(main, R.id.top_button1);
		MemberActivity member = follow(MemberActivity.class);
		type(member, R.id.editTextPwOld, "abc123");
		// A new password of "newpw" with no confirmation is rejected locally, with the
		// input_error_pw toast.
		type(member, R.id.editTextPw1, "newpw");
		click(member, R.id.button_change);
		assertEquals(member.getString(R.string.input_error_pw), ShadowToast.getTextOfLatestToast());
		type(member, R.id.editTextPw1, "newpw77");
		type(member, R.id.editTextPw2, "newpw78");
		click(member, R.id.button_change);
		ok("새로운 비밀번호 확인이 불일치합니다.");
		// A confirmation mismatch clears only the confirmation field.
		assertEquals("", ((EditText) member.findViewById(R.id.editTextPw2)).getText().toString());
		type(member, R.id.editTextPwOld, "abc999");
		type(member, R.id.editTextPw2, "newpw77");
		click(member, R.id.button_change);
		ok("기존 비밀번호가 올바르지 않습니다.");
		// A wrong old password clears the old-password field. After all three failures, the stored
		// password is still the first one.
		assertEquals("", ((EditText) member.findViewById(R.id.editTextPwOld)).getText().toString());
		assertEquals("abc123", backend.user("teen@example.com").password);
	}

	@Test
	public void identityCheckStoresTheBirthday() throws Exception {
		// This account has no birthday, so tapping the rated episode leads to the identity check.
		CertificationActivity cert = toCertification(toTitle(loggedIn("reader@example.com")));
		// The check page's URL carries the event user index and the rating, 15, as param.
		assertEquals(d2().web_host + "/mauth?userIdx=EU1002&param=15", shadowOf((WebView) cert.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("[15세 이상 추천작] 본인인증 안내", ((TextView) cert.findViewById(R.id.TopTitle)).getText().toString());
		confirm(cert, "1990-01-05");
		ok("본인인증이 정상적으로 완료되었습니다.");
		// On success the screen finishes with RESULT_OK, and the birthday is stored both in the
		// app and on the backend.
		assertTrue(cert.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cert).getResultCode());
		assertEquals("1990-01-05", d2().getBirthday());
		assertEquals("1990-01-05", backend.user("reader@example.com").birthday);
	}

	@Test
	public void identityCheckReportsErrorsSuspendsUnder14AndIgnoresOtherHosts() throws Exception {
		DetailActivity detail = toTitle(loggedIn("reader@example.com"));
		CertificationActivity cert = toCertification(detail);
		WebView web = cert.findViewById(R.id.webView);
		// The page is reported as started on a foreign host, so the bridge result that follows
		// must change nothing.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/mauth", null);
		ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("ComicGT"), "result",
				ClassParameter.from(String.class, "2000-01-01"), ClassParameter.from(int.class, 0));
		assertNull(d2().getBirthday());

		// A date written with slashes comes back as a failure message. The birthday stays unset
		// and the screen still closes.
		confirm(cert, "1990/01/05");
		ok("인증 정보를 확인할 수 없습니다.");
		assertNull(d2().getBirthday());
		assertTrue(cert.isFinishing());

		CertificationActivity again = toCertification(detail);
		// A birthday in 2015 makes the user under 14. The server marks the account under-14, and
		// the app logs out, leaving its cookie as "undefined".
		confirm(again, "2015-03-01");
		ok("회원계정 정지 안내");
		assertTrue(again.isFinishing());
		assertFalse(d2().isLogined());
		assertEquals("undefined", d2().getCookie());
		assertEquals("under-14", backend.user("reader@example.com").state);
	}
}
