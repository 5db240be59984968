package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Data;

/** Helpers of the title detail tests: the way from the launcher to a title, login, alerts, rows and viewers. */
abstract class DetailTestBase extends AppTest {
	ActivityController<MainActivity> main;

	/** The app's start (guide and cover popup seen before): launcher, then the home tab with the server's titles. */
	void home() {
		// what the system gives an installed app: its normal permissions; the device is on Wi-Fi
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		onWifi();
		guideAndPopupSeen();
		launch();
		main = next(MainActivity.class);
	}

	/** The next intent the app starts an activity with. */
	Intent started() {
		Intent[] next = new Intent[1];
		waitUntil("start of an activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	Intent started(Class<? extends Activity> expected) {
		Intent i = started();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The activity the app starts next, started as the system does. */
	<T extends Activity> ActivityController<T> next(Class<T> expected) {
		return Robolectric.buildActivity(expected, started(expected)).setup();
	}

	/** The detail screen is left with its back button: the main screen is in front again. */
	void close(ActivityController<? extends Activity> detail) {
		click(detail.get(), R.id.NaviBack);
		detail.pause().stop().destroy();
		main.resume();
	}

	/** Taps the title's row in the home screen's ranking: DetailActivity opens with its episodes. */
	ActivityController<DetailActivity> open(String title) {
		View[] cell = new View[1];
		waitUntil(title + " in the ranking", () -> (cell[0] = tappable(main.get().findViewById(R.id.rank_container), title)) != null);
		cell[0].performClick();
		main.pause();
		return loaded(next(DetailActivity.class));
	}

	static <T extends Activity> ActivityController<T> loaded(ActivityController<T> c) {
		ListView list = c.get().findViewById(R.id.listView);
		waitUntil("episodes", () -> list.getAdapter().getCount() > 1 && !busy(c.get()));
		return c;
	}

	/** The screen's cover is up while it waits for the server (detail screens: UserNotAction, viewers: Cover). */
	static boolean busy(Activity a) {
		View cover = a.findViewById(R.id.UserNotAction);
		cover = cover != null ? cover : a.findViewById(R.id.Cover);
		return cover != null && cover.getVisibility() == View.VISIBLE;
	}

	/** The first shown view that takes a tap and shows the text. */
	static View tappable(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.hasOnClickListeners() && texts(v).contains(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = tappable(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	Data.User user(String email) {
		return backend.data.user(email);
	}

	static List<Integer> nos(Activity a) {
		return episodes(a).stream().map(e -> e.no).collect(Collectors.toList());
	}

	/** The episodes of the list in their shown order (position 0 is the header). */
	static List<Episode> episodes(Activity a) {
		ListView list = a.findViewById(R.id.listView);
		List<Episode> l = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			l.add((Episode) list.getAdapter().getItem(i));
		return l;
	}

	static Episode episode(Activity a, int no) {
		for (Episode e : episodes(a))
			if (e.no == no)
				return e;
		throw new AssertionError("no episode " + no);
	}

	/** Taps the row of episode no. */
	static void tapEpisode(Activity a, int no) {
		ListView list = a.findViewById(R.id.listView);
		int pos = list.getHeaderViewsCount() + episodes(a).indexOf(episode(a, no));
		list.performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the shown alert whose message holds text. */
	static AlertDialog dialog(String text) {
		AlertDialog[] d = new AlertDialog[1];
		try {
			waitUntil("alert " + text, () -> (d[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
					&& String.valueOf(shadowOf(d[0]).getMessage()).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", last alert: " + (d[0] == null ? null : shadowOf(d[0]).getMessage()));
		}
		return d[0];
	}

	/** Answers the alert holding text with the button (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
	static void answer(String text, int button) {
		dialog(text).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void ok(String text) {
		answer(text, AlertDialog.BUTTON_POSITIVE);
	}

	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Logs in on the LoginActivity the app has started (answering its notices), then returns to the caller. */
	void login(ActivityController<? extends Activity> caller, String email) {
		caller.pause();
		LoginActivity l = next(LoginActivity.class).get();
		signIn(l, email, "abc123");
		back(caller, l);
		waitUntil("back from login", () -> !busy(caller.get()));
	}

	/** The child has finished: the system hands its result to the caller, which comes to the front again. */
	static void back(ActivityController<? extends Activity> caller, Activity child) {
		shadowOf(caller.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		caller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The viewer the detail screen opens: caller "Detail" and the episode handed over in D2App. */
	Intent viewer(ActivityController<? extends Activity> detail, Class<? extends Activity> viewer, int contentId, int no) {
		Intent i = started(viewer);
		assertEquals("Detail", i.getStringExtra("caller"));
		D2App a = (D2App) app;
		assertEquals(contentId, a.contentId);
		assertEquals(contentId, a.content.index);
		assertEquals(no, a.episodes.get(a.index).no);
		return i;
	}

	/** Opens the viewer for episode no and returns from it at once (reading is the viewers' own job). */
	void read(ActivityController<? extends Activity> detail, Class<? extends Activity> viewer, int contentId, int no) {
		Intent i = viewer(detail, viewer, contentId, no);
		shadowOf(detail.get()).receiveResult(i, Activity.RESULT_OK, null);
		detail.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server asked for the birthday (53); it is picked in the screen's inline popup, the age box ticked. */
	static void enterBirthday(Activity d) {
		click(d, R.id.select_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 0, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-1-5", ((TextView) d.findViewById(R.id.birthday)).getText().toString());
		click(d, R.id.check);
		click(d, R.id.ok);
	}

	/** Chooses an item of the main screen's side menu (the drawer slides as the screen redraws). */
	void menu(String item) {
		DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
		click(main.get(), R.id.m5);
		waitUntil("menu open", () -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START);
		});
		ListView list = main.get().findViewById(R.id.right_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(item))
				list.performItemClick(row, i, i);
		}
		waitUntil("menu closed", () -> {
			drawer.computeScroll();
			return !drawer.isDrawerVisible(Gravity.START);
		});
	}

	/**
	 * The side menu's 이어보기, as a logged-out user (login first), opens the viewer of the last read episode (here
	 * episode 1 of the title, as a viewer leaves it in the preferences) without caller; once the viewer has shown
	 * the episode (it records it again, with the package flag), its back button opens the detail screen.
	 */
	<T extends Activity> ActivityController<T> detailFromViewer(Class<? extends Activity> viewer, Class<T> detail, String email, int contentId, int type) {
		SharedPreferences last = app.getSharedPreferences("continue", 0);
		last.edit().putInt("LastContentsId", contentId).putInt("LastContentsType", type).putInt("LastEpisodeId", 1).commit();
		menu("이어보기");
		ok("로그인이 필요합니다");
		login(main, email);
		main.pause();
		ActivityController<? extends Activity> v = next(viewer);
		waitUntil("viewer shows the episode", () -> last.contains("LastEpisodePackage") && !busy(v.get()));
		click(v.get(), R.id.NaviBack);
		return loaded(next(detail));
	}
}
