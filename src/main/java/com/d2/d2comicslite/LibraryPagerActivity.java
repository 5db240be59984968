/*
 * Hosts two swipeable pages, the rental list first and the library list second, and keeps a tab
 * strip and a text label in step with the visible page. Two combo boxes turn each choice into a
 * numeric filter code and push the same code into both fragments; each fragment then clears its
 * list and reloads from page 1. If the image cache is missing, the activity closes at once without
 * building anything. Otherwise, one second after creation, a guide overlay fades in. The guide
 * appears only while the "detail_guide_library" flag in the "Guide" preferences is true, and the
 * overlay's checkbox decides what is stored when it closes.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LibraryPagerActivity extends FragmentActivity {
	/**
	 * Position 0 holds the rental fragment and position 1 the library fragment; both combo
	 * listeners cast by these indexes, so the order must not change.
	 */
	private List<Fragment> fragments;
	private ViewPager viewPager;
	Context context;
	SubMenu tab;
	TextView gubun;
	Handler handler = new Handler();
	RelativeLayout main_container;
	RelativeLayout guideView;
	/**
	 * Holds the guide checkbox state; true means the guide should not be shown again, and it is
	 * written to preferences when the guide closes.
	 */
	boolean next_invisible_checked;
	/**
	 * Last category code sent to the fragments; it starts at 99, which matches the first combo
	 * entry and the fragments' own default.
	 */
	int _filter1;
	int _filter2;
	
	/**
	 * Every finish plays the slide transition; in the early exit from onCreate, the
	 * overridePendingTransition(0, 0) call that follows replaces it.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an image cache nothing else in onCreate runs, so every view field stays null and
		// the delayed guide is never scheduled.
		if (DownloadManager.getImageCache() == null) {
			finish();
			overridePendingTransition(0, 0); 
		} else {
			setContentView(R.layout.activity_library_pager);
			context = this;
			
			fragments = new ArrayList<Fragment>();
			// FragmentPagerAdapter stores its pages under "android:switcher:<pager
			// id>:<position>"; reusing fragments found under those tags after the activity is
			// recreated makes the list point at the instances the manager restores, so filter
			// calls reach fragments that are actually showing.
			LibraryRentFragment rentFrag = (LibraryRentFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
			if (rentFrag == null)
				rentFrag = new LibraryRentFragment();
			LibraryFragment libFrag = (LibraryFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
			if (libFrag == null)
				libFrag = new LibraryFragment();
			
			fragments.add(rentFrag);
			fragments.add(libFrag);
			
			viewPager = (ViewPager) findViewById(R.id.pager);
			// A limit of 3 is more than the two pages, so both fragments keep their views, and
			// setFilter1/setFilter2 never run on a fragment whose list and adapter were destroyed.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(new CustomViewPagerAdapter(fragments));
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageSelected(int position) {
					// A swipe moves the tab selection and the label together, so the tab strip and
					// the label always follow the visible page.
					tab.select(position);
					if (position==0)
						gubun.setText("대여작");
					else
						gubun.setText("구매작");
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
			ImageView ib_back = (ImageView)findViewById(R.id.NaviBack);
	        ib_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});	 
	        
	        SubMenu.SubMenuItemClickListener tabListener = new SubMenu.SubMenuItemClickListener() {
				@Override
				public void onItemClick(int item) {
					// Jumps without smooth scrolling; the pager's onPageSelected then updates the
					// label.
					viewPager.setCurrentItem(item, false);
				}
			};
	        
	        tab = (SubMenu)findViewById(R.id.tab);
	        tab.addTab("대여작품", tabListener);
	        tab.addTab("구매작품", tabListener);
	        // Selects the first tab and sets the first label to match the pager's starting page 0.
	        tab.selectFirst();
	        tab.existNew(0, false);
	        tab.existNew(1, false);
	        
	        gubun = (TextView)findViewById(R.id.gubun);
	        gubun.setText("대여작");
			
			// 카테고리 combo box
			_filter1 = 99;
			String[] combo_strings = {"전 체", "만 화", "소 설", "단행본"};
			ComboBox comboBoxCategory = (ComboBox)findViewById(R.id.ComboBoxCategory);
			comboBoxCategory.setup(0, combo_strings, new ComboBox.ComboBoxItemClickListener() {
				
				@Override
				public void onItemClick(int position, String text) {
					// Maps position 0→99, 1→1, 2→3, 3→4; an unknown position keeps the previous
					// code, but it is still resent and still triggers a reload.
					switch (position) {
					case 0:
						_filter1 = 99;
						break;
					case 1:
						_filter1 = 1;
						break;
					case 2:
						_filter1 = 3;
						break;
					case 3:
						_filter1 = 4;
						break;
					default:
						break;
					}
					
					D2Util.debug("=======카테고리 combo box========:" + position + " - " + text);
					LibraryRentFragment frag1 = (LibraryRentFragment)fragments.get(0);
					LibraryFragment frag2 = (LibraryFragment)fragments.get(1);
					frag1.setFilter1(_filter1);						
					frag2.setFilter1(_filter1);
				}
			});
			
			// 정렬 combo box
			_filter2 = 99;
			String[] combo_strings2 = {"날짜(내림차순)", "날짜(오름차순)", "제목(내림차순)", "제목(오름차순)"};
			ComboBox comboBoxSort = (ComboBox)findViewById(R.id.ComboBoxSort);
			comboBoxSort.setup(0, combo_strings2, new ComboBox.ComboBoxItemClickListener() {
				
				@Override
				public void onItemClick(int position, String text) {
					// Maps position 0→99, 1→98, 2→95, 3→96; the code is sent to both fragments as
					// their sort value.
					switch (position) {
					case 0:
						_filter2 = 99;
						break;
					case 1:
						_filter2 = 98;
						break;
					case 2:
						_filter2 = 95;
						break;
					case 3:
						_filter2 = 96;
						break;
					default:
						break;
					}
					D2Util.debug("=======정렬 combo box========:" + position + " - " + text);
					LibraryRentFragment frag1 = (LibraryRentFragment)fragments.get(0);
					LibraryFragment frag2 = (LibraryFragment)fragments.get(1);
					frag1.setFilter2(_filter2);						
					frag2.setFilter2(_filter2);
				}
			});
			
			
			// The guide waits 1000 ms; guide() reads context, which is set above.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					guide();
				}
			}, 1000);
		}
	}
	
	void guide() {
		SharedPreferences guide_prefs = getSharedPreferences("Guide", MODE_PRIVATE);
		// The default of true makes the guide appear on first use, before any value has been
		// saved.
		boolean bGuide = guide_prefs.getBoolean("detail_guide_library", true);
		
		if (bGuide) {
			// The checkbox starts checked, so closing without touching it stores false and the
			// guide does not come back.
			next_invisible_checked = true;
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			guideView = (RelativeLayout)inflater.inflate(R.layout.guide_library, null, false);
			
            ImageView imageView = (ImageView)guideView.findViewById(R.id.checkVisible);
            imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					next_invisible_checked = !next_invisible_checked;
					ImageView imageView = (ImageView)guideView.findViewById(R.id.checkVisible);
					if (next_invisible_checked) {
						imageView.setImageResource(R.drawable.checkboxon);
					} else {
						imageView.setImageResource(R.drawable.checkboxoff);
					}
				}
			});
            
            
            ImageView imageViewClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
            imageViewClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
		            alphaAni.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Removal is posted to the handler rather than done inside the
							// animation callback, so the view leaves the layout after the callback
							// returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									SharedPreferences guide_prefs = getSharedPreferences("Guide", MODE_PRIVATE);
									SharedPreferences.Editor controller = guide_prefs.edit();
									// Checked stores false (hide the guide next time); unchecked
									// stores true (show it again).
									if (next_invisible_checked) {
										controller.putBoolean("detail_guide_library", false);
									} else {
										controller.putBoolean("detail_guide_library", true);
									}
									controller.commit();
									
									main_container.removeView(guideView);
									guideView = null;
									System.gc();
								}
							});
						}
					});
		            alphaAni.setDuration(500);
		            guideView.startAnimation(alphaAni);
				}
			});
            
            // main_container is assigned before the overlay becomes visible, so the close handler,
            // which can only run after that, always finds it set.
            main_container = (RelativeLayout)findViewById(R.id.main);
			main_container.addView(guideView);
			
            AlphaAnimation alphaAni = new AlphaAnimation(0, 1);
            alphaAni.setDuration(500);
            guideView.startAnimation(alphaAni);
		}
	}
	
	/**
	 * Serves the prebuilt fragment list; the pager asks getItem only when the fragment manager has
	 * no fragment under that page's tag.
	 */
	class CustomViewPagerAdapter extends FragmentPagerAdapter {
		List<Fragment> fragmentList;
		
		public CustomViewPagerAdapter(List<Fragment> fragments) {
			super(getSupportFragmentManager());
			fragmentList = fragments;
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
