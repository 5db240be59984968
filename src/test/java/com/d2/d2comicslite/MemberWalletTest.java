/*
 * Exercises the wallet tabs of MemberActivity against the stub backend. Each test logs in, reaches
 * a tab through the drawer or member info, finds that tab's fragment with page, and waits for the
 * list it loads. Changes made "elsewhere" are written into backend.data under its lock before the
 * app reads them. rows, row and useButton build each adapter row afresh and read its texts,
 * leaving footers out. backend.calls, the log of requests the stub received, tells a server
 * refusal from a check the app makes by itself.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubserver.Data;

/**
 * The wallet tabs of MemberActivity: coin history, point history, the coupon box and
 * registering a promotion code, with the server's coupon and code rules.
 */
public class MemberWalletTest extends WalletFlow {
	/**
	 * This is the request line the stub logs for a coupon use. The tests look for it to prove
	 * whether the server was asked.
	 */
	static final String USE = "PATCH /api/Coupon/CouponUse";

	@Test
	public void coinHistory_spentIsEpisodesBought_earnedIsCoinsGot() {
		MainActivity main = loggedInMain();
		Data.User u = backend.user(EMAIL);
		// Holding the data lock keeps the stub server's threads from reading the user between the
		// payment and the purchase.
		synchronized (backend.data) {	// earlier the user bought 달빛 검객 3화 for 2 coins
			Data.Comic c = backend.data.comicMap.get(101);
			backend.data.pay(u, 2, "달빛 검객 3화 구매", Data.now());
			backend.data.buy(u, c, Data.ep(c, 3), Data.now());
		}
		MemberActivity member = memberInfo(main);
		tap(member, "코인 정보");
		Fragment coins = page(member, MemberCoinUseReportFragment.class);
		ListView list = coins.getView().findViewById(R.id.listView);
		// The spent view lists bought episodes with their date and coin price. It holds two rows:
		// the purchase just added and one from the joining date.
		waitUntil("purchases", () -> list.getAdapter().getCount() == 2);
		String today = Data.today(), joined = "2024-03-01";
		assertEquals(Arrays.asList(Arrays.asList("달빛 검객 - 3화 밤의 시장", today, "2"), Arrays.asList("우리 반 연애사 - 3화 고백", joined, "2")), rows(list));
		// Combo entry 0 switches the list to coins received. That list has four entries, today's
		// attendance bonus first.
		combo(coins, 0);
		waitUntil("coins got", () -> list.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList(Arrays.asList("출석 보너스 코인", " : 10코인", today), Arrays.asList("코인 충전", " : 2코인", joined),
				Arrays.asList("이벤트 코인 지급", " : 20코인", joined), Arrays.asList("코인 충전", " : 100코인", joined)), rows(list));
	}

