package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Data;

/**
 * The point shop page in MainActivity (PointShopFragment). The WebView runs no page here, so
 * the test loads the page the WebView was given from the server, and calls the app's bridge
 * "ComicGT" as the page's script does.
 */
public class PointShopTest extends WalletFlow {

	@Test
	public void drawerPointShop_afterLogin_exchangesPointsAndUpdatesBalances() throws Exception {
		MainActivity main = toMain();
		drawer(main, "포인트샵");
		assertEquals("이용하려면 로그인이 필요합니다.", shadowOf(alert()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		login(follow(LoginActivity.class));
		drawer(main, "포인트샵");
		PointShopFragment shop = (PointShopFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
		ShadowWebView web = shadowOf(shop.webView);
		Data.User u = backend.user(EMAIL);
		String index = web.getLastLoadedUrl();
		assertEquals("http://www.comics-app.example/PointShop/MIndex?param1=" + Data.eventUserIdx(u) + "&requestType=1", index);
		String page = get(index);
		assertTrue(page.contains("보유 포인트: 60"));

		// the user taps the page's exchange link: the WebView loads it, the server swaps 50P for 5 coins
		Matcher link = Pattern.compile("href=\"(/PointShop/Exchange[^\"]*)\"").matcher(page);
		assertTrue(link.find());
		String exchange = "http://www.comics-app.example" + link.group(1);
		web.getWebViewClient().shouldOverrideUrlLoading(shop.webView, exchange);
		assertEquals(exchange, web.getLastLoadedUrl());
		assertTrue(get(exchange).contains("<script>ComicGT.updateUnserInfo();</script>"));
		bridge(shop.webView, "updateUnserInfo");
		D2App d2 = (D2App) app;
		waitUntil("balances from the server", () -> d2.getPoint() == 10);
		assertEquals(Arrays.asList(100, 35, 10), Arrays.asList(u.coin, u.eventCoin, u.point));
		assertEquals(Arrays.asList(100, 35), Arrays.asList(d2.getCoin(), d2.getEventCoin()));
		openDrawer(main);
		assertEquals(Arrays.asList("코인 ", "100", "이벤트코인 ", "35", "포인트 ", "10"), texts(main.findViewById(R.id.coin_info)));

		// again with 10 points: the page refuses and has the app show its message
		String refused = get(exchange);
		assertTrue(refused.contains("ComicGT.alert('포인트샵','포인트가 부족합니다.')"));
		bridge(shop.webView, "alert", "포인트샵", "포인트가 부족합니다.");
		assertEquals("포인트가 부족합니다.", shadowOf(alert()).getMessage());
		assertEquals(10, u.point);

		// the page's coin button leads to the coin shop
		bridge(shop.webView, "gotoShop");
		follow(ShopActivity.class);
	}

	/** A page of the web host, as the WebView would load it. */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Calls a method of the app's JavaScript bridge as the page's script does, on a thread of the WebView's own. */
	private static void bridge(WebView web, String method, String... args) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface("ComicGT");
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = js.getClass().getMethod(method, types);
		m.setAccessible(true);
		onBridgeThread(() -> m.invoke(js, (Object[]) args));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
