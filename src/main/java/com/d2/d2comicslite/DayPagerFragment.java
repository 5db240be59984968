/*
 * Runs a nine-page ViewPager of DayFragment pages, with a SubMenu tab strip kept in step with the
 * pager, a count label and a sort ComboBox. Each page reports its item count through onSetCount,
 * and the fragment caches the counts in contentCount so the labels can show the count of whichever
 * page is selected. The arrays dayFragments, contentCount, _day and captions are all indexed by
 * pager position. Filter changes are pushed to every page the adapter has built so far. After the
 * view is built, getCurrentDay asks the server for a day code, and the reply can move the pager to
 * the page whose _day entry matches that code.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DayPagerFragment extends Fragment implements DayFragment.ContentsCountListener {

	/**
	 * Pages live in the child fragment manager because they are nested inside this fragment.
	 * getItem records each page it builds in dayFragments, so the outer class can reach live pages
	 * later.
	 */
	class CustomViewPagerAdapter extends FragmentPagerAdapter {

		DayFragment.ContentsCountListener listener;

		public CustomViewPagerAdapter(DayFragment.ContentsCountListener listener) {
			super(getChildFragmentManager());
			this.listener = listener;
		}
		
		@Override
		public int getCount() {
			return fragmentCount;
		}
		
		@Override
		public Fragment getItem(int position) {
			D2Util.debug("CustomViewPagerAdapter getItem");

			DayFragment dayFragment = new DayFragment();
			dayFragment.setContentsCountListener(this.listener);
			dayFragment.setPosition(position);
			dayFragment.setDay(_day[position]);
			dayFragment.setFilter(_filter);

			dayFragments[position] = dayFragment;
			return dayFragment;
		}
	}

	TextView countLabel, preCountLabel;
	MainStateListener mainStateListener;
	/**
	 * Sizes dayFragments and sets the page count, so it must match the nine entries in
	 * contentCount, _day, captions and the tabs.
	 */
	int fragmentCount = 9;
	public DayFragment[] dayFragments = new DayFragment[fragmentCount];
	int [] contentCount = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	SubMenu tab;
	/**
	 * Day code for each pager position, and the values that the server's dayNum is compared with.
	 * Position 0 holds code 2 and position 7 holds code 0.
	 */
	int [] _day = { 2, 3, 4, 5, 6, 7, 1, 0, 100 };

	String [] captions = {
			"월요일 작품(",
			"화요일 작품(",
			"수요일 작품(",
			"목요일 작품(",
			"금요일 작품(",
			"토요일 작품(",
			"일요일 작품(",
			"랜덤 작품(",
			"완결작(", };
	private ViewPager viewPager;
	/**
	 * Index of the page that is shown; every label and tab update reads the cached arrays at this
	 * index.
	 */
	int cur_position = 0;
	CustomViewPagerAdapter pagerAdapter;
	/**
	 * Sort option, 1-based: ComboBox index 0 maps to 1, so the combo is set up with _filter - 1.
	 */
	int _filter = 1;
	int current_day = 2;
	boolean need_image, isActive;
	
	@Override
	public void onAttach(Activity activity) {
		// The hosting activity must implement MainStateListener, because getCurrentDay hands it
		// the day code. Any other activity fails here with a ClassCastException.
		super.onAttach(activity);
		try {
            mainStateListener = (MainStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MenuStateListener");
        }
		D2Util.debug("DayPagerFragment - onAttach");
	}
	
	@Override
	public void onSetCount(int position, int count) {
		contentCount[position] = count;
		if( position == cur_position ) {
			countLabel.setText(Integer.toString(count));
			preCountLabel.setText(captions[position]);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		D2Util.debug("DayPagerFragment - onCreateView");
		need_image = false;
		View v = inflater.inflate(R.layout.fragment_day_pager, container, false);

		try {

			countLabel = (TextView) v.findViewById(R.id.count);
			preCountLabel = (TextView) v.findViewById(R.id.pre_count);
			
			D2Util.debug("cur_day:" + current_day);
			viewPager = (ViewPager) v.findViewById(R.id.pager);
			viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// Keeps one page on each side of the current page alive, so a neighbour can report its
			// count before the user swipes to it.
			viewPager.setOffscreenPageLimit(1);
			pagerAdapter = new CustomViewPagerAdapter(this);
			viewPager.setAdapter(pagerAdapter);

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {

				}

				public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {

				}

				// Keeps the tab, position, day code, page filter and labels in step with each
				// swipe. The labels use the cached count, which stays 0 until the page reports
				// one.
				public void onPageSelected(int position) {
					tab.select(position);
					cur_position = position;
					current_day = _day[cur_position];
					DayFragment frag = dayFragments[cur_position];
					if( frag != null ) {
						frag.setFilter(_filter);
					}
					countLabel.setText(Integer.toString(contentCount[position]));
					preCountLabel.setText(captions[position]);
					D2Util.debug("------------------------->   onPageSelected:" + position );
				}
			});

			SubMenu.SubMenuItemClickListener listener = new SubMenu.SubMenuItemClickListener() {
				public void onItemClick(int position) {
					// Jumps to the page without animation; the page listener then updates the tab
					// and labels.
					viewPager.setCurrentItem(position, false);
				}
			};

			tab = (SubMenu) v.findViewById(R.id.tab);
			tab.addTab("월", listener);
			tab.addTab("화", listener);
			tab.addTab("수", listener);
			tab.addTab("목", listener);
			tab.addTab("금", listener);
			tab.addTab("토", listener);
			tab.addTab("일", listener);
			tab.addTab("R", listener);
			tab.addTab("완결", listener);
			tab.existNew(0, false);
			tab.existNew(1, false);
			tab.existNew(2, false);
			tab.existNew(3, false);
			tab.existNew(4, false);
			tab.existNew(5, false);
			tab.existNew(6, false);
			tab.existNew(7, false);
			tab.existNew(8, false);

			// Inverse of _day for codes 0..7. For example, current_day 2 gives position 0 and
			// current_day 0 gives position 7. A day outside 0..7 keeps the current
			// position.
			int [] day_position = { 7, 6, 0, 1, 2, 3, 4, 5 }; // for [현재요일]작품 표시 => 현재 day(0~6) 넣으면 pager의 position(0~8) 을 바로 얻을 수 있도록
			// When the view is built again, current_day still holds the last value, so the earlier
			// page is restored. Counts that were cached before still show.
			if( current_day >= 0 && current_day < day_position.length )
				cur_position = day_position[current_day];
			countLabel.setText(Integer.toString(contentCount[cur_position]));
			preCountLabel.setText(captions[cur_position]);
			tab.select(cur_position);
			viewPager.setCurrentItem(cur_position, false);

			String[] combo_strings = { "인기순", "최신순", "조회순"};
			ComboBox combo = (ComboBox) v.findViewById(R.id.ComboBox);
			combo.setup(_filter - 1, combo_strings, new ComboBox.ComboBoxItemClickListener() {
				@Override
				public void onItemClick(int position, String value) {
					D2Util.debug("=======combo box========" + position + " - " + value);
					_filter = position + 1;

					// 현재 viewPager를 구성하고 있는 아이템 전부에서
					// 현재 CustomViewPagerAdapter의 getItem으로 바로 호출되고 있는 DayFragment에  filter 적용

					for (int i = 0; i < fragmentCount; i++) {
						DayFragment frag = dayFragments[i];
						if( frag != null ) {
							frag.setFilter(_filter);
						}
					}
				}
			});

			// Runs after the pager and labels exist, because the reply handler writes to them.
			getCurrentDay();

		} catch(Exception e) {
		    ((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "Exception", e.getMessage());
		}


		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		need_image = false;
		super.onDestroyView();
	}

	void getCurrentDay() {
		// Sends a GET to /api/CheckState/Day with the app's requestType and handles the reply
		// through the listener callbacks.
		D2Thread mThread = new D2Thread(getActivity(), new Handler(), true, D2Thread.HttpMethod.GET, "/api/CheckState/Day", false);
		mThread.addParameter("requestType",  ((D2App)(getActivity().getApplicationContext())).requestType );
		mThread.setListener(new D2Thread.OnD2APIListener() {
			
			@Override
			public void onNetworkCheck(String message) {
				// The getActivity() checks skip UI work once the fragment is detached.
				if( getActivity() == null )
					return;
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Tapping OK starts the request again, so each network failure shows the
						// dialog again until a request gets through.
						getCurrentDay();
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				if( exception && getActivity() != null )
					((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "Exception", message);
			}
			
			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				if( body != null ) {
					try {
						JSONObject json = new JSONObject( body );
						// A missing dayNum gives 0. The activity is always told the day, but the
						// pager only moves when the day differs, so an unchanged day keeps the
						// user's page. For example, dayNum 4 maps to position 2.
						int new_day = json.optInt("dayNum", 0 );
						mainStateListener.setupDay( new_day );
						
						if( current_day != new_day ) {
							current_day = new_day;
							int [] day_position = { 7, 6, 0, 1, 2, 3, 4, 5 }; // for [현재요일]작품 표시 => 현재 day(0~6) 넣으면 pager의 position(0~8) 을 바로 얻을 수 있도록
							cur_position = day_position[current_day];
							countLabel.setText(Integer.toString(contentCount[cur_position]));
							preCountLabel.setText(captions[cur_position]);

							tab.select(cur_position);
							viewPager.setCurrentItem(cur_position, false);
						}
					} catch (JSONException e) {
						if( getActivity() != null )
							((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "json " + "Exception", e.toString());
					}
				}
			}
			
			@Override
			public void onFail(int returnCode, String message, String body) {
				String errMessage = message;
				// The body, when present, is added on a new line under the message in the alert.
				if( body != null )
					errMessage += "\n" + body;
				
				if( getActivity() != null )
					((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "에러", errMessage);
			}
		});
		mThread.start();
	}
}