	@Test
	public void pointHistory_earnedListsRewards_spentIsEmpty() {
		MemberActivity member = memberInfo(loggedInMain());
		tap(member, "포인트 정보");
		Fragment points = page(member, MemberPointReportFragment.class);
		ListView list = points.getView().findViewById(R.id.listView);
		// Earned points list two rewards, with the newest first.
		waitUntil("points got", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(Arrays.asList("매일 출석 체크", Data.today(), "10P"), Arrays.asList("가입 축하 포인트", "2024-03-01", "50P")), rows(list));
		// Entry 1 switches to points spent. It is empty, so the desc view is shown instead and the
		// adapter holds no rows.
		combo(points, 1);
		waitUntil("no points spent", () -> points.getView().findViewById(R.id.desc).isShown());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void couponBox_rentalCouponRentsItsEpisode_expiredOneIsDroppedWithoutAsking() {
		MainActivity main = loggedInMain();
		drawer(main, "쿠폰함");
		MemberActivity member = follow(MemberActivity.class);
		Fragment box = page(member, CouponFragment.class);
		ListView list = box.getView().findViewById(R.id.coupon_list);
		// The loading view must also be hidden, so that the count comes from the finished load.
		waitUntil("coupons", () -> !shown(member, R.id.loading) && list.getAdapter().getCount() == 5);	// 4 and the footer
		assertEquals("4", text(box, R.id.count));

		// the expired coupon: the app drops it itself, the server is not asked
		useButton(list, "탐정 노트 대여 쿠폰").performClick();
		// The positive answer confirms the use. The app then finds the coupon expired and shows
		// that message without any request.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("쿠폰이 만료 되었습니다.", shadowOf(alert()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The count falls from 4 to 3 on the app's side alone.
		assertEquals("3", text(box, R.id.count));
		assertFalse(backend.calls.contains(USE));

		useButton(list, "고전 만화집 대여 쿠폰").performClick();
		assertEquals("쿠폰을 사용하시겠습니까?", shadowOf(alert()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		// This use does go to the server, so the test waits for the completion message.
		waitUntil("coupon used", () -> shadowOf(alert()).getMessage().equals("쿠폰 적용이 완료 되었습니다."));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(row(list, "고전 만화집 대여 쿠폰").contains("쿠폰 적용 완료"));
		Data.User u = backend.user(EMAIL);
		// The backend now owns episode 2 of title 401, flagged as a rental.
		assertTrue(backend.owns(EMAIL, 401, 2) && u.owned(401, 2).rent);

		// back from elsewhere, the box is loaded again from the server
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(member);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(member);
		// Idling the main looper lets the work queued by the resume run before the test waits for
		// the load to finish.
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil("coupons again", () -> !shown(member, R.id.loading));
		// The reload counts 4 again, because the list is read afresh from the server rather than
		// keeping the count that was lowered locally.
		assertEquals("4", text(box, R.id.count));
		// Combo entry 1 filters the box to used coupons, which leaves two rows.
		combo(box, 1);	// used
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(list, "고전 만화집 대여 쿠폰").contains("쿠폰 적용 완료"));
	}

	@Test
	public void couponUse_refusedForAnEpisodeOwned_andWhenUsedElsewhere() {
		MainActivity main = loggedInMain();
		Data.User u = backend.user(EMAIL);
		drawer(main, "쿠폰함");
		MemberActivity member = follow(MemberActivity.class);
		Fragment box = page(member, CouponFragment.class);
		ListView list = box.getView().findViewById(R.id.coupon_list);
		waitUntil("coupons", () -> !shown(member, R.id.loading) && list.getAdapter().getCount() == 5);
		Data.Coupon rental = u.coupons.stream().filter(c -> c.uc == 5002).findFirst().get();	// 고전 만화집 2화, 3 days

		synchronized (backend.data) {	// the user has bought the coupon's episode meanwhile
			Data.Comic c = backend.data.comicMap.get(401);
			backend.data.pay(u, 3, "고전 만화집 2화 구매", Data.now());
			backend.data.buy(u, c, Data.ep(c, 2), Data.now());
		}
		// At this point the episode is already owned, so the server refuses the coupon and leaves
		// it unused.
		refusal(list);
		assertEquals("사용방법을 확인해 주세요.", shadowOf(alert()).getMessage());
		assertNull(rental.used);

		synchronized (backend.data) {	// used on another device meanwhile
			rental.used = Data.now();
		}
		refusal(list);
		assertEquals("이미 사용한 쿠폰입니다.", shadowOf(alert()).getMessage());
		// Both refusals came from the server, so exactly two use requests were logged.
		assertEquals(2, backend.calls.stream().filter(USE::equals).count());
	}

	@Test
	public void promotionCode_givesItsGifts_andTheCouponBoxShowsTheNewCoupon() {
		MainActivity main = loggedInMain();
		drawer(main, "프로모션 코드 등록");
		MemberActivity member = follow(MemberActivity.class);
		Fragment code = page(member, CodeFragment.class), box = page(member, CouponFragment.class);
		// The coupon page lives in the same activity as the code page, and its count is watched
		// after the code is registered.
		waitUntil("coupons", () -> "4".equals(text(box, R.id.count)));
		Data.User u = backend.user(EMAIL);

		// a code typed with a dash: the app asks again, the server is not asked
		register(code, "STAR-COUPO");
		// The dash is caught by the app itself, which asks for letters and digits only.
		assertEquals("-를 제외한 알파벳과 숫자를 입력해 주세요.", shadowOf(alert()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(backend.calls.contains("PATCH /api/Coupon/PromotionCodeRegister"));

		register(code, "starcoupon");
		// The gifts appear in the popup container once the server accepts the code.
		waitUntil("gifts", () -> shown(member, R.id.coupon_container));
		assertTrue(texts(member.findViewById(R.id.coupon_container)).containsAll(Arrays.asList("검은 탑 무료 쿠폰 1편 선택", "퀘스트 보상 30포인트", "30")));
		// The 60 points listed on the point tab (10 and 50), plus the code's 30, make 90.
		assertEquals(90, u.point);
		assertEquals(5, u.coupons.size());
		// The coupon box loads itself again after the registration and counts the new coupon, so 4
		// becomes 5.
		waitUntil("coupon box again", () -> "5".equals(text(box, R.id.count)));
		assertTrue(row(box.getView().findViewById(R.id.coupon_list), "검은 탑 무료 쿠폰").contains("쿠폰 사용하기"));
		click(member, R.id.close_popup);
	}

	@Test
	public void promotionCode_registersOnce_expiredAndUnknownOnesAreRefused() {
		MainActivity main = loggedInMain();
		drawer(main, "프로모션 코드 등록");
		MemberActivity member = follow(MemberActivity.class);
		Fragment code = page(member, CodeFragment.class);
		Data.User u = backend.user(EMAIL);
		register(code, "WELCOME100");
		waitUntil("gifts", () -> shown(member, R.id.coupon_container));
		click(member, R.id.close_popup);
		// The code's gift raises the event coins to 130.
		assertEquals(130, u.eventCoin);

		// The same code is then refused as already used, the next one as out of its period, and an
		// unknown one as wrong. The event coins and the list of registered codes stay as after the
		// first registration.
		register(code, "WELCOME100");
		// The first wait also checks that alert() is not null, so the message can be read safely.
		waitUntil("refused", () -> alert() != null && alert().isShowing());
		assertEquals("이미 사용한 프로모션코드입니다. 프로모션코드를 다시 확인해 주세요.", shadowOf(alert()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		register(code, "SUMMER2020");
		waitUntil("refused", () -> alert().isShowing());
		assertEquals("유효하지 않은 프로모션코드입니다. 사용기간을 확인해 주세요.", shadowOf(alert()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		register(code, "NOSUCHCODE");
		waitUntil("refused", () -> alert().isShowing());
		assertEquals("잘못된 프로모션코드입니다. 프로모션코드를 다시 확인해 주세요.", shadowOf(alert()).getMessage());
		assertEquals(130, u.eventCoin);
		assertEquals(Arrays.asList("WELCOME100"), new ArrayList<>(u.promoCodes));
	}

	private MemberActivity memberInfo(MainActivity main) {
		openDrawer(main);
		click(main, R.id.top_button1);
		return follow(MemberActivity.class);
	}

	/**
	 * Returns the first fragment of the given type among the activity's fragments. It fails the
	 * test if there is none.
	 */
	private static Fragment page(MemberActivity m, Class<? extends Fragment> type) {
		for (Fragment f : m.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return f;
		throw new AssertionError("no page " + type.getSimpleName());
	}

	private static String text(Fragment page, int id) {
		return ((android.widget.TextView) page.getView().findViewById(id)).getText().toString();
	}

	/** Picks an entry of the page's combo box as the user does. */
	private static void combo(Fragment page, int position) {
		// Opening the combo box comes first, so that its list exists. The clicked row is a view
		// built by the adapter, with the position passed as both position and id. Idling then runs
		// the reload that the choice queues.
		page.getView().findViewById(R.id.combo_box).performClick();
		ListView l = page.getView().findViewById(R.id.combo_list);
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a code in the promotion code page and taps its button. */
	private static void register(Fragment page, String code) {
		((EditText) page.getView().findViewById(R.id.editTextCode)).setText(code);
		// Idling the main looper runs the click's queued work, so a locally raised dialog can be
		// read right after the call.
		page.getView().findViewById(R.id.button_code).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps "use" on the rental coupon, confirms, and waits for the server's refusal. */
	private void refusal(ListView list) {
		useButton(list, "고전 만화집 대여 쿠폰").performClick();
		// The confirmation dialog is kept, so that the wait can tell the server's refusal dialog
		// apart from it.
		AlertDialog asked = alert();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitUntil("refusal", () -> alert() != asked && alert().isShowing());
	}

	/** The texts of each row of a list, as shown (a list's footer is left out). */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<>();
		// The bound subtracts the footers, so a footer row is never built or compared.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			out.add(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	private static List<String> row(ListView list, String text) {
		for (List<String> r : rows(list))
			if (r.contains(text)) return r;
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	private static View useButton(ListView list, String text) {
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			// Returns the row's button from a freshly built view. The first row whose texts
			// contain the given text wins.
			if (texts(v).contains(text)) return v.findViewById(R.id.button);
		}
		throw new AssertionError("no row " + text);
	}
}
