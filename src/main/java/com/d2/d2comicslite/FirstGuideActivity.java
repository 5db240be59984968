/*
 * Shows a four-page image guide with bullet indicators that follow the selected page.
 * GuidePagerAdapter inflates all four pages up front and registers their image views in the
 * activity's imageViews list. The start button opens MainActivity, finishes this screen, and hides
 * the button and bullets. It then frees the guide bitmaps through clearImage.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FirstGuideActivity extends Activity {

	private ViewPager viewPager;
	List<ImageView> bullets = new ArrayList<ImageView>();
	int index;
	
	/**
	 * Left empty so the guide cannot be dismissed with back; the start button is the way out.
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored on the guide screen
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Filled by the GuidePagerAdapter constructor and emptied by clearImage.
	 */
	List<ImageView>	imageViews = new ArrayList<ImageView>();
	
	/**
	 * Detaches each bitmap from its view before recycling it, so the view does not draw a recycled
	 * bitmap. Clearing the list means a second call does nothing.
	 */
	void clearImage() {
		for( int i=0; i<imageViews.size(); i++ ) {
			ImageView _view = imageViews.get(i);
			
			Drawable _d = _view.getDrawable();
			
			if( _d != null &&  _d instanceof BitmapDrawable  ) {
				_view.setImageBitmap(null);
				Bitmap b = ((BitmapDrawable)_d).getBitmap();
				if(b != null ) b.recycle();
			}
		}
		imageViews.clear();
		System.gc();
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
		setContentView(R.layout.activity_first_guide);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		// With four pages, a limit of 3 keeps every page attached while swiping.
		viewPager.setOffscreenPageLimit(3);
		
		viewPager.setAdapter(new GuidePagerAdapter(this));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page_index) {
				selected(page_index);
			}
		});
		
		// Bullet order must match page order, because selected uses the page index to pick a
		// bullet. The page starts at 0, so index starts at 0 too.
		bullets.add( (ImageView)findViewById(R.id.b1) );
		bullets.add( (ImageView)findViewById(R.id.b2) );
		bullets.add( (ImageView)findViewById(R.id.b3) );
		bullets.add( (ImageView)findViewById(R.id.b4) );
		index = 0;
		
		ImageView btn = (ImageView)findViewById(R.id.btn_start);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class );

				startActivity( intent );
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
				
				// The button and all four bullets are hidden before the guide bitmaps are
				// recycled.
				v.setVisibility(View.INVISIBLE);
				for( int i=0; i<4; i++ ) {
					bullets.get(i).setVisibility(View.INVISIBLE);
				}
				clearImage();
			}
			
		});

	}
	
	/**
	 * Turns the previous bullet off and the new one on. For example, moving from page 0 to page 2
	 * switches b1 off and b3 on.
	 */
	void selected(int page_index) {
		bullets.get(index).setImageResource(R.drawable.btn_rolling_off);
		index = page_index;
		bullets.get(index).setImageResource(R.drawable.btn_rolling_on2);
	}
	
	/**
	 * Pages are created once in the constructor and reused. instantiateItem adds the stored view
	 * and returns it as the page key, and destroyItem removes it without discarding it.
	 */
	public class GuidePagerAdapter extends PagerAdapter {
		LayoutInflater layoutInflater;
		List<RelativeLayout> itemViews = new ArrayList<RelativeLayout>();
		
		int[] src = {
				R.drawable.app_user_guide_01
				, R.drawable.app_user_guide_02
				, R.drawable.app_user_guide_03
				, R.drawable.app_user_guide_04
		};
		
		public GuidePagerAdapter(Context activity) {
			layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The count of 4 must match src, getCount and the four bullets, or get(i) goes out of
			// range.
			for( int i=0; i<4; i++ ) {
				RelativeLayout view = (RelativeLayout)layoutInflater.inflate(
						 R.layout.banner_imageview, null, false);
				ImageView imageview = (ImageView) view.findViewById(R.id.imageView); 
				imageview.setImageResource( src[i] );
				itemViews.add(view);						
				imageViews.add(imageview);
			}
		}
		
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (RelativeLayout) object ;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout
				view = itemViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);
		}
	}
}
