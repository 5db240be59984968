package com.d2.d2comicslite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
	Context context;

	private Handler handler;

	int contentId;
	private Content content;

	private List<Promotion> promotionItems;

	public class AdapterSpinner1 extends BaseAdapter {
		Context context;
		List<String> data;
		LayoutInflater inflater;

		public AdapterSpinner1(Context context, List<String> data) {
			this.context = context;
			this.data = data;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the adapter never asks for a position from it.
			return this.data != null ? this.data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.spinner_spinner1_normal, parent, false);
			}
			
			if (data != null) {
				String obj = data.get(position);
			}

			return view;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.spinner_spinner1_dropdown, parent, false);
			}
			
			// Positions passed here are below getCount, so data cannot be null at this point.
			String obj = data.get(position);

			ImageView btn_promo = (ImageView)view.findViewById(R.id.btn_promo);
			// Listeners are set again on every call because dropdown views are recycled across
			// positions.
			btn_promo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					contentMovieCheck();
				}
			});
			// promotionItems must be non-null here. The promo icon switches to its on image only
			// when at least one promotion exists.
			if(promotionItems.size() > 0) {
				btn_promo.setImageResource(R.drawable.lnb_03_on);
			}

			ImageView btn = (ImageView)view.findViewById(R.id.btn_movie);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The movie opens through an ACTION_VIEW intent only when a non-empty URL is
					// present. Otherwise the tap does nothing.
					if(content != null && content.movie_url != null && content.movie_url.length() > 0) {
						startActivity(new Intent("android.intent.action.VIEW", Uri.parse(content.movie_url)));
					}
				}
			});

			return view;
		}
	}

	/**
	 * A full-screen translucent dialog that shows a promotion image. onCreate reads promotion, so
	 * only the (Context, Promotion) constructor produces a dialog that can be shown. The other
	 * constructors leave promotion null.
	 */
	private class PromotionContentCustomDialog extends Dialog {
		Context context;
		Promotion promotion;
		public PromotionContentCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.context = context;
		}
		public PromotionContentCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionContentCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionContentCustomDialog(Context context, Promotion promotion) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.context = context;
			this.promotion = promotion;
		}
		
		public ScrollView scroll_vertical;
		public HorizontalScrollView scroll_horizontal;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_promotion_content);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			ImageView close = (ImageView)findViewById(R.id.close_content);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromotionContentCustomDialog.this.dismiss();
				}
			});
			
			final ImageView popup_info = (ImageView)findViewById(R.id.popup_info);
			// The info icon is hidden when there is no text. The click handler below opens the
			// info dialog only while the icon is visible.
			if(promotion.content_text == null) {
				popup_info.setVisibility(View.INVISIBLE);
			} else if(promotion.content_text.length() < 0 || promotion.content_text.isEmpty()) {
				popup_info.setVisibility(View.INVISIBLE);
			}
			popup_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					D2Util.debug("/" + promotion.content_text+ "/" + promotion.content_text.length());
					if(popup_info.getVisibility() == View.VISIBLE) {
						PromotionInfoCustomDialog dialog = new PromotionInfoCustomDialog(context, promotion);
						dialog.show();
					}
				}
			});
			

			scroll_vertical = (ScrollView)findViewById(R.id.promo_scrollview);
			scroll_horizontal = (HorizontalScrollView)findViewById(R.id.promo_horizontal_scrollview);
			scroll_horizontal.setOnTouchListener(touchHandler);
			scroll_vertical.setOnTouchListener(touchHandler);

			ImageView imageView = (ImageView)findViewById(R.id.promo_image);

			String imageUrl = promotion.webimagepath;
			ImageViewTag imageViewTag = new ImageViewTag();
			imageView.setTag(imageViewTag);
			imageViewTag.setLoadUrl(imageUrl);
			
			// The image is hidden before the download starts. Nothing in this method makes it
			// visible again.
			imageView.setVisibility(View.INVISIBLE);

			// On non-xlarge screens the status bar height is subtracted from the target image height
			int screenStatusbar = 0;
			int screenLayoutSize = getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
				// getIdentifier returns 0 when the resource does not exist. In that case the full
				// screen height is kept.
				if(resourceId > 0){
					screenStatusbar = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
				}
			}
			
			// The target height is the screen height minus the status bar. For example, 1920 minus
			// 72 gives 1848.
			DownloadManager.doDownload3(handler, imageUrl, imageView, ((D2App)getApplicationContext()).screenWidth
					, ((D2App)getApplicationContext()).screenHeight-screenStatusbar, false);
		}
		
		protected int currentX = 0;
		protected int currentY = 0;

		/**
		 * x goes only to the horizontal view and y only to the vertical one. The two nested scroll
		 * views together give two-axis panning.
		 */
		public void scrollBy(int x, int y) {
			scroll_horizontal.scrollBy(x, 0);
			scroll_vertical.scrollBy(0, y);
		}
		
		/**
		 * The panning uses raw screen coordinates, so the delta does not change as the content
		 * scrolls under the finger. Moving from x=300 to x=280 gives scrollBy(20, ...), which
		 * reveals content further right.
		 */
		View.OnTouchListener touchHandler = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// scroll이동을 시작한다.
					currentX = (int)event.getRawX();
					currentY = (int)event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// 움직이는 중에는 움직이는 방향에 따라서 스크롤이동
					int moveX = (int)event.getRawX();
					int moveY = (int)event.getRawY();

					scrollBy(currentX - moveX, currentY - moveY);

					currentX = moveX;
					currentY = moveY;
					break;

				case MotionEvent.ACTION_UP:
					// 스크롤이동을 종료한다.
					break;
				}

				// The last position is stored after every action, including ACTION_UP, so the next
				// move measures from the most recent event.
				currentX = (int)event.getRawX();
				currentY = (int)event.getRawY();

				// Returning false lets each scroll view still handle the event itself.
				return false;
			}
		};

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
		
	}
	
	/**
	 * onCreate reads promotion.content_text, so only the (Context, Promotion) constructor can be
	 * shown.
	 */
	private class PromotionInfoCustomDialog extends Dialog {
		Promotion promotion;
		
		public PromotionInfoCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionInfoCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionInfoCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionInfoCustomDialog(Context context, Promotion promo) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.promotion = promo;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_promotion_info);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			ImageView close = (ImageView)findViewById(R.id.close_promo_info);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromotionInfoCustomDialog.this.dismiss();
				}
			});
			
			TextView textView = (TextView)findViewById(R.id.promo_info_content);
			String content = promotion.content_text;
			textView.setText(content);
		}

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
	}
	
	/**
	 * The other constructors leave episodeCount and totalPrice at 0, and the message text then
	 * shows those zeros.
	 */
	private class PurchaseBatchInfoCustomDialog extends Dialog {
		int episodeCount;
		int totalPrice;
		
		public PurchaseBatchInfoCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PurchaseBatchInfoCustomDialog(Context context, int episodeCount, int totalPrice) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.episodeCount = episodeCount;
			this.totalPrice = totalPrice;
		}
		public PurchaseBatchInfoCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PurchaseBatchInfoCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This replaces the window attributes with fresh ones that dim what lies behind the
			// dialog by 60%. The other dialogs use a full-screen layout instead.
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0.60f;
			getWindow().setAttributes(lpWindow);
			
			setContentView(R.layout.dialog_purchase_batch_info);
			
			ImageView close = (ImageView)findViewById(R.id.close_content);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PurchaseBatchInfoCustomDialog.this.dismiss();
				}
			});
			
			TextView check_button = (TextView)findViewById(R.id.close);
			check_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PurchaseBatchInfoCustomDialog.this.dismiss();
				}
			});

			TextView check_button1 = (TextView)findViewById(R.id.check);
			check_button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Runnable r = new Runnable() {
						public void run() {
							doPurchaseBatch(contentId);
						}
					};
					final  Runnable r1 = new Runnable() {
						public void run() {
							doPurchaseBatch_FreeDay(contentId);
						}
					};
					// Both purchase paths are passed in, and doGetBuyEpisodeCnt decides which one
					// runs. The dialog is dismissed as soon as that call returns.
					doGetBuyEpisodeCnt(contentId, r1, r);

					PurchaseBatchInfoCustomDialog.this.dismiss();
				}
			});

			TextView check_button2 = (TextView)findViewById(R.id.purchase_episode_count);
			check_button2.setText("남은 유료화수 "+episodeCount+" 화를 한 번에 구매합니다.");

			TextView check_button3 = (TextView)findViewById(R.id.purchase_total_price);
			check_button3.setText("총 "+totalPrice+" 코인이 소모됩니다. 구매하시겠습니까? ");

		}

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
		
	}
	
	/**
	 * onCreate reads the activity's content field, so content must be set before this dialog is
	 * shown.
	 */
	private class InfoCustomDialog extends Dialog {
		
		public InfoCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public InfoCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.mLeftClickListener = singleListener;
		}
		public InfoCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		
		private View.OnClickListener mLeftClickListener;
		private View.OnClickListener mRightClickListener;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_info);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			ImageView close = (ImageView)findViewById(R.id.close_info);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InfoCustomDialog.this.dismiss();
				}
			});
			
			// Index 0 is unused, so a day value of 1..7 can index these arrays without an offset.
			int[] day_res = new int[] {
					0,
					R.drawable.tag_sun2,
					R.drawable.tag_mon2,
					R.drawable.tag_tue2,
					R.drawable.tag_wed2,
					R.drawable.tag_thu2,
					R.drawable.tag_fri2,
					R.drawable.tag_sat2};
			int[] day_res2 = new int[] {
					0,
					R.drawable.tag_sun1,
					R.drawable.tag_mon1,
					R.drawable.tag_tue1,
					R.drawable.tag_wed1,
					R.drawable.tag_thu1,
					R.drawable.tag_fri1,
					R.drawable.tag_sat1};
			int[] day_res3 = new int[] {
					R.drawable.tag_ten_1,
					R.drawable.tag_ten_2,
					R.drawable.tag_ten_3,
					R.drawable.tag_ten_4,
					R.drawable.tag_ten_5,
					R.drawable.tag_ten_6,
					R.drawable.tag_ten_7,
					R.drawable.tag_ten_8,
					R.drawable.tag_ten_9,
					R.drawable.tag_ten_10
					};
			
			int[] content_days = new int[] {
					0,
					content.update_day1,
					content.update_day2,
					content.update_day3,
					content.update_day4,
					content.update_day5,
					content.update_day6,
					content.update_day7
			};

			ImageView infoShare = (ImageView)findViewById(R.id.info_share2);
			infoShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareCustomDialog shareDialog = new ShareCustomDialog(context);
					shareDialog.show();
				}
			});

			LinearLayout day_container = (LinearLayout)findViewById(R.id.info_day_container);
			// This clears whatever the layout placed in the container, so only the tags built
			// below are shown.
			day_container.removeAllViews();

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int)D2Util.dipToPixels(context, 73),
					(int)D2Util.dipToPixels(context, 30));
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					(int)D2Util.dipToPixels(context, 27),
					(int)D2Util.dipToPixels(context, 26));
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
					(int)D2Util.dipToPixels(context, 187),
					(int)D2Util.dipToPixels(context, 26));

			// A day value of 99 means the content is updated every day; 1..7 are weekdays starting with Sunday
			int checkDateTemp = 0;
			ImageView objDayview = new ImageView(context);
			// Index 0 of content_days is a placeholder, so the loop starts at 1. A 99 adds only
			// the everyday tag and stops the scan. The values 1..7 index day_res2 directly, and
			// checkDateTemp keeps the last one added.
			for(int i=1; i<content_days.length; i++){
				if(content_days[i] == 99) {
					ImageView everydayView = new ImageView(context);
					everydayView.setImageResource(R.drawable.tagbg_everyday1);
					lp.setMargins(0,0,(int)D2Util.dipToPixels(context, 6),0);
					everydayView.setLayoutParams(lp);
					
					day_container.addView(everydayView);

					break;
				} else if(content_days[i] > 0 && content_days[i] < 8) {
					objDayview = new ImageView(context);
					objDayview.setImageResource(day_res2[content_days[i]]);
					lp2.setMargins(0,0, (int)D2Util.dipToPixels(context, 6), 0);
					objDayview.setLayoutParams(lp2);
					
					day_container.addView(objDayview);
					
					checkDateTemp = content_days[i];
				}
			}
			
			// objDayview is still the last weekday view added here. It is switched to the larger
			// day_res image and the 73x30 lp. For example, days {2, 4} show the icon for 2 and
			// then the larger tag for 4.
			if(checkDateTemp > 0 && checkDateTemp < 8){
				objDayview.setImageResource(day_res[checkDateTemp]);
				// lp is one shared LayoutParams object, so changing its margins also moves every
				// other view that was given lp, including an everyday tag.
				lp.setMargins(0,(int)D2Util.dipToPixels(context, -2),0,0);
				objDayview.setLayoutParams(lp);
			}
			
			// A first day value of 10..19 picks day_res3 at value minus 10, so 13 shows tag_ten_4.
			// Such values fall outside 1..7, so the loop added no weekday icon for them.
			if(content_days[1] < 20 && content_days[1] > 9) {
				ImageView objDayview2 = new ImageView(context);
				objDayview2.setImageResource(day_res3[(content_days[1]-10)]);
				lp.setMargins(0,0, (int)D2Util.dipToPixels(context, 6), 0);
				objDayview2.setLayoutParams(lp3);

				day_container.addView(objDayview2);
			}
			
			// A completed title drops every tag built above and shows only the complete tag.
			if(content.complete) {
				day_container.removeAllViews();
				ImageView tagComplete = new ImageView(context);
				tagComplete.setImageResource(R.drawable.tagbg_complete01);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						(int) D2Util.dipToPixels(context, 73),
						(int) D2Util.dipToPixels(context, 30));
				layoutparams.setMargins((int) D2Util.dipToPixels(context, 2), 0, 0, 0);
				tagComplete.setLayoutParams(layoutparams);

				day_container.addView(tagComplete);
			}
			
			TextView textView = (TextView)findViewById(R.id.info_content);
			String content2 = content.desc;
			textView.setText(content2);

			TextView textView4 = (TextView)findViewById(R.id.info_category);

			// content.category indexes this array directly, so only 0..16 are valid. Any other
			// value throws ArrayIndexOutOfBoundsException. Entries 10..16 repeat the first label.
			String[] category = new String[] {"액션" ,"판타지" ,"드라마" ,"학원물" ,"로맨스" ,"코믹" ,"히어로" ,"호러" ,"SF" ,"러브 코미디", "액션",
			"액션", "액션", "액션", "액션", "액션", "액션"};
			textView4.setText(category[content.category]);

			TextView textView2 = (TextView)findViewById(R.id.info_author);
			textView2.setText(content.writer+" / "+content.artist);

			TextView textView3 = (TextView)findViewById(R.id.info_title);
			textView3.setText(content.contentTitle+"");
		}

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
	}

}
