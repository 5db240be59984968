/*
 * Screen with two swipeable event-list pages, ongoing and past, kept in step with a two-tab
 * SubMenu. onCreate closes the screen without animation when the image cache is missing. Otherwise
 * it builds two EventFragments with event_type 1 and 2, both given the pushed event index from the
 * launch extras. Swiping a page selects its tab, and tapping a tab jumps to its page without
 * smooth scrolling.
 */
package com.d2.d2comicslite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends FragmentActivity{
	private ViewPager viewPager;
	SubMenu tab;
	private List<Fragment> fragments;
	
	@Override
	public void finish() {
		super.finish();
		// Every close uses this slide transition, including the back arrow.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
			
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(DownloadManager.getImageCache()==null) { // ImageCache 를 생성하지 못했다면, 이 액티비티를 사용할 수 없음
			finish();
			// This call comes after finish() has set the slide transition and replaces it, so a
			// screen closed for a missing cache leaves with no animation.
			overridePendingTransition(0, 0);
		}
		else {
			setContentView(R.layout.activity_event);
			Bundle b = this.getIntent().getExtras();

			fragments = new ArrayList<>();
			EventFragment item = new EventFragment();
			item.event_type = 1;
			if (b != null) {
				// Both pages get the same index; each fragment checks its own list for a match, so
				// whichever list holds the event opens it.
				item.push_no = b.getInt("eventidx");
			}
			fragments.add(item);
			item = new EventFragment();
			item.event_type = 2;
			if (b != null) {
				item.push_no = b.getInt("eventidx");
			}
			fragments.add(item);

			viewPager = (ViewPager) findViewById(R.id.pager);
			// A limit of 3 with only two pages keeps both fragments alive, so neither reloads when
			// the user switches pages.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(new CustomViewPagerAdapter(fragments));
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					tab.select(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			
			ImageView iv = (ImageView)findViewById(R.id.NaviBack);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			SubMenu.SubMenuItemClickListener subMenuItemClickListener = new SubMenu.SubMenuItemClickListener() {

				public void onItemClick(int index) {
					viewPager.setCurrentItem(index, false);
				}
			};

			tab = (SubMenu) findViewById(R.id.tab);
			tab.addTab("진행 이벤트", subMenuItemClickListener);
			tab.addTab("지난 이벤트", subMenuItemClickListener);
			// The pager also starts on page 0, so tab and page begin in step.
			tab.selectFirst();

			// Clears the new-item marker on both tabs.
			tab.existNew(0, false);
			tab.existNew(1, false);

		}
	}

	/**
	 * Serves the fragments built in onCreate by position; the page count is the list size, here 2.
	 */
	class CustomViewPagerAdapter extends FragmentPagerAdapter {
		List<Fragment> fragmentList;

		public CustomViewPagerAdapter(List<Fragment> list) {
			super(getSupportFragmentManager());
			fragmentList = list;
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}
	}
	
}
