package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.PushServer;

/**
 * Push registration and tags at the start, a pushed message: its notification, SchemeActivity and the
 * screen the message names; the legacy GcmBroadcastReceiver path; the registration rules.
 */
public class PushTest extends AppTest {

	@Test
	public void firstStartRegistersWithTheTopicTags_loginSetsTheIdentity() {
		MainActivity main = toMain();
		PushServer.Device device = SettingTest.registered(push);
		assertEquals(List.of("general_push", "notice_push", "alarm_push"), new ArrayList<>(push.tags(device.tokenIdx)));
		assertEquals("1.0", device.appVersion);
		assertEquals(device.tokenIdx, prefs().getString("IDX", null));

		click(main, R.id.m4);
		signIn(follow(LoginActivity.class), "reader@example.com", "abc123");
		waitUntil("identity", () -> "comicgt_1002".equals(push.identity(device.tokenIdx)));
	}

	@Test
	public void messageShowsNotification_tapReportsItAndOpensTheTitleItNames() {
		toMain();
		String tokenIdx = SettingTest.registered(push).tokenIdx;
		Robolectric.buildService(IntentService.class, message("com.google.android.gms.gcm.RECEIVE", "a7")).create().startCommand(0, 1);
		Notification n = notification();
		assertEquals("달빛 검객 3화 공개\n지금 보기", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SchemeActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(SchemeActivity.class, tap).setup();
		waitUntil("checkPush", () -> push.opened().size() == 1);
		PushServer.Opened opened = push.opened().get(0);
		assertEquals(List.of(tokenIdx, "a7", "LNGT", "L7"), List.of(opened.tokenIdx, opened.msgTag, opened.mode, opened.labelCode));

		follow(SplashActivity.class);
		follow(MainActivity.class);
		DetailActivity detail = follow(DetailActivity.class);
		assertEquals(3, detail.getIntent().getIntExtra("epidx", 0));
		waitUntil("the title's page", () -> texts(detail).contains("달빛 검객"));
	}

	@Test
	public void gcmBroadcastReceiverHandsTheMessageToGcmIntentService_sameNotification() {
		app.sendBroadcast(message("com.google.android.c2dm.intent.RECEIVE", "legacy").addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		assertEquals("달빛 검객 3화 공개\n지금 보기", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void registrationRules_newSameTokenChangedVersionOrTimezoneForgottenDeviceNumericSenderIdNoAppKey() throws Exception {
		// a device that never had the app: no SDK file on its storage either (an earlier test in this JVM wrote one)
		Field file = Class.forName("com.belnovex.android.SPUtility").getDeclaredField("strFilePath");
		file.setAccessible(true);
		new File((String) file.get(null)).delete();
		List<String> results = new ArrayList<>();
		setDevice(results);
		waitUntil("registration", () -> results.size() == 1 && push.installs() == 1);
		String idx = push.devices().get(0).tokenIdx;
		assertEquals(List.of("200", idx), List.of(results.get(0), prefs().getString("IDX", "")));

		// the same token again: 504 and no new registration, only beConnected
		setDevice(results);
		waitUntil("504", () -> results.size() == 2 && push.calls().contains("beConnected"));
		assertEquals(List.of("200", "504"), results);
		assertEquals(List.of("setDevice", "setInstallApp", "beConnected"), push.calls());

		// an updated app: the stored version differs, the token is changed on the same device
		prefs().edit().putString("VERSION_NAME", "0.9").commit();
		setDevice(results);
		waitUntil("chgDeviceToken", () -> results.size() == 3);
		assertEquals(List.of("chgDeviceToken", "1.0"), List.of(push.calls().get(3), push.device(idx).appVersion));

		// another timezone, and a push server that no longer knows the device (404): registration starts over
		push.stop();
		push = new PushServer();
		push.start(443);
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 9 * 3600000 ? "UTC" : "Asia/Seoul"));
		try {
			setDevice(results);
			waitUntil("new registration", () -> results.size() == 4 && push.installs() == 1);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(List.of("chgDeviceToken", "setDevice", "setInstallApp"), push.calls());
		assertEquals(push.devices().get(0).tokenIdx, prefs().getString("IDX", ""));

		// the twelve-digit project number written as a number comes back as a rounded Float: 902 at once, nothing sent
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putFloat("com.belnovex.android.SENDER_ID", 123456789012f);
		setDevice(results);
		waitUntil("902", () -> results.size() == 5);
		assertEquals(List.of("902", "3"), List.of(results.get(4), "" + push.calls().size()));

		// no app key in the manifest: 904 at once, nothing sent
		meta.remove("com.belnovex.android.APP_KEY");
		setDevice(results);
		waitUntil("904", () -> results.size() == 6);
		assertEquals(List.of("904", "3"), List.of(results.get(5), "" + push.calls().size()));
	}

	void setDevice(List<String> results) {
		BelnoVexManager.getInstance(app).setDevice(new NetworkUtility.ObjectListener() {
			public void onComplete(String code, String msg, JSONObject obj) {
				results.add(code);
			}

			public void onError(String code, String msg) {
				results.add(code);
			}
		});
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** A message as Play services delivers it: an alarm for title 101, episode 3. */
	static Intent message(String action, String msgTag) {
		return new Intent(action).putExtra("from", "sender-standin").putExtra("data.msgTag", msgTag)
				.putExtra("data.code", "PT:LNGT;IM:0").putExtra("data.labelCode", "L7")
				.putExtra("data.message", "%EB%8B%AC%EB%B9%9B+%EA%B2%80%EA%B0%9D 3화 공개<br>지금 보기")
				.putExtra("data.action", "alarm").putExtra("data.param", "101").putExtra("data.idx", "3");
	}

	/** The one notification posted (the message is handled on a worker thread, then on the main thread). */
	Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		waitUntil("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		return shadowOf(nm).getAllNotifications().get(0);
	}
}
