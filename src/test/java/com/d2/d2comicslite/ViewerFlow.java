package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The way a user reaches a viewer: main, a title, its detail screen, an episode. */
public abstract class ViewerFlow extends AppTest {
	/** The device is on Wi-Fi. */
	protected void onWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	protected MainActivity toMain() {
		onWifi();
		app.getSharedPreferences("Guide", 0).edit().putBoolean("_guide", false).commit();
		app.getSharedPreferences("Dobira", 0).edit().putBoolean("skip_popup", true).putLong("time", System.currentTimeMillis() + 86400000L).commit();
		launch();
		MainActivity main = follow(MainActivity.class);
		waitUntil("home titles", () -> find(main.getWindow().getDecorView(), "달빛 검객") != null);
		return main;
	}

	/** The shown text's nearest view that takes clicks. */
	protected static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
			for (View c = v; c instanceof View; c = c.getParent() instanceof View ? (View) c.getParent() : null)
				if (c.hasOnClickListeners()) return c;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	protected static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no text " + text + " in " + texts(a), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected DetailActivity openTitle(Activity from, String title) {
		tap(from, title);
		DetailActivity d = follow(DetailActivity.class);
		ListView list = d.findViewById(R.id.listView);
		waitUntil("episodes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return d;
	}

	/** Taps the episode's row in a detail screen's list and follows to the viewer the app starts. */
	protected <T extends Activity> T openEpisode(Activity d, int no, Class<T> viewer) {
		ListView list = d.findViewById(R.id.listView);
		int row = 1;
		while (!(list.getAdapter().getItem(row) instanceof Episode) || ((Episode) list.getAdapter().getItem(row)).no != no) row++;
		list.performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return follow(viewer);
	}

	/** Signs in on the login screen the app has just opened, and hands its result back to the screen that asked. */
	protected void login(Activity asker, String email) {
		LoginActivity la = follow(LoginActivity.class);
		((EditText) la.findViewById(R.id.editTextId)).setText(email);
		((EditText) la.findViewById(R.id.editTextPw)).setText("abc123");
		click(la, R.id.button_login);
		waitUntil("login", () -> {	// the day's attendance notice and the like are confirmed on the way
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing()) answer(AlertDialog.BUTTON_POSITIVE);
			return la.isFinishing();
		});
		shadowOf(asker).receiveResult(la.getIntent(), shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
	}

	/** Presses a button of the dialog on top: the app's own dialog view id, or an AlertDialog button. */
	protected static void answer(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		View b = id < 0 ? ((AlertDialog) d).getButton(id) : d.findViewById(id);
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : String.join("|", texts(d.getWindow().getDecorView()));
	}
}
