package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;
import stubserver.PushServer;

/**
 * Base of the job tests: the app runs under Robolectric as on a device, with the backend and push
 * stand-ins of stubs/ up on this machine (the hosts file of the build points the app's names here).
 * Activities the app starts are started the way the system starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer backend;
	protected PushServer push;
	protected Application app;

	@Before
	public void startServers() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = new BackendServer();
		backend.start(80);
		push = new PushServer();
		push.start(443);
		// what the system does at process start: the Facebook SDK's init provider, and no Play ad-id service
		Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
				"com.d2.d2comicslite.FacebookInitProvider");
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
	}

	/**
	 * A new process starts with the app's statics empty; in this JVM they would still hold the last test's
	 * application: the push SDK's preferences holder (SPUtility) and the context D2Util keeps.
	 */
	@Before
	public void resetStatics() throws Exception {
		Field utility = com.belnovex.android.SPUtility.class.getDeclaredField("mUtility");
		utility.setAccessible(true);
		utility.set(null, null);
		Field base = D2Util.class.getDeclaredField("baseContext");
		base.setAccessible(true);
		base.set(null, RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServers() {
		backend.stop();
		push.stop();
	}

	/** Runs the main looper, its clock moving on, until the condition holds (the app's threads talk to the servers meanwhile). */
	protected static void waitUntil(String what, BooleanSupplier done) {
		long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Calls the app's JavaScript bridge as WebView does: on a thread of its own, not on the main thread. */
	protected static void onBridgeThread(Callable<?> bridgeCall) throws Exception {
		FutureTask<?> call = new FutureTask<>(bridgeCall);
		new Thread(call).start();
		call.get();
	}

	/** Waits for the next activity the app starts and starts it as the system would. */
	protected <T extends Activity> T follow(Class<T> expected) {
		final Intent[] next = new Intent[1];
		waitUntil("start of " + expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/** A later start as the device keeps it: the guide seen, the cover popup skipped for the next days (the launcher leads to the main screen). */
	protected void guideAndPopupSeen() {
		app.getSharedPreferences("Guide", 0).edit().putBoolean("_guide", false).commit();
		app.getSharedPreferences("Dobira", 0).edit().putBoolean("skip_popup", true).putLong("time", System.currentTimeMillis() + 86400000L).commit();
	}

	/** Launcher start straight to the main screen (guide seen, cover popup skipped). */
	protected MainActivity toMain() {
		guideAndPopupSeen();
		launch();
		return follow(MainActivity.class);
	}

	/** The device is on Wi-Fi (the detail and viewer screens read the network's type name). */
	protected void onWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/** The launcher's start: SplashActivity from the manifest's launcher intent. */
	protected SplashActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(intent);
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in on the login screen as a user does, answering its notices (attendance) and closing the gifts popup. */
	protected static void signIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editTextId)).setText(email);
		((EditText) login.findViewById(R.id.editTextPw)).setText(password);
		click(login, R.id.button_login);
		waitUntil("login", () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (alert != null && alert.isShowing())
				alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			View gifts = login.findViewById(R.id.close_popup);
			if (gifts != null)
				gifts.performClick();
			return login.isFinishing();
		});
	}

	/** The nearest view that takes clicks around a shown text view saying exactly this, or null. */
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

	/** Taps the shown text: the nearest view holding it that takes clicks. */
	protected static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no text " + text + " in " + texts(a), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text the shown views of a screen hold, in order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	protected static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}
