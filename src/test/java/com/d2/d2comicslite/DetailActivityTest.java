package com.d2.d2comicslite;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.FacebookActivity;

import stubserver.Data;

/** The title detail jobs on DetailActivity, each from the app's start (home tab → a title in the ranking). */
public class DetailActivityTest extends DetailTestBase {

	Data.Coupon coupon(Data.User u, int uc) {
		return u.coupons.stream().filter(cp -> cp.uc == uc).findFirst().get();
	}

	/** The batch purchase dialog the purchase gauge opens. */
	static Dialog batchDialog() {
		waitUntil("batch purchase dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.purchase_total_price) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Declines what the screen offers for the episode tapped before the login: the waiting ticket when its
	 * state has come back from the server by then (else the screen skips it), then the purchase.
	 */
	static void declineOffers() {
		AlertDialog offer = dialog("");
		if (String.valueOf(shadowOf(offer).getMessage()).contains("무료 티켓")) {
			offer.getButton(BUTTON_NEGATIVE).performClick();
			offer = dialog("코인을 차감하여");
		}
		offer.getButton(BUTTON_NEGATIVE).performClick();
	}

	/** bundles come first, an unread title oldest first; the sort button turns the list round. */
	@Test
	public void episodeListPutsBundlesFirstAndSortTurnsItRound() {
		home();
		DetailActivity d = open("웃음 배달부").get();
		assertTrue(texts(d).containsAll(List.of("웃음 배달부", "최유진 / 정민호")));
		assertEquals(List.of(3, 4, 1, 2), nos(d));
		assertEquals("1~2권 묶음", episode(d, 3).subTitle);
		click(d, R.id.btn_sort);
		assertEquals(List.of(4, 3, 2, 1), nos(d));
		assertEquals(R.drawable.lnb_01, image(d.findViewById(R.id.btn_sort)));
	}

	/** a free episode opens at once; a members' episode asks for the login first; a 19 episode without a birthday asks for it. */
	@Test
	public void readingChecksLoginThenBirthday() {
		home();
		ActivityController<DetailActivity> c = open("우리 반 연애사");
		tapEpisode(c.get(), 1);
		read(c, WebToonViewActivity.class, 102, 1);
		tapEpisode(c.get(), 2);
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		read(c, WebToonViewActivity.class, 102, 2);
		tapEpisode(c.get(), 4);
		assertEquals(19, started(CertificationActivity.class).getIntExtra("access_age", 0));
	}

	/** buying takes the price on the server and in the app; too few coins offers the coin shop instead. */
	@Test
	public void buyingTakesThePriceAndTooFewCoinsOffersTheShop() {
		Data.User u = user("reader@example.com");
		u.coin = 4;
		home();
		ActivityController<DetailActivity> c = open("고전 만화집");
		tapEpisode(c.get(), 2);
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		ok("2권를 3코인을 차감하여 소장하시겠습니까?");
		read(c, PublicViewActivity.class, 401, 2);
		assertEquals(1, u.coin);
		assertEquals(1, ((D2App) app).getCoin());
		assertFalse(u.owned(401, 2).rent);
		assertTrue(episode(c.get(), 2).got);
		tapEpisode(c.get(), 3);
		ok("보유한 코인이 부족합니다.");
		started(ShopActivity.class);
		assertNull(u.owned(401, 3));
	}

	/** the free coupon rents a paid episode and is used once: the next paid episode is not offered it. */
	@Test
	public void couponRentsAnEpisodeOnce() {
		home();
		ActivityController<DetailActivity> c = open("달빛 검객");
		tapEpisode(c.get(), 3);
		ok("로그인이 필요합니다");
		login(c, "user@example.com");
		ok("발급된 1회차 무료감상 쿠폰이 있습니다.");
		read(c, WebToonViewActivity.class, 101, 3);
		Data.User u = user("user@example.com");
		assertNotNull(coupon(u, 5001).used);
		assertTrue(u.owned(101, 3).rent);
		assertEquals(30, u.eventCoin);
		assertTrue(episode(c.get(), 3).rent);
		tapEpisode(c.get(), 4);
		answer("4화를 기다리면무료 티켓을 차감하여 보시겠습니까?", BUTTON_NEGATIVE);
		answer("그림자 결투를 2코인을 차감하여 소장하시겠습니까?", BUTTON_NEGATIVE);
	}

	/** A member without a birthday uses a coupon on an unrated episode of a title rated 15: nothing asks for the birthday. */
	@Test
	public void couponOnAnUnratedEpisodeOfA15TitleNeedsNoBirthday() {
		Data.Coupon cp = new Data.Coupon();
		cp.uc = 5100;
		cp.comic = 302;
		cp.type = 1;
		cp.rentDay = 1;
		cp.expire = "2099-12-31T23:59:59";
		user("reader@example.com").coupons.add(cp);
		home();
		ActivityController<DetailActivity> c = open("검은 탑");
		tapEpisode(c.get(), 2);
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		ok("발급된 1회차 무료감상 쿠폰이 있습니다.");
		read(c, NovelViewActivity.class, 302, 2);
		assertNotNull(cp.used);
	}

	/** Coupon rules: a coupon expired (94) or used (93) since the list was shown is refused; the episode is then offered for coins. */
	@Test
	public void couponExpiredOrUsedMeanwhileIsRefused() {
		home();
		ActivityController<DetailActivity> c = open("고전 만화집");
		tapEpisode(c.get(), 3);
		ok("로그인이 필요합니다");
		login(c, "user@example.com");
		answer("3권를 3코인을 차감하여", BUTTON_NEGATIVE);
		Data.Coupon cp = coupon(user("user@example.com"), 5002);
		String expire = cp.expire;
		cp.expire = "2020-01-01T00:00:00";
		tapEpisode(c.get(), 2);
		ok("발급된 쿠폰이 있습니다.");
		ok("유효기간이 지난 쿠폰입니다.");
		answer("2권를 3코인을 차감하여", BUTTON_NEGATIVE);
		cp.expire = expire;
		cp.used = Data.now();
		tapEpisode(c.get(), 2);
		ok("발급된 쿠폰이 있습니다.");
		ok("이미 사용한 쿠폰입니다.");
		answer("2권를 3코인을 차감하여", BUTTON_NEGATIVE);
		assertNull(user("user@example.com").owned(401, 2));
	}

	/** the waiting ticket opens one paid episode; then it counts down, and once the wait is over it opens the next. */
	@Test
	public void waitingTicketOpensOneEpisodeThenCountsDown() {
		home();
		ActivityController<DetailActivity> c = open("달빛 검객");
		waitUntil("no ticket logged out", () -> texts(c.get()).contains("로그인 시 티켓을 사용할 수 있습니다."));
		tapEpisode(c.get(), 3);
		ok("로그인이 필요합니다");
		login(c, "teen@example.com");
		declineOffers();
		waitUntil("ticket ready", () -> texts(c.get()).contains("30분 티켓을 사용할 수 있습니다."));
		tapEpisode(c.get(), 3);
		ok("3화를 기다리면무료 티켓을 차감하여 보시겠습니까?");
		read(c, WebToonViewActivity.class, 101, 3);
		Data.User u = user("teen@example.com");
		assertTrue(u.owned(101, 3).ticket);
		assertEquals(50, u.coin);
		waitUntil("countdown", () -> texts(c.get()).contains("30분 티켓 획득까지"));
		tapEpisode(c.get(), 4);
		answer("그림자 결투를 2코인을 차감하여 소장하시겠습니까?", BUTTON_NEGATIVE);
		u.ticketStart.put(101, System.currentTimeMillis() - 1800 * 1000L);	// half an hour on
		tapEpisode(c.get(), 4);
		ok("4화를 기다리면무료 티켓을 차감하여 보시겠습니까?");
		read(c, WebToonViewActivity.class, 101, 4);
		assertTrue(u.owned(101, 4).ticket);
	}

	/** The 14-day ticket: the first coin purchase of a waiting-free title gives it, ready for the next episode. */
	@Test
	public void firstPurchaseGivesTheFourteenDayTicket() {
		home();
		ActivityController<DetailActivity> c = open("달빛 검객");
		tapEpisode(c.get(), 3);
		ok("로그인이 필요합니다");
		login(c, "teen@example.com");
		declineOffers();
		waitUntil("ticket ready", () -> texts(c.get()).contains("30분 티켓을 사용할 수 있습니다."));
		tapEpisode(c.get(), 3);
		answer("3화를 기다리면무료 티켓을", BUTTON_NEGATIVE);
		ok("밤의 시장를 2코인을 차감하여 소장하시겠습니까?");
		ok("14일 기다리면무료 티켓이 지급되었습니다.");
		read(c, WebToonViewActivity.class, 101, 3);
		Data.User u = user("teen@example.com");
		assertEquals(48, u.coin);
		assertFalse(u.owned(101, 3).rent);
		waitUntil("14-day ticket", () -> texts(c.get()).contains("14일 티켓을 사용할 수 있습니다."));
		tapEpisode(c.get(), 4);
		ok("4화를 기다리면무료 티켓을 차감하여 보시겠습니까?");
		read(c, WebToonViewActivity.class, 101, 4);
		assertTrue(u.owned(101, 4).ticket);
		assertEquals(48, u.coin);
	}

	/** the purchase gauge buys all the paid episodes left at once; then nothing is left to buy. */
	@Test
	public void batchPurchaseBuysTheRest() {
		home();
		ActivityController<DetailActivity> c = open("우리 반 연애사");
		tapEpisode(c.get(), 4);
		ok("로그인이 필요합니다");
		login(c, "user@example.com");
		answer("한밤의 비밀를 2코인을 차감하여", BUTTON_NEGATIVE);
		waitUntil("gauge", () -> texts(c.get()).contains("33 %"));
		click(c.get(), R.id.gauge);
		Dialog batch = batchDialog();
		assertTrue(texts(batch.getWindow().getDecorView()).containsAll(List.of("남은 유료화수 2 화를 한 번에 구매합니다.", "총 6 코인이 소모됩니다. 구매하시겠습니까? ")));
		batch.findViewById(R.id.check).performClick();
		waitUntil("all bought", () -> texts(c.get()).contains("100 %"));
		Data.User u = user("user@example.com");
		assertNotNull(u.owned(102, 4));
		assertNotNull(u.owned(102, 5));
		assertEquals(24, u.eventCoin);
		assertEquals(24, ((D2App) app).getEventCoin());
		waitUntil("list reloaded", () -> episode(c.get(), 5).got);
		click(c.get(), R.id.gauge);
		ok("유료 구매 할 에피소드가 없습니다.");
	}

	/** Purchase rules: an episode bought elsewhere meanwhile is not charged twice (47, it opens); coins spent elsewhere are refused (39). */
	@Test
	public void purchaseOfOwnedEpisodeOrWithoutCoinsIsRefused() {
		home();
		ActivityController<DetailActivity> c = open("고전 만화집");
		tapEpisode(c.get(), 2);
		ok("로그인이 필요합니다");
		login(c, "teen@example.com");
		AlertDialog prompt = dialog("2권를 3코인을 차감하여 소장하시겠습니까?");
		Data.User u = user("teen@example.com");
		Data.Comic comic = backend.data.comicMap.get(401);
		backend.data.buy(u, comic, Data.ep(comic, 2), Data.now());	// meanwhile, on another device
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		read(c, PublicViewActivity.class, 401, 2);
		assertEquals(50, u.coin);
		u.coin = 1;
		tapEpisode(c.get(), 3);
		ok("3권를 3코인을 차감하여 소장하시겠습니까?");
		ok("코인이 부족합니다.");
		click(c.get(), R.id.gauge);
		batchDialog().findViewById(R.id.check).performClick();
		ok("코인이 부족합니다.");
		assertNull(u.owned(401, 3));
		assertEquals(1, u.coin);
	}

	/** Age rules: a 19 episode is closed to a 17-year-old, in the app and, for the batch purchase, on the server. */
	@Test
	public void nineteenEpisodesAreClosedToTeens() {
		home();
		ActivityController<DetailActivity> c = open("우리 반 연애사");
		tapEpisode(c.get(), 4);
		ok("로그인이 필요합니다");
		login(c, "teen@example.com");
		ok("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
		waitUntil("gauge", () -> !busy(c.get()));
		click(c.get(), R.id.gauge);
		batchDialog().findViewById(R.id.check).performClick();
		waitUntil("refused", () -> !busy(c.get()));
		Data.User u = user("teen@example.com");
		assertNull(u.owned(102, 4));
		assertNull(u.owned(102, 5));
		assertEquals(50, u.coin);
	}

	/** 이어보기 has nothing before the first read; after reading, the title opened again continues there. */
	@Test
	public void continueReadingOpensTheLastReadEpisode() {
		home();
		ActivityController<DetailActivity> c = open("달빛 검객");
		click(c.get(), R.id.btn_continue);
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		click(c.get(), R.id.btn_continue);
		ok("이어볼 컨텐츠가 없습니다.");
		tapEpisode(c.get(), 2);
		c.pause();
		ActivityController<WebToonViewActivity> v = next(WebToonViewActivity.class);
		waitUntil("read", () -> user("reader@example.com").lastRead.containsKey(101) && !busy(v.get()));
		click(v.get(), R.id.NaviBack);
		back(c, v.get());
		close(c);
		ActivityController<DetailActivity> again = open("달빛 검객");
		click(again.get(), R.id.btn_continue);
		read(again, WebToonViewActivity.class, 101, 2);
	}

	/** the heart adds the title to the favourites on the server and takes it out again. */
	@Test
	public void favouriteTogglesOnTheServer() {
		home();
		ActivityController<DetailActivity> c = open("별의 기록");
		View heart = c.get().findViewById(R.id.btn_favo);
		heart.performClick();
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		waitUntil("loaded", () -> !busy(c.get()));
		assertEquals(R.drawable.lnb_04, image(heart));
		heart.performClick();
		waitUntil("favourite", () -> image(heart) == R.drawable.lnb_04_on);
		assertEquals(Set.of(301), user("reader@example.com").favourites);
		heart.performClick();
		waitUntil("not favourite", () -> image(heart) == R.drawable.lnb_04);
		assertTrue(user("reader@example.com").favourites.isEmpty());
	}

	/**
	 * The bell (onCreate hides it, GONE, so it is tapped as its listener would be) sets the title's alert
	 * on the server and its push tag, and takes both back.
	 */
	@Test
	public void alertsSetTheServerAndThePushTag() {
		home();
		ActivityController<DetailActivity> c = open("달빛 검객");
		View bell = c.get().findViewById(R.id.alarm);
		bell.performClick();
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		waitUntil("loaded", () -> !busy(c.get()));
		String device = push.devices().get(0).tokenIdx;
		bell.performClick();
		waitUntil("tag set", () -> push.tags(device).contains("Alarm_101"));
		assertEquals(R.drawable.icon_alarm_on, image(bell));
		assertEquals(Set.of(101), user("reader@example.com").alarms);
		bell.performClick();
		waitUntil("tag removed", () -> !push.tags(device).contains("Alarm_101"));
		assertTrue(user("reader@example.com").alarms.isEmpty());
	}

	/** the comicalize vote of a novel counts once and spends the reader's vote ticket. */
	@Test
	public void comicalizeVoteCountsOnce() {
		home();
		ActivityController<DetailActivity> c = open("별의 기록");
		click(c.get(), R.id.ct_ctn_btn);
		click(c.get(), R.id.ct_vote_btn);
		ok("로그인이 필요합니다");
		login(c, "reader@example.com");
		waitUntil("my CT", () -> texts(c.get()).containsAll(List.of("본 작품의 CT : 12", "내 CT : 1")));
		click(c.get(), R.id.ct_vote_btn);
		ok("투표하셨습니다.");
		waitUntil("counted", () -> texts(c.get()).containsAll(List.of("본 작품의 CT : 13", "내 CT : 0")));
		click(c.get(), R.id.ct_vote_btn);
		ok("투표 가능한 작품이 아닙니다.");
		assertEquals(13, backend.data.comicMap.get(301).ct);
	}

	/** Twitter gets the title; KakaoTalk only when it is installed; Facebook's feed dialog, closed, posts nothing. */
	@Test
	public void sharingToTwitterKakaoTalkAndFacebook() throws Exception {
		home();
		ActivityController<DetailActivity> c = open("달빛 검객");
		click(c.get(), R.id.info_share);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.twitter_share).performClick();
		assertEquals("http://twitter.com/intent/tweet?text=" + URLEncoder.encode("달빛 검객", "utf-8") + "&url=http://www.webcomics.example",
				started().getDataString());
		share.findViewById(R.id.kakaotalk_share).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		ComponentName kakaoTalk = new ComponentName("com.kakao.talk", "com.kakao.talk.activity.SchemeActivity");
		IntentFilter kakaolink = new IntentFilter(Intent.ACTION_VIEW);
		kakaolink.addCategory(Intent.CATEGORY_DEFAULT);
		kakaolink.addDataScheme("kakaolink");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(kakaoTalk);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(kakaoTalk, kakaolink);
		share.findViewById(R.id.kakaotalk_share).performClick();
		Uri link = started().getData();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("김하늘/이도윤 작가의 달빛 검객 감상하러 가기!", new JSONArray(link.getQueryParameter("objs")).getJSONObject(0).getString("text"));
		share.findViewById(R.id.facebook_share).performClick();
		Intent feed = started(FacebookActivity.class);
		Bundle args = feed.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertEquals("http://www.webcomics.example/WebToon/ComicDetail?comicsIdx=101", args.getBundle("params").getString("link"));
		c.pause();
		FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class, feed).setup().get();
		fb.onBackPressed();
		back(c, fb);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** the trailer button in the header's menu (the spinner's drop-down row) opens the title's movie link. */
	@Test
	public void trailerOpensTheMovieLink() {
		home();
		DetailActivity d = open("달빛 검객").get();
		Spinner menu = d.findViewById(R.id.spinner1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.getAdapter().getDropDownView(0, null, menu).findViewById(R.id.btn_movie).performClick();
		Intent movie = started();
		assertEquals(Intent.ACTION_VIEW, movie.getAction());
		assertEquals("http://www.youtube.example/watch?v=moonblade", movie.getDataString());
	}
}
