package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the browsing job tests (start-up, lists, events, notices). */
public abstract class BrowseJobTest extends AppTest {
	private boolean signedIn;

	/** A later start as the device keeps it: guide seen, cover popup skipped for the next days. */
	protected MainActivity toMain() {
		guideAndPopupSeen();
		launch();
		if (signedIn)	// the day's attendance reward is announced first
			ok(dialog("포인트가 지급되었습니다."));
		return follow(MainActivity.class);
	}

	/**
	 * The device as an earlier e-mail login left it (auto-login on): the session cookie it stored, and
	 * this version's start already seen (a first start after an update logs out).
	 */
	protected void signedIn(String email) throws Exception {
		D2Util.storeBelnoVexUpdate(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
		String sid;
		synchronized (backend.data) {
			sid = backend.data.newSession(backend.user(email));
		}
		((D2App) app).setCookie("SID=" + sid);
		signedIn = true;
	}

	/** The next activity the app starts, not started here. */
	protected Intent next(Class<?> expected) {
		final Intent[] next = new Intent[1];
		waitUntil("start of " + expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	protected static List<String> texts(Activity a, int id) {
		return texts(a.findViewById(id));
	}

	/** Waits until the screen shows all the texts. */
	protected static void shows(Activity a, int id, String... wanted) {
		waitUntil(String.join(", ", wanted), () -> texts(a, id).containsAll(List.of(wanted)));
	}

	/** Taps item i of a list or grid. */
	protected static void tap(Activity a, int id, int i) {
		AdapterView<?> list = a.findViewById(id);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Waits for a shown dialog whose message holds the text. */
	protected static AlertDialog dialog(String text) {
		waitUntil("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens a drawer row the way a user does: the menu tab, then the row; its job runs once the drawer has closed. */
	protected static void drawer(MainActivity main, String row) {
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		View drawer = main.findViewById(R.id.whatYouWantInLeftDrawer);
		click(main, R.id.m5);
		frames(main, () -> layout.isDrawerOpen(drawer));
		ListView list = main.findViewById(R.id.right_drawer);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(row))
				list.performItemClick(list.getChildAt(i), i, i);
		frames(main, () -> !layout.isDrawerOpen(drawer) && !layout.isDrawerVisible(drawer));
	}

	/** Draws the screen frame by frame (the drawer slides in computeScroll) until the condition holds. */
	private static void frames(Activity a, BooleanSupplier done) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		waitUntil("the drawer", () -> {
			a.getWindow().getDecorView().draw(canvas);
			return done.getAsBoolean();
		});
	}

	/** A page of the web host as the WebView would load it. */
	protected static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected static void ok(AlertDialog d) {
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	protected static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
