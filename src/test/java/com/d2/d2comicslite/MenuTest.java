/*
 * Walks the drawer's destinations: events in two tabs, an event page in a WebView with its
 * JavaScript bridge, notices, the FAQ, the 1:1 inquiry as a mail intent, and the service guide.
 * eventPage finds the EventFragment of a given type: type 1 holds running events and type 2 past
 * ones, as the assertions show. child then finds an entry in that page's left or right column.
 * call invokes bridge methods by name on the bridge thread.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

/** Reached from the drawer: events, an event page, notices, FAQ, 1:1 inquiry, service guide. */
public class MenuTest extends BrowseJobTest {

	private static View eventPage(EventActivity a, int type) {
		// Every fragment of EventActivity is cast to EventFragment. The first one whose event_type
		// matches is returned.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (((EventFragment) f).event_type == type)
				return f.getView();
		throw new AssertionError("no event page " + type);
	}

	private static View child(View page, String text) {
		// The entries are split over two columns, scanned left first. The first child whose texts
		// contain the given text is returned.
		for (int col : new int[] { R.id.container_left, R.id.container_right }) {
			ViewGroup g = page.findViewById(col);
			for (int i = 0; i < g.getChildCount(); i++)
				if (texts(g.getChildAt(i)).contains(text))
					return g.getChildAt(i);
		}
		throw new AssertionError("no event " + text);
	}

	@Test
	public void eventsListRunningAndPastEventsAndLoginOnlyOnesAskToLogIn() {
		MainActivity main = toMain();
		drawer(main, "이벤트");
		EventActivity events = follow(EventActivity.class);
		waitUntil("running", () -> texts(eventPage(events, 1)).containsAll(List.of("매일 출석 체크", "신작 오픈 기념")));
		// Past events show their period under the title, and they never appear on the running
		// page.
		waitUntil("past", () -> texts(eventPage(events, 2)).containsAll(List.of("지난 여름 이벤트", "2023-07-01~2023-08-31", "지난 봄 이벤트")));
		assertFalse(texts(eventPage(events, 1)).contains("지난 여름 이벤트"));

		// A login-only event tapped while logged out asks the user to log in. Accepting the dialog
		// starts LoginActivity.
		child(eventPage(events, 1), "매일 출석 체크").performClick();
		ok(dialog("이벤트를 확인하려면 로그인이 필요합니다."));
		next(LoginActivity.class);
		// A public event opens EventViewActivity directly, with its URL and title as extras.
		child(eventPage(events, 1), "신작 오픈 기념").performClick();
		Intent page = next(EventViewActivity.class);
		assertEquals("http://www.comics-app.example/event/2", page.getStringExtra("url"));
		assertEquals("신작 오픈 기념", page.getStringExtra("event"));
	}

	@Test
	public void eventPageKnowsTheSignedInUserAndOpensATitle() throws Exception {
		// The sign-in happens before the main screen opens, so the event page's URL carries the
		// event user index.
		signedIn("user@example.com");
		MainActivity main = toMain();
		drawer(main, "이벤트");
		EventActivity events = follow(EventActivity.class);
		waitUntil("running", () -> texts(eventPage(events, 1)).contains("매일 출석 체크"));
		child(eventPage(events, 1), "매일 출석 체크").performClick();
		EventViewActivity view = follow(EventViewActivity.class);
		assertTrue(texts(view).contains("매일 출석 체크"));
		WebView web = view.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://www.comics-app.example/event/1?param1=EU1001&requestType=1", url);	// the page knows the user
		// The page is fetched so the test can check which bridge calls its script makes.
		String html = fetch(url);

		Object bridge = shadowOf(web).getJavascriptInterface("ComicGT");
		// A login call while already logged in only shows a dialog. The loaded URL stays the same.
		call(bridge, "login", "event/1");
		ok(dialog("이미 로그인 되어 있음."));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertFalse(html.contains("ComicGT.login"));
		// The page calls detail(101), and that call opens DetailActivity with contentId 101.
		assertTrue(html.contains("ComicGT.detail(101)"));
		call(bridge, "detail", 101);
		assertEquals(101, next(DetailActivity.class).getIntExtra("contentId", 0));
	}

	/** Calls a method of the app's JavaScript bridge on a thread of the WebView's own, as the page's script does. */
	private static void call(Object bridge, String name, Object arg) throws Exception {
		// Every public method with the given name is invoked with the one argument. setAccessible
		// allows the call even when the bridge's class is not public.
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				// Each iteration's method is captured by its own lambda, and that lambda runs on
				// the bridge thread.
				onBridgeThread(() -> m.invoke(bridge, arg));
			}
	}

	@Test
	public void noticesListNewestFirstAndANoticeShowsItsContent() {
		MainActivity main = toMain();
		drawer(main, "공지");
		NoticeActivity notices = follow(NoticeActivity.class);
		// Notices are listed newest first, each title followed by its date.
		waitUntil("notices", () -> texts(notices, R.id.listView).equals(List.of("서비스 점검 안내", "2024-06-01", "신작 오픈 안내", "2024-05-20")));
		tap(notices, R.id.listView, 1);
		NoticeViewActivity view = follow(NoticeViewActivity.class);
		WebView web = view.findViewById(R.id.webView);
		// The notice body arrives through loadDataWithBaseURL, so the test waits for that data and
		// reads it.
		waitUntil("notice", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>신작 오픈 안내</h3><h4>2024-05-20</h4><p>달빛 검객이 새로 연재됩니다.</p>"));
	}

	@Test
	public void faqOpensOneAnswerAtATime() {
		MainActivity main = toMain();
		drawer(main, "FAQ");
		FAQActivity faq = follow(FAQActivity.class);
		// Three texts mean the three questions are all closed.
		waitUntil("questions", () -> texts(faq, R.id.container).size() == 3);
		ViewGroup rows = faq.findViewById(R.id.container);
		rows.getChildAt(2).performClick();	// the second question (a separator between rows)
		// Opening a question inserts its answer right after it.
		assertEquals(List.of("코인은 어떻게 충전하나요?", "기다리면 무료는 무엇인가요?", "정해진 시간을 기다리면 무료 티켓으로 한 편을 볼 수 있습니다.",
				"쿠폰은 어디서 쓰나요?"), texts(faq, R.id.container));
		rows.getChildAt(5).performClick();	// the third one closes the second
		assertEquals(List.of("코인은 어떻게 충전하나요?", "기다리면 무료는 무엇인가요?", "쿠폰은 어디서 쓰나요?",
				"쿠폰함에서 사용하거나 작품 상세에서 사용할 수 있습니다."), texts(faq, R.id.container));
		rows.getChildAt(4).performClick();	// tapping the open one again closes it
		// With every answer closed, only the three questions remain.
		assertEquals(3, texts(faq, R.id.container).size());
	}

	@Test
	public void inquiryWritesAMailAndServiceGuideShowsTheGuide() {
		MainActivity main = toMain();
		drawer(main, "1:1 문의");
		Intent[] mail = new Intent[1];
		// The one-element array lets the lambda keep the intent it polls for, until some activity
		// has been started.
		waitUntil("mail", () -> (mail[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
		assertEquals("mailto:support@mail.example", mail[0].getDataString());
		drawer(main, "서비스 가이드");
		// The service guide entry must start FirstGuideActivity.
		follow(FirstGuideActivity.class);
	}
}
