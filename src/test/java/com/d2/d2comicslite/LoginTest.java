/*
 * Drives each way of logging in, from the main screen against the stub backend. Each test checks
 * both the app's state through d2() and the user records the backend keeps. The AccountFlow
 * helpers fill and submit the forms, answer the alerts that follow and take over the activity the
 * app starts next. In every successful log-in here, the daily attendance alert must be answered
 * before the later popups and screens appear.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.common.account.AccountPickerActivity;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;

/** The log-in screen reached from the main screen: e-mail (the login gifts after it), Facebook, Naver, Google+, withdrawal, password reset. */
public class LoginTest extends AccountFlow {
	@Test
	public void emailLoginShowsGiftsThenOpensTheRedirect() {
		MainActivity main = toMain();
		click(main, R.id.m4);		// the library needs a log-in
		LoginActivity login = follow(LoginActivity.class);
		logIn(login, "user@example.com", "abc123");
		ok("매일 출석 체크");		// POST /api/Event: today's attendance points
		// The gift popup comes only after the attendance alert is closed, so the test waits for
		// its button text.
		waitUntil("gift popup", () -> texts(login).contains("쿠폰함 가기"));
		assertTrue(texts(login).containsAll(List.of("출석 보너스 코인", "10", "별의 기록 무료 쿠폰 1편 선택")));
		click(login, R.id.button_ok);
		// Closing the gift popup opens the library, the screen that asked for the log-in.
		follow(LibrarySectionActivity.class);

		Data.User u = backend.user("user@example.com");
		assertTrue(d2().isLogined());
		assertEquals(30, u.eventCoin);		// 20 + the gift's 10
		assertEquals(u.eventCoin, d2().getEventCoin());
		assertEquals(u.point, d2().getPoint());
		assertEquals(4, u.coupons.size());		// 3 held + the gift
		assertTrue(d2().couponMap.containsKey("301"));		// the gift coupon, listed by My/CouponList
		// The drawer shows e-mail, coins, event coins and points in that order, with event coins
		// already including the gift.
		assertEquals(List.of("user@example.com", "" + u.coin, "30", "" + u.point), drawer(main));
		// auto login, checked by default, keeps the e-mail but not the password
		SharedPreferences idPw = app.getSharedPreferences("IdPw", 0);
		assertEquals(List.of(true, "user@example.com", ""),
				List.of(idPw.getBoolean("auto_login", false), idPw.getString("key_user_id", ""), idPw.getString("key_user_pw", "")));
	}

	@Test
	public void loginChecksInputThenShowsTheServersRefusal() {
		MainActivity main = toMain();
		LoginActivity login = toLogin(main);
		type(login, R.id.editTextPw, "ab한글12!");		// the password field takes letters and digits only
		assertEquals("ab12", ((EditText) login.findViewById(R.id.editTextPw)).getText().toString());
		assertEquals(login.getString(R.string.input_error_alphanumeric), ShadowToast.getTextOfLatestToast());
		// Each row holds an e-mail, a password and the expected string resource id as text. The id
		// is parsed back below. All four are caught locally and shown as a toast, with no alert.
		String[][] input = { { "", "abc123", "" + R.string.input_error_null_id }, { "user@example", "abc123", "" + R.string.input_error_id },
				{ "user@example.com", "", "" + R.string.input_error_null_pw }, { "user@example.com", "abcdef", "" + R.string.input_error_pw } };
		for (String[] c : input) {
			logIn(login, c[0], c[1]);
			assertEquals(login.getString(Integer.parseInt(c[2])), ShadowToast.getTextOfLatestToast());
		}
		// Each refusal comes back in a "로그인 실패" alert that carries the server's own message.
		String[][] refused = { { "user@example.com", "abc999", "비밀 번호가 일치하지 않습니다." }, { "gone@example.com", "abc123", "탈퇴 회원입니다." },
				{ "busy@example.com", "abc123", "허용하는 디바이스 갯수를 넘었습니다." }, { "naver.user@example.com", "abcd1234", "네이버 계정으로 가입한 회원입니다." } };
		for (String[] c : refused) {
			logIn(login, c[0], c[1]);
			AlertDialog d = dialog("로그인 실패");
			assertEquals(c[2], message(d));
			press(d, AlertDialog.BUTTON_POSITIVE);
			// The progress bar is waited out so that the next attempt does not start while the
			// previous request is still running.
			waitUntil("request end", () -> login.findViewById(R.id.login_prog).getVisibility() != View.VISIBLE);
		}
		logIn(login, "nobody@example.com", "abc123");
		// An unknown e-mail offers sign-up, so the negative button opens SignInActivity.
		press(dialog("가입된 이메일 계정이 아닙니다."), AlertDialog.BUTTON_NEGATIVE);		// "회원가입"
		follow(SignInActivity.class);
		assertFalse(d2().isLogined());
		// After its refusal, the over-limit account still lists 3 devices on the backend.
		assertEquals(3, backend.user("busy@example.com").devices.size());
	}

