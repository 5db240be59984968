package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The way a user reaches a viewer: main, a title, its detail screen, an episode. */
public abstract class ViewerFlow extends AppTest {
	protected MainActivity toMain() {
		onWifi();
		MainActivity main = super.toMain();
		waitUntil("home titles", () -> find(main.getWindow().getDecorView(), "달빛 검객") != null);
		return main;
	}

	protected DetailActivity openTitle(Activity from, String title) {
		tap(from, title);
		DetailActivity d = follow(DetailActivity.class);
		ListView list = d.findViewById(R.id.listView);
		waitUntil("episodes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return d;
	}

	/** Taps the episode's row in a detail screen's list. */
	protected static void tapEpisode(Activity d, int no) {
		ListView list = d.findViewById(R.id.listView);
		int row = 1;
		while (((Episode) list.getAdapter().getItem(row)).no != no) row++;
		list.performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the episode and follows to the viewer the app starts. */
	protected <T extends Activity> T openEpisode(Activity d, int no, Class<T> viewer) {
		tapEpisode(d, no);
		return follow(viewer);
	}

	/** Signs in from the menu's login button, as a user does before reading. */
	protected void loginFromMenu(MainActivity main, String email) {
		click(main, R.id.m5);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		waitUntil("menu", () -> drawn(main) && drawer.isDrawerOpen(GravityCompat.START));
		click(main, R.id.top_button2);
		LoginActivity la = follow(LoginActivity.class);
		signIn(la, email, "abc123");
	}

	/** The screen draws a frame, as the display does while the menu slides (its animation steps on drawing). */
	protected static boolean drawn(Activity a) {
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		return true;
	}

	/** Signs in on the login screen the app has just opened, and hands its result back to the screen that asked. */
	protected void login(Activity asker, String email) {
		getInstrumentation().callActivityOnPause(asker);	// the system pauses the screen under the login screen
		LoginActivity la = follow(LoginActivity.class);
		signIn(la, email, "abc123");
		shadowOf(asker).receiveResult(la.getIntent(), shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
		getInstrumentation().callActivityOnResume(asker);
	}

	/** Presses a button of the dialog on top: the app's own dialog view id, or an AlertDialog button. */
	protected static void answer(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		View b = id < 0 ? ((AlertDialog) d).getButton(id) : d.findViewById(id);
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dialog that says this. */
	protected static void awaitDialog(String says) {
		waitUntil("dialog " + says, () -> dialogText() != null && dialogText().contains(says));
	}

	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : String.join("|", texts(d.getWindow().getDecorView()));
	}
}
