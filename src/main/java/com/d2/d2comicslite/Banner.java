/*
 * Shows a rotating banner made of three CustomViewPager2 pagers (main image, right-side image and
 * text) over a background image, with a row of indicator dots. After inflation, init looks up the
 * children, hands the pagers to each other through setViewPager, sizes them from the screen width
 * and installs the page listeners. setContentsCount must run after that, because it adds one dot
 * per item to the indicator layout found by init. The setters and page listeners keep cur_index as
 * the page position modulo the item count and light the matching dot. On each page change,
 * loadImage fetches images for the current page and its two neighbours and clears the other pages.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Banner extends RelativeLayout {
	/**
	 * Set by setViewPagerHeight and passed to every download in loadImage as the target size.
	 */
	int banner_width = 0;
	int banner_height = 0;
	int height = 0;
	
	int contents_count = 0;
	/**
	 * Index of the lit dot; while contents_count is positive it stays within 0..contents_count-1
	 * because every position is taken modulo contents_count.
	 */
	int cur_index = 0;
	LinearLayout layout;
	CustomViewPager2 viewPager = null;
	CustomViewPager2 viewRight = null;
	CustomViewPager2 viewText = null;
 	List<ImageView> indicator = new ArrayList<ImageView>();
 	
	public Banner(Context context) {
		super(context);
	}
	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Banner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Rebuilds the dot row. Old dots are removed before new ones are added, so a second call does
	 * not stack dots. layout comes from init, so this works only after inflation. All dots share
	 * one LayoutParams with a 10px right margin and start unlit; the dot at cur_index is lit only
	 * by a later setCurrentItem or page change.
	 */
	public void setContentsCount(Context context, int count) {
		
		D2Util.debug("banner content size:"+count);
		
		contents_count = count;
		cur_index = 0;
		
		if(count>0) {
			for(ImageView old : indicator) layout.removeView(old);
			indicator.clear();
			
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);    
		    param2.setMargins(0, 0, 10, 0); 
			
			for(int i=0;i<count;i++) {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(param2);
				iv.setImageResource(R.drawable.btn_rolling);
				
				layout.addView(iv);
				indicator.add(iv);
			}
		}
	}
	
	public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }
	public int getCurrentRightItem() {
        return viewRight.getCurrentItem();
    }
	public int getCurrentTextItem() {
        return viewText.getCurrentItem();
    }

    /**
     * Moves all three pagers to the same page, unlights the old dot and lights the dot at item
     * modulo contents_count. For example, with 3 items, item 7 lights dot 1. Pager positions can
     * exceed the item count, which is why the modulo is needed. With no items, nothing moves.
     */
    public void setCurrentItem(int item) {
    	
    	if(contents_count>0) {
    		indicator.get(cur_index).setImageResource(R.drawable.btn_rolling);
	    	viewPager.setCurrentItem(item);
	    	viewRight.setCurrentItem(item);
	    	viewText.setCurrentItem(item);	    	
	    	
	    	cur_index = item%contents_count;
	    	indicator.get(cur_index).setImageResource(R.drawable.btn_rolling_on);
    	}
    }
    
    /**
     * Same as setCurrentItem, but only the right pager moves; the dot still follows it.
     */
    public void setCurrentRightItem(int item) {
    	if(contents_count>0) {
    		indicator.get(cur_index).setImageResource(R.drawable.btn_rolling);	    	
	    	viewRight.setCurrentItem(item);
	    	
	    	cur_index = item%contents_count;
	    	indicator.get(cur_index).setImageResource(R.drawable.btn_rolling_on);
    	}	
	}
	
	public void setAdapter(HomeFragment.BannerViewPagerAdapter adapter) 
    {
		D2Util.debug("Banner - setAdapter");
		
		viewPager.setAdapter(adapter);
		// ViewPager raises an offscreen limit below 1 to its default of 1, so neighbouring pages
		// stay attached.
		viewPager.setOffscreenPageLimit(0);
    }

	public void setRightAdapter(HomeFragment.BannerViewPagerAdapter adapter) 
    {
		D2Util.debug("Banner - setAdapter");
		
		viewRight.setAdapter(adapter);
		viewRight.setOffscreenPageLimit(0);
    }
	
	public void setTextAdapter(HomeFragment.BannerViewPagerAdapter adapter) 
    {
		D2Util.debug("Banner - setAdapter");
		
		viewText.setAdapter(adapter);
		viewText.setOffscreenPageLimit(0);
    }
	
	/**
	 * One listener receives touches from all three pagers.
	 */
	public void setViewPagerOnTouchListener(OnTouchListener listener) {
		viewPager.setOnTouchListener(listener);
		viewRight.setOnTouchListener(listener);
		viewText.setOnTouchListener(listener);
	}
	
	/**
	 * Keeps the 540:250 ratio of the full screen width. On a 1080px screen, 1080*0.46296296 is
	 * just under 500, and the int cast truncates it to 499. The background and the main and right
	 * pagers share one LayoutParams object, so they get the same size.
	 */
	void setViewPagerHeight() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		
		banner_width = width;
		banner_height = (int)((float)width*0.46296296f); //width : 540px, Height : 250px
		
		ImageView bg = (ImageView)findViewById(R.id.banner_bg);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, banner_height);    
		param.setMargins(0, 0, 0, 0); 
		bg.setLayoutParams(param);     
		
		viewPager.setLayoutParams(param);
		viewRight.setLayoutParams(param);
	}
	
	@Override
	public void onFinishInflate()
	{
		// Child views exist only once inflation has finished, so init runs here; the other methods
		// use the fields it sets.
		super.onFinishInflate();
		
		init();
		
		D2Util.debug("Banner - onFinishInflate");
	}
	
	void init() {
		layout = (LinearLayout)findViewById(R.id.indicator);
		
		viewPager = (CustomViewPager2)findViewById(R.id.banner_pager);
		viewRight = (CustomViewPager2)findViewById(R.id.banner_right);
		viewText = (CustomViewPager2)findViewById(R.id.banner_text);
		
		//기존 Android Viewpager같은 경우에는 특정 View의 화면이 끝에 도달하면 EdgeEffect라 하여 반짝거리게 하는 효과가 있어 이를 해제함.
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		viewRight.setOverScrollMode(View.OVER_SCROLL_NEVER);
		viewText.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		viewPager.setViewPager(viewRight);
		viewRight.setViewPager(viewPager, viewText);
		viewText.setViewPager(viewRight, viewPager);
		
		// Sizing uses the pager fields found above, so it comes after the lookups.
		setViewPagerHeight();

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With zero or one item, the dot and the loaded images are left as they are.
				if(contents_count>1) {
					indicator.get(cur_index).setImageResource(R.drawable.btn_rolling);
			    	cur_index = position%contents_count;
			    	indicator.get(cur_index).setImageResource(R.drawable.btn_rolling_on);
			    	
			    	// loadImage gets this pager's own adapter, so it refreshes that pager's pages
			    	// around the new cur_index.
			    	HomeFragment.BannerViewPagerAdapter adapter = (HomeFragment.BannerViewPagerAdapter)viewPager.getAdapter();
					loadImage(adapter);
				}
			}
			
			int mScrollState = ViewPager.SCROLL_STATE_IDLE;
			
			@Override
			public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
			}
		});

		viewRight.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The right pager gets the same handling: its selection moves the shared dot and
				// reloads its own adapter's images.
				if(contents_count>1) {
					indicator.get(cur_index).setImageResource(R.drawable.btn_rolling);
			    	cur_index = position%contents_count;
			    	indicator.get(cur_index).setImageResource(R.drawable.btn_rolling_on);
			    		
					HomeFragment.BannerViewPagerAdapter adapter = (HomeFragment.BannerViewPagerAdapter)viewRight.getAdapter();
					loadImage(adapter);
				}
			}

			int mScrollState = ViewPager.SCROLL_STATE_IDLE;
			
			@Override
			public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
			}
		});

		// Stacks pages vertically. For a page between -1 and 1, the X translation cancels the
		// normal horizontal slide and the Y translation shifts the page by its height times the
		// offset. For example, at 0.5 a 250px tall page sits 125px down. Pages further away get
		// alpha 0.
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			
			@Override
			public void transformPage(View page, float position) {
				
				float MIN_SCALE = 1.0f;
				float scaleFactor = MIN_SCALE + (1.0f-MIN_SCALE) * (1.0f - Math.abs(position));

                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.

                    page.setAlpha(0);

                } else if (position <= 1) { // [-1,1]

                    page.setAlpha(1);

                    // Counteract the default slide transition
                    page.setTranslationX(page.getWidth() * -position);

                    float yPosition = position * page.getHeight();
                    page.setTranslationY(yPosition);

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    page.setAlpha(0);
                }
			}
		});
		
		viewRight.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				float MIN_SCALE = 1.0f;
                float scaleFactor = MIN_SCALE + (1.0f-MIN_SCALE) * (1.0f - Math.abs(position));
			}
		});
		
		D2Util.debug("배너초기화");
	}
	
	/**
	 * Keeps images only on cur_index and its two neighbours, wrapping at both ends of
	 * adapter.views. Any other page that holds a bitmap has it cleared. Kept pages, and any page
	 * without a drawable, are downloaded at banner size. A null adapter does nothing.
	 */
	public void loadImage(HomeFragment.BannerViewPagerAdapter adapter) {
		if(adapter==null) return;
		
		for(int i=0;i<adapter.views.size();i++) {	
			RelativeLayout pagerItem;
			ImageView imageView;
			Drawable item;
			
			pagerItem = adapter.views.get(i);
			imageView = (ImageView)pagerItem.findViewById(R.id.imageView);
			item = imageView.getDrawable();
			
			int prev_index = 0;
			int next_index = 0;
			
			// With 5 views: cur_index 0 keeps pages 4, 0 and 1; cur_index 4 keeps pages 3, 4 and
			// 0; cur_index 2 keeps pages 1, 2 and 3.
			if(cur_index==0) {
				prev_index = adapter.views.size()-1;
				next_index = cur_index+1;
			}
			else if(cur_index==adapter.views.size()-1) {
				prev_index = cur_index-1;
				next_index = 0;
			}
			else {
				prev_index = cur_index-1;
				next_index = cur_index+1;
			}
			
			// 현재 페이지와 양옆 페이지가 아니면 이미지를 내리고, 맞으면 내려받는다.
			if(item!=null && (i!=cur_index && i!=prev_index && i!=next_index)) {
				if(item instanceof BitmapDrawable) {
					// 필요있음 이미지 뷰를 null로 해줘야 image를 release한다.
					imageView.setImageBitmap(null);
					((BitmapDrawable)item).getBitmap();
				}
			}
			else {
				if(pagerItem!=null) {
					// FIT_XY stretches the downloaded image to the view's bounds, whatever its
					// aspect ratio.
					imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					// View positions can exceed the item count, so the item is picked modulo
					// items.size(); items must not be empty here.
					int idx = i%adapter.items.size();
					
					// Any _check value other than 1 or 2, or a null URL, downloads nothing for
					// this page.
					if(adapter._check==1) { //오른쪽슬라이드 배너이미지 
						if(adapter.items.get(idx).rightSlideImageUrl!=null) {
							String url = adapter.items.get(idx).rightSlideImageUrl;
							DownloadManager.doDownload2(new Handler(),	url, imageView,	banner_width, banner_height, true);
						}
					}
					else if(adapter._check==2) { //일반 배너이미지
						if(adapter.items.get(idx).imageUrl!=null) {
							String url = adapter.items.get(idx).imageUrl;
							DownloadManager.doDownload2(new Handler(),	url, imageView,	banner_width, banner_height, true);
						}
					}
				}
			}
		}
	}
}
