/*
 * Screen that pages through five fragments in a ViewPager kept in step with a SubMenu tab strip: a
 * swipe selects the matching tab, and a tab click jumps to the page without animation. The static
 * cur_tab picks the opening page for one launch. onShowGiftPopup overlays the root layout with a
 * popup listing the app's gifts, and the finish override slides the screen out.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends FragmentActivity {
	/**
	 * Set before launch to choose the opening page; onCreate resets it to 0 after use, so it
	 * applies to a single launch.
	 */
	public static int 		cur_tab = 0;
	private 	List<Fragment> 	fragments;
	private 	ViewPager 		viewPager;	
	Context context;
	
	RelativeLayout 	main_container;
	SubMenu 	tab;
	
	@Override
	public void finish() {
		super.finish();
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
		
		// Without the image cache the screen closes at once, and no views or fragments are set up.
		// The later (0, 0) call replaces the slide set in finish(), so no animation plays.
		if (DownloadManager.getImageCache() == null) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.activity_member);
		
			context = this;		
			main_container = (RelativeLayout) findViewById(R.id.main);
			
			fragments = new ArrayList<Fragment>();
			fragments.add(new MemberInfoChangeFragment());
			fragments.add(new MemberCoinUseReportFragment());
			fragments.add(new MemberPointReportFragment());
			CouponFragment couponFragment = new CouponFragment();
			fragments.add(couponFragment);
			CodeFragment codeFragment = new CodeFragment();
			// The code page reaches the coupon page through this reference; the adapter relinks it
			// whenever pages are instantiated.
			codeFragment.promoCodeListener = couponFragment;
	        fragments.add(codeFragment);
	 
	        viewPager = (ViewPager)findViewById(R.id.pager);
	        // A limit of 5 covers all four neighbours of any page, so every page stays attached
	        // once it has been created.
	        viewPager.setOffscreenPageLimit(5);
	        viewPager.setAdapter(new CustomViewPagerAdapter(fragments));
	        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					tab.select(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
	        
	        ImageView back = (ImageView) findViewById(R.id.NaviBack);
	        back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
	        
	        SubMenu.SubMenuItemClickListener subMenu_listener = new SubMenu.SubMenuItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // false jumps straight to the page without the scroll animation. If the
                        // page changes, onPageSelected then calls tab.select with the same index.
                        viewPager.setCurrentItem(position,  false);
                    }
                 };
	        
	        tab = (SubMenu) findViewById(R.id.tab);
	        // Tab order must match the fragments list, because a tab's index is used directly as
	        // the page index.
	        tab.addTab("내정보 수정", subMenu_listener);
	        tab.addTab("코인 정보", subMenu_listener);
	        tab.addTab("포인트 정보", subMenu_listener);
	        tab.addTab("쿠폰함", subMenu_listener);
	        tab.addTab("프로모션코드", subMenu_listener);
	        tab.selectFirst();
	        
	        tab.existNew(0, false);
	        tab.existNew(1, false);
	        tab.existNew(2, false);
	        tab.existNew(3, false);
	        tab.existNew(4, false);
	        	
	        // 지정된 탭으로 출발하기 위해
	        viewPager.setCurrentItem(cur_tab, false);
	
	        // Reset after the jump above, which runs after selectFirst. A cur_tab above 0 fires
	        // onPageSelected, which moves the tab highlight to that page.
	        cur_tab = 0;
		}		
	}	

	
	View couponPopup;
	
    public void onShowGiftPopup() {
    		
		LayoutInflater inflater = getLayoutInflater();		
		couponPopup = inflater.inflate(R.layout.coupon_popup, null);
		main_container.addView(couponPopup);
		
		LinearLayout coupon_container = (LinearLayout) couponPopup.findViewById(R.id.coupon_container);
		
		// Each gift becomes one row whose layout depends on gift_type: 0 fills four description
		// fields, while 1 and 2 use their own layouts showing desc1 and the amount as text.
		for (int i = 0; i < ((D2App) getApplicationContext()).gifts.size(); i++) {
			Gift gift = ((D2App) getApplicationContext()).gifts.get(i);
						
			View view = null;
			
			switch (gift.gift_type) {
			case 0:
				view = inflater.inflate(R.layout.coupon_item, null);
				TextView desc1_textView = (TextView) view.findViewById(R.id.desc1);				
				desc1_textView.setText(gift.desc1);	
				TextView desc2_textView = (TextView) view.findViewById(R.id.desc2);				
				desc2_textView.setText(gift.desc2);
				TextView desc3_textView = (TextView) view.findViewById(R.id.desc3);				
				desc3_textView.setText(gift.desc3);	
				TextView desc4_textView = (TextView) view.findViewById(R.id.desc4);				
				desc4_textView.setText(gift.desc4);
				break;
			case 1:
				view = inflater.inflate(R.layout.coupon_item2, null);
				TextView desc1_textView_coin = (TextView) view.findViewById(R.id.desc1);				
				desc1_textView_coin.setText(gift.desc1);	
				TextView desc2_textView_coin = (TextView) view.findViewById(R.id.desc2);				
				desc2_textView_coin.setText("" + gift.amount);				
				break;	
			case 2:
				view = inflater.inflate(R.layout.coupon_item3, null);
				TextView desc1_textView_point = (TextView) view.findViewById(R.id.desc1);				
				desc1_textView_point.setText(gift.desc1);	
				TextView desc2_textView_point = (TextView) view.findViewById(R.id.desc2);				
				desc2_textView_point.setText("" + gift.amount);				
				break;	
			}
			
			// Every row after the first gets a 10 dip top margin, converted to pixels, to space it
			// from the row above.
			if (i > 0) {
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutparams.setMargins(0, (int) D2Util.dipToPixels(context, 10), 0, 0);		
				view.setLayoutParams(layoutparams);
			}
			
			coupon_container.addView(view);
		}
		
		View close_popup = couponPopup.findViewById(R.id.close_popup);
		close_popup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removing the view is the whole dismissal. Each call to onShowGiftPopup inflates
				// a fresh popup and overwrites couponPopup.
				main_container.removeView(couponPopup);
			}
		});	
		
		View btn = couponPopup.findViewById(R.id.button_ok2);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				main_container.removeView(couponPopup);			
			}
		});		
		
		// button and button_ok2 are made invisible for this popup, which leaves close_popup as the
		// dismiss control set up here.
		couponPopup.findViewById(R.id.button).setVisibility(View.INVISIBLE);
		couponPopup.findViewById(R.id.button_ok2).setVisibility(View.INVISIBLE);
		
    }

	/**
	 * Returns the fragments built in onCreate. Fragments that the FragmentManager restores take
	 * their place in the list, and the code page is linked to the coupon page in use.
	 */
	class CustomViewPagerAdapter extends FragmentPagerAdapter {
		  List<Fragment> fragmentList;
		
		 
		  public CustomViewPagerAdapter(List<Fragment> fragmentList) {
		    super(getSupportFragmentManager());
		    this.fragmentList = fragmentList;
		    
		  }
		 
		  @Override
		  public int getCount() {
		    return fragmentList.size();
		  }
		 
		  @Override
		  public Fragment getItem(int position) {
		    return fragmentList.get(position);
		  }

		  @Override
		  public Object instantiateItem(ViewGroup container, int position) {
		    // super returns the fragment the FragmentManager already holds for this position when
		    // one exists, and calls getItem only otherwise.
		    Fragment fragment = (Fragment) super.instantiateItem(container, position);
		    // The relink below uses fixed indices, so page 4 must stay the CodeFragment and page 3
		    // the CouponFragment, or the casts throw ClassCastException.
		    fragmentList.set(position, fragment);
		    ((CodeFragment) fragmentList.get(4)).promoCodeListener = (CouponFragment) fragmentList.get(3);
		    return fragment;
		  }
	}		
}