	@Test
	public void under14IsLoggedOutAndDormantIsWelcomedBack() {
		MainActivity main = toMain();
		LoginActivity login = toLogin(main);
		logIn(login, "kid@example.com", "abc123");
		// The under-14 account gets a suspension alert instead of the attendance alert, and the
		// screen closes without a session.
		ok("회원계정 정지 안내");
		assertTrue(login.isFinishing());
		assertFalse(d2().isLogined());
		assertEquals("undefined", d2().getCookie());

		LoginActivity again = toLogin(main);
		logIn(again, "sleepy@example.com", "abc123");
		ok("매일 출석 체크");
		waitUntil("dormant popup", () -> texts(again).contains("내 정보 보기"));
		assertTrue(texts(again).contains("sleepy@example.com님 휴면 해제가 완료되었습니다."));
		// The backend's record is switched back to normal, not only the app's view of it.
		assertEquals("normal", backend.user("sleepy@example.com").state);
		click(again, R.id.button);
		follow(MemberActivity.class);
	}

	@Test
	public void pendingWithdrawalIsCancelledAtLogin() {
		LoginActivity login = toLogin(toMain());
		logIn(login, "leaving@example.com", "abc123");
		AlertDialog d = dialog("회원탈퇴 철회 안내");
		// The alert quotes the date the withdrawal was requested. Confirming it cancels the
		// request and then logs in as usual.
		assertTrue(message(d).contains("(회원탈퇴 신청 일시:2024-05-01)"));
		press(d, AlertDialog.BUTTON_POSITIVE);
		ok("회원탈퇴 신청이 철회되었습니다.");
		ok("매일 출석 체크");		// logged in again
		waitUntil("login closes", login::isFinishing);
		assertEquals("normal", backend.user("leaving@example.com").state);
		assertTrue(d2().isLogined());
	}

	@Test
	public void facebookLoginEndsInTheSdksCancel() {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);		// granted at install
		LoginActivity login = toLogin(toMain());
		click(login, R.id.btn_login_facebook);
		// The SDK starts its screen for a result. The test builds that screen itself and sets the
		// login screen as its caller, as the system would.
		IntentForResult fb = shadowOf(app).getNextStartedActivityForResult();
		ActivityController<FacebookActivity> c = Robolectric.buildActivity(FacebookActivity.class, fb.intent);
		shadowOf(c.get()).setCallingActivity(login.getComponentName());
		c.setup();
		ShadowDialog.getLatestDialog().onBackPressed();		// Facebook's log-in page can't load here: the user backs out
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		// The cancel result is handed back. The login screen stays open, with no token and no
		// session created on the backend.
		shadowOf(login).receiveResult(fb.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertFalse(d2().isLogined());
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(0, backend.data.sessions.size());
	}

	@Test
	public void naverLoginRegistersTheNaverAccount() {
		LoginActivity login = toLogin(toMain());
		click(login, R.id.btn_login_naver);
		follow(OAuthLoginActivity.class);		// signs in this machine's Naver account
		ok("매일 출석 체크");
		Data.User u = backend.user("reader.naver@mail.example");
		assertEquals("N", u.userType);
		// The Naver account is stored with user type N and a unique id prefixed N_.
		assertTrue(u.uniqueId.startsWith("N_5f3c2a91"));
		assertEquals("N", d2().getUserType());
		assertEquals("reader.naver@mail.example", d2().getEmail());
	}

	@Test
	public void googleLoginRegistersTheGoogleAccount() {
		LoginActivity login = toLogin(toMain());
		click(login, R.id.sign_in_button);
		IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class, pick.intent).setup().get();
		// Only the picker's result code is passed back, with an empty intent. The app still
		// completes the Google log-in from it.
		shadowOf(login).receiveResult(pick.intent, shadowOf(picker).getResultCode(), new Intent());
		ok("매일 출석 체크");
		Data.User u = backend.user("reader.google@mail.example");
		assertEquals("G", u.userType);
		// The Google account's unique id is G_ followed by the account id.
		assertEquals("G_104857600012345678901", u.uniqueId);
		assertEquals("G", d2().getUserType());
		assertTrue(d2().isLogined());
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() {
		LoginActivity login = toLogin(toMain());
		click(login, R.id.button_find_pw);
		FindPwActivity find = follow(FindPwActivity.class);
		type(find, R.id.editTextEmail, "nobody@example.com");
		click(find, R.id.button_find_password);
		// An unregistered e-mail is refused before any password is changed.
		ok("가입한 이메일 주소가 아닙니다.");
		type(find, R.id.editTextEmail, "user@example.com");
		click(find, R.id.button_find_password);
		ok("메일로 새로운 비밀번호가 전송되었습니다.");
		String sent = backend.user("user@example.com").password;		// what the mail carries
		// The new password is "new" followed by four digits, which meets the letter-and-digit
		// rule.
		assertTrue(sent.matches("new\\d{4}"));
		// Back from the reset screen returns to the same login screen, which is reused for the new
		// password.
		click(find, R.id.NaviBack);
		logIn(login, "user@example.com", sent);
		ok("매일 출석 체크");
		assertTrue(d2().isLogined());
	}
}
