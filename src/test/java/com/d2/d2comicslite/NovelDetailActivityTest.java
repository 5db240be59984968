package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;

/**
 * The detail jobs on NovelDetailActivity. The viewers' back button (onHome) is the only start of this screen: it is
 * opened from there, on the novel viewer the side menu's 이어보기 opens (see detailFromViewer).
 */
public class NovelDetailActivityTest extends DetailTestBase {

	/** The list and its sort, the trailer, Kakao Story, buying with coins and the server's refusal of a 19 episode to a teen. */
	@Test
	public void novelDetailListsSharesAndBuys() {
		home();
		ActivityController<NovelDetailActivity> c = detailFromViewer(NovelViewActivity.class, NovelDetailActivity.class, "teen@example.com", 302, 3);
		NovelDetailActivity d = c.get();
		assertEquals(List.of(3, 2, 1), nos(d));
		click(d, R.id.button_sort);
		assertEquals(List.of(1, 2, 3), nos(d));

		click(d, R.id.youtube);
		assertEquals("http://www.youtube.example/watch?v=blacktower", started().getDataString());
		waitUntil("cover image", () -> ((ImageView) d.findViewById(R.id.imageMain)).getDrawable() instanceof BitmapDrawable);
		click(d, R.id.share);
		click(d, R.id.kakaostory);
		ok("포스트를 완료하였습니다.");

		tapEpisode(d, 2);
		ok("1코인을 차감합니다.");
		read(c, NovelViewActivity.class, 302, 2);
		Data.User u = user("teen@example.com");
		assertEquals(49, u.coin);
		assertNotNull(u.owned(302, 2));
		assertEquals(49, ((D2App) app).getCoin());
		tapEpisode(d, 3);
		ok("2코인을 차감합니다.");
		ok("해당 컨텐츠는 만 15세 이상만 이용가능합니다.");
		assertNull(u.owned(302, 3));
		assertEquals(49, u.coin);
	}

	/**
	 * The app still holds the birthday the log-in gave it, but the member's record has lost it since: buying an
	 * episode rated 19, the server asks for it (53); the birthday is checked, entered inline, and the purchase goes on.
	 */
	@Test
	public void birthdayEnteredInlineLetsARatedEpisodeBeBought() {
		Data.User u = user("reader@example.com");
		u.birthday = "1990-01-05";
		home();
		ActivityController<NovelDetailActivity> c = detailFromViewer(NovelViewActivity.class, NovelDetailActivity.class, "reader@example.com", 302, 3);
		NovelDetailActivity d = c.get();
		u.birthday = null;
		tapEpisode(d, 3);
		ok("2코인을 차감합니다.");
		waitUntil("birthday popup", () -> texts(d).contains("생년월일 입력"));
		click(d, R.id.ok);
		assertEquals("생년월일을 선택해 주세요.", ShadowToast.getTextOfLatestToast());
		click(d, R.id.select_birthday);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(d, R.id.ok);
		assertEquals("만 15세 이상임을 확인해 주세요.", ShadowToast.getTextOfLatestToast());
		enterBirthday(d);
		ok("변경이 불가하오니");
		ok("인증이 완료되었습니다.");
		read(c, NovelViewActivity.class, 302, 3);
		assertEquals("1990-01-05", u.birthday);
		assertNotNull(u.owned(302, 3));
		assertEquals(28, u.coin);
		assertFalse(texts(d).contains("생년월일 입력"));
	}
}
