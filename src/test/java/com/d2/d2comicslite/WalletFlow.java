package com.d2.d2comicslite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.widget.DrawerLayout;

import com.android.vending.billing.PaidStore;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

/** The way a user reaches the wallet screens: the start, the drawer, logging in. */
public abstract class WalletFlow extends AppTest {
	static final String EMAIL = "user@example.com";

	@After
	public void resetStore() {
		PaidStore.uninstall();
	}

	/** The main screen, logged in through the drawer's login button. */
	protected MainActivity loggedInMain() {
		MainActivity main = toMain();
		openDrawer(main);
		click(main, R.id.top_button2);
		login(follow(LoginActivity.class));
		return main;
	}

	/**
	 * Opens the drawer with its button and taps the row with this text; the drawer slides shut and
	 * the row's command runs. The screen is drawn while it slides, as the device draws its frames.
	 */
	protected static void drawer(MainActivity main, String row) {
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		View drawer = main.findViewById(R.id.whatYouWantInLeftDrawer);
		openDrawer(main);
		ListView list = main.findViewById(R.id.right_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getChildAt(i - list.getFirstVisiblePosition());
			if (v != null && texts(v).contains(row)) {
				list.performItemClick(v, i, i);
				waitUntil("drawer closed", () -> frame(main) && !layout.isDrawerVisible(drawer));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + row);
	}

	/** Opens the drawer with its button (the header shows the user and the balances the app holds). */
	protected static void openDrawer(MainActivity main) {
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		click(main, R.id.m5);
		waitUntil("drawer open", () -> frame(main) && layout.isDrawerOpen(main.findViewById(R.id.whatYouWantInLeftDrawer)));
	}

	/** Draws one frame of the screen (animations that move on drawing, like the drawer's, go on). */
	protected static boolean frame(Activity a) {
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		return true;
	}

	/**
	 * Logs in on the login screen as the user does: confirms the day's attendance message and closes
	 * the popup of the gifts waiting for the user.
	 */
	protected void login(LoginActivity login) {
		((EditText) login.findViewById(R.id.editTextId)).setText(EMAIL);
		((EditText) login.findViewById(R.id.editTextPw)).setText("abc123");
		click(login, R.id.button_login);
		waitUntil("attendance message", () -> alert() != null && alert().isShowing());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitUntil("gifts popup", () -> shown(login, R.id.close_popup));
		click(login, R.id.close_popup);
		waitUntil("login done", () -> login.isFinishing());
	}

	/** The last alert the app showed, or null. */
	protected static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of the alert on screen. */
	protected static void answer(int button) {
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

}
