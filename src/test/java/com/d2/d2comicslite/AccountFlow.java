package com.d2.d2comicslite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

/** The ways a user reaches the account screens, and the dialogs they answer. */
public abstract class AccountFlow extends AppTest {
	protected D2App d2() {
		return (D2App) app;
	}

	/** A later start from the launcher: no guide, no cover popup (Main comes next). */
	protected void startApp() {
		guideAndPopupSeen();
		launch();
	}

	protected MainActivity toMain() {
		startApp();
		return follow(MainActivity.class);
	}

	/** What an earlier run of this version with a log-in left on the device: the server's session cookie, kept by the app. */
	protected void storedSession(String email) throws Exception {
		D2Util.storeBelnoVexUpdate(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
		d2().setCookie("SID=" + backend.data.newSession(backend.user(email)) + "; path=/");
	}

	/** A start with the user's stored session: today's attendance notice, then main. */
	protected MainActivity loggedIn(String email) throws Exception {
		storedSession(email);
		startApp();
		ok("매일 출석 체크");
		return follow(MainActivity.class);
	}

	/** Opens the drawer and taps its header's second button (log in, or log out when logged in). */
	protected LoginActivity toLogin(MainActivity main) {
		click(main, R.id.m5);
		click(main, R.id.top_button2);
		return follow(LoginActivity.class);
	}

	/** The drawer's header as the user opens it: e-mail (or the log-in hint), and coins, event coins, points when logged in. */
	protected static List<String> drawer(MainActivity main) {
		click(main, R.id.m5);
		List<String> l = new ArrayList<>();
		for (int id : new int[] { R.id.user_info, R.id.user_coin, R.id.user_freecoin, R.id.user_point })
			if (id == R.id.user_info || main.findViewById(R.id.coin_info).getVisibility() == View.VISIBLE)
				l.add(((TextView) main.findViewById(id)).getText().toString());
		return l;
	}

	protected static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void logIn(LoginActivity login, String email, String pw) {
		type(login, R.id.editTextId, email);
		type(login, R.id.editTextPw, pw);
		click(login, R.id.button_login);
	}

	/** Waits for a shown dialog whose title or message holds the text. */
	protected static AlertDialog dialog(String text) {
		try {
			waitUntil("dialog " + text, () -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && (shadowOf(d).getTitle() + message(d)).contains(text);
			});
		} catch (AssertionError e) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			throw new AssertionError(e.getMessage() + ", latest: " + (d == null ? null : shadowOf(d).getTitle() + " " + message(d) + " " + d.isShowing()));
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	protected static void press(AlertDialog d, int which) {
		assertNotNull(d.getButton(which));
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void ok(String text) {
		press(dialog(text), AlertDialog.BUTTON_POSITIVE);
	}
}
