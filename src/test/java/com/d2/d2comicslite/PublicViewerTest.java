package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/** The paged comic viewer (E3). */
public class PublicViewerTest extends ViewerFlow {
	@Test
	public void readsRightToLeftComic_aTapOnTheLeftTurnsThePage() {
		PublicViewActivity v = openEpisode(openTitle(toMain(), "고전 만화집"), 1, PublicViewActivity.class);
		ViewPager pager = v.findViewById(R.id.pager);
		waitUntil("first page image", () -> page(pager) != null);
		assertEquals(2, pager.getCurrentItem());	// right to left: page 1 is the rightmost
		assertTrue(v.toonitemsH.get(2).url.endsWith("c401_e1_p1_720x1040.png"));
		assertEquals("1/3", v.seekText.getText().toString());
		assertEquals("{LastContentsId=401, LastEpisodePackage=false, LastEpisodeId=1, LastContentsType=4}",
				app.getSharedPreferences("continue", 0).getAll().toString());

		tapAt(pager, 5);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", v.seekText.getText().toString());
		waitUntil("second page image", () -> page(pager) != null);
	}

	/** The shown page's image, once loaded. */
	static ImageView page(ViewPager pager) {
		View p = pager.findViewWithTag(pager.getCurrentItem());
		ImageView iv = p == null ? null : p.findViewById(R.id.imageView);
		return iv != null && iv.getDrawable() instanceof BitmapDrawable ? iv : null;
	}

	static void tapAt(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
