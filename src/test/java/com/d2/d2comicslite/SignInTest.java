/*
 * Sign-up tests that reach SignInActivity from the logged-out drawer's top_button1, with signUp
 * filling the email, password and confirmation fields before submitting. A successful sign-up
 * hands over to LoginActivity with the email already filled in. Rejected input shows a toast, and
 * a known email shows a failure dialog without adding a user.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;

/** Sign-up from the drawer of a logged-out user, then the log-in it hands on to. */
public class SignInTest extends AccountFlow {
	SignInActivity toSignIn() {
		MainActivity main = toMain();
		click(main, R.id.m5);
		click(main, R.id.top_button1);
		return follow(SignInActivity.class);
	}

	static void signUp(SignInActivity s, String email, String pw, String again) {
		type(s, R.id.editTextId, email);
		type(s, R.id.editTextPw, pw);
		type(s, R.id.editTextPwConfirm, again);
		click(s, R.id.button_sign);
	}

	@Test
	public void signUpThenLogInWithTheNewAccount() {
		SignInActivity s = toSignIn();
		signUp(s, "new.member@example.com", "pass77", "pass77");
		ok("회원가입이 완료되었습니다.");
		LoginActivity login = follow(LoginActivity.class);
		Data.User u = backend.user("new.member@example.com");
		// A fresh account is stored with user type "D".
		assertEquals("D", u.userType);
		// The new email is carried into the login screen's id field, so only the password is
		// typed.
		assertEquals("new.member@example.com", ((EditText) login.findViewById(R.id.editTextId)).getText().toString());
		type(login, R.id.editTextPw, "pass77");
		click(login, R.id.button_login);
		ok("매일 출석 체크");
		assertTrue(d2().isLogined());
		assertEquals("new.member@example.com", d2().getEmail());
	}

	@Test
	public void signUpChecksInputAndRefusesAKnownEmail() {
		SignInActivity s = toSignIn();
		int users = backend.data.users.size();
		// Each row holds the email, password and confirmation, followed by the expected message's
		// string resource id as text, parsed at the assert. The rows cover an upper-case letter in
		// the email, a four-letter password and a mismatched confirmation.
		String[][] input = { { "New@example.com", "pass77", "pass77", "" + R.string.input_error_id },
				{ "new@example.com", "pass", "pass", "" + R.string.input_error_pw },
				{ "new@example.com", "pass77", "pass78", "" + R.string.input_error_pw_confirm } };
		for (String[] c : input) {
			signUp(s, c[0], c[1], c[2]);
			assertEquals(s.getString(Integer.parseInt(c[3])), ShadowToast.getTextOfLatestToast());
		}
		signUp(s, "user@example.com", "pass77", "pass77");
		AlertDialog d = dialog("회원가입 실패");
		assertEquals("코믹GT 서비스 계정으로 가입한 회원입니다.", message(d));
		// The refused email adds no user and leaves the existing account's password unchanged.
		assertEquals(users, backend.data.users.size());
		assertEquals("abc123", backend.user("user@example.com").password);
		assertFalse(d2().isLogined());
	}
}
