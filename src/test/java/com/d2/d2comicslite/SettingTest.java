/*
 * Tests of SettingActivity and shared helpers that other tests call as well, including PushTest
 * through registered(). The first test opens settings from the drawer, so drawer() must finish its
 * open, scroll, tap and close sequence before the login screen appears. It then checks the push
 * switches the server reports against the push server's tags, along with the local switches,
 * resets and logout. The second test opens settings as the mobile-data notice does and expects the
 * redirect to the viewer.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PushServer;

/** H1 settings: the drawer's 설정 (logged out: through LoginActivity), the switches, the push tags, the resets and logout. */
public class SettingTest extends AppTest {

	@Test
	public void drawerSettingsShowServerSwitches_noticeOffRemovesItsTag_localSwitchesResetsAndLogout() {
		MainActivity main = toMain();
		PushServer.Device device = registered(push);
		drawer(main, "설정");
		signIn(follow(LoginActivity.class), "reader@example.com", "abc123");
		SettingActivity setting = follow(SettingActivity.class);
		// the server's switches (all on) are shown, and the push tags follow them (advertise_push added)
		waitUntil("settings and tags", () -> push.tags(device.tokenIdx).contains("advertise_push") && setting.progressBar.getVisibility() != View.VISIBLE);
		// Once the server's switches are applied the device carries exactly these four tags.
		assertEquals(Set.of("general_push", "notice_push", "alarm_push", "advertise_push"), push.tags(device.tokenIdx));
		assertTrue(on(setting, R.id.toggle_push_notice) && on(setting, R.id.toggle_push_contents) && on(setting, R.id.toggle_push_advertise));

		// Turning notice off removes only notice_push and clears only noticeAlarm, leaving
		// comicAlarm on.
		click(setting, R.id.toggle_push_notice);
		waitUntil("notice off", () -> !push.tags(device.tokenIdx).contains("notice_push"));
		assertFalse(backend.user("reader@example.com").noticeAlarm);
		assertTrue(backend.user("reader@example.com").comicAlarm);
		assertFalse(on(setting, R.id.toggle_push_notice));

		click(setting, R.id.toggle_auto_login);
		click(setting, R.id.toggle_LTE);
		click(setting, R.id.btn_show_guide);
		click(setting, R.id.btn_show_popup);
		SharedPreferences idPw = app.getSharedPreferences("IdPw", 0);
		// Each default passed to getBoolean is the opposite of the expected value, so a key that
		// was never written fails the assertion.
		assertFalse(idPw.getBoolean("auto_login", true) || idPw.getBoolean("enable_3G", true));
		assertTrue(app.getSharedPreferences("Guide", 0).getBoolean("detail_guide_main", false));
		assertFalse(app.getSharedPreferences("Dobira", 0).getBoolean("skip_popup", true));

		click(setting, R.id.btn_logout);
		// Confirming log-out and then running the looper lets the log-out and finish() take effect
		// before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((D2App) app).isLogined());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void openedFromTheMobileDataNotice_turningMobileDataOnGoesOnToTheViewer() {
		toMain();
		// Mobile data starts off, so the toggle below turns it on.
		app.getSharedPreferences("IdPw", 0).edit().putBoolean("enable_3G", false).commit();
		// as DetailActivity's mobile-data notice opens it
		Intent intent = new Intent(app, SettingActivity.class).putExtra("redirect", "WebToonViewActivity");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		click(setting, R.id.toggle_LTE);
		// Going back with mobile data now on finishes settings and starts the viewer named in
		// "redirect".
		click(setting, R.id.NaviBack);
		assertTrue(setting.isFinishing());
		assertEquals(WebToonViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	static boolean on(SettingActivity a, int toggle) {
		// On only when the toggle's drawable was created from btn_seton; any other drawable reads
		// as off.
		return shadowOf(((ImageView) a.findViewById(toggle)).getDrawable()).getCreatedFromResId() == R.drawable.btn_seton;
	}

	/** The device the app registered at its start, once the start's tags are set. */
	static PushServer.Device registered(PushServer push) {
		// Waits for exactly one device and its three start tags, so the tags the login adds later
		// are not counted yet.
		waitUntil("push registration", () -> push.devices().size() == 1 && push.tags(push.devices().get(0).tokenIdx).size() == 3);
		return push.devices().get(0);
	}

	/**
	 * Opens the drawer (m5), scrolls to the row with this text and taps it; the row's job runs once the drawer has
	 * closed. The drawer slides as frames are drawn.
	 */
	static void drawer(MainActivity main, String item) {
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		View drawer = main.findViewById(R.id.whatYouWantInLeftDrawer);
		ListView list = main.findViewById(R.id.right_drawer);
		click(main, R.id.m5);
		waitUntil("drawer open", () -> frame(main) && layout.isDrawerOpen(drawer));
		int row = 0;
		// Rows are built from the adapter rather than taken from the on-screen children, so a row
		// scrolled out of view is found too.
		while (!texts(list.getAdapter().getView(row, null, list)).contains(item))
			row++;
		list.setSelection(row);
		final int r = row;
		// setSelection only asks for a scroll, so the test waits until the row falls between the
		// first and last visible positions.
		waitUntil("drawer row", () -> r >= list.getFirstVisiblePosition() && r <= list.getLastVisiblePosition());
		// ListView children are only the visible rows, so the child index is relative: row 7 with
		// first visible 4 is child 3.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
		// Each poll draws a frame, which advances the closing slide until the drawer is no longer
		// visible.
		waitUntil("drawer closed", () -> frame(main) && !layout.isDrawerVisible(drawer));
	}

	static boolean frame(Activity a) {
		// Drawing the decor view into a 1×1 bitmap runs one frame; it always returns true so it
		// can lead an && inside a waitUntil condition.
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		return true;
	}
}
