package com.d2.d2comicslite;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener {

	Context context;
	
	RelativeLayout main_container;

	String caller;

	ViewMode viewMode;
	
	ToonScrollView scrollView;
	
	RelativeLayout topBar;
	RelativeLayout bottomBar;
	
	RelativeLayout guideView;
	
	private ImageView _cover;
	
	View pagingGuide;
	
	boolean showBar;

	boolean show_guide;
	
	private boolean _loaded_data;

	private D2Thread apiThread;
	
	private Handler handler;
	List<ImageManager> imageManagers;

	int cur_episode_index;
	
	void guide() {
		SharedPreferences setting = getSharedPreferences("Guide", 0);
		boolean _guide = setting.getBoolean("detail_guide_toon_view", true);

		// the guide is currently always disabled
		_guide = false;
		if(_guide) {	
			// The checkbox starts checked, so closing without touching it stores false and the
			// guide is not shown again.
			next_invisible_checked = true;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			guideView = (RelativeLayout)inflater.inflate(R.layout.guide_view_webtoon, null, false);

			ImageView checkVisible = (ImageView) guideView.findViewById(R.id.checkVisible);
			checkVisible.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					next_invisible_checked = !next_invisible_checked;
					ImageView checkVisible = (ImageView) guideView.findViewById(R.id.checkVisible);
					if(next_invisible_checked){
						checkVisible.setImageResource(R.drawable.checkboxon);	
					}else{
						checkVisible.setImageResource(R.drawable.checkboxoff);
					}
				}
			});
			
			ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close_guide);
			btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
						
					Animation ani = new AlphaAnimation(1.0f, 0.0f);
					ani.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {	
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The preference is saved and the view removed only after the 500 ms
							// fade ends, so the guide stays on screen while it fades.
							handler.post(new Runnable(){
								public void run() {
									
									SharedPreferences setting = getSharedPreferences("Guide", 0);
									SharedPreferences.Editor editor = setting.edit();
									if(next_invisible_checked){
										editor.putBoolean("detail_guide_toon_view", false); 
									}else{
										editor.putBoolean("detail_guide_toon_view", true);
									}
									editor.commit();									
									
									main_container.removeView(guideView);
									guideView = null;
									System.gc();
									
								}
							});
						}
					});
					ani.setDuration(500);
					guideView.startAnimation(ani);
					
					hideBar();
				}
			});
			
			main_container = (RelativeLayout)findViewById(R.id.main);
			main_container.addView(guideView);
			
			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(500);
			guideView.startAnimation(ani);
			
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			showBar = true;
			
			Animation topAni = new AlphaAnimation(0, 1);
			Animation bottomAni = new AlphaAnimation(0, 1);
			topAni.setDuration(500);
			bottomAni.setDuration(500);
			
			topBar.startAnimation(topAni);
			bottomBar.startAnimation(bottomAni);			
		}	
	}
	
	/**
	 * Shows this guide once: the flag is cleared as soon as it is displayed, not when it is
	 * closed.
	 */
	void guide2() {
		SharedPreferences setting = getSharedPreferences("Guide", 0);
		boolean guide = setting.getBoolean("detail_guide_toon_view_press", true);
		if(guide){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			guideView = (RelativeLayout)inflater.inflate(R.layout.detail_guide, null, false);

			ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					main_container.removeView(guideView);
				}
			});
						
			ImageView imageView = (ImageView) guideView.findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.app_user_detailguide07);
						
			main_container = (RelativeLayout)findViewById(R.id.main);
			main_container.addView(guideView);
			
			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(500);
			guideView.startAnimation(ani);
			
			SharedPreferences.Editor editor = setting.edit();
			editor.putBoolean("detail_guide_toon_view_press", false); 	//디테일보기를 누를수 있는 안내페이지
			editor.commit();
		}
	}
	
	/**
	 * The paging hint stays for 1500 ms and then fades over 500 ms. It is set INVISIBLE at the end
	 * so it does not reappear when the animation finishes.
	 */
	void guide3() {
		
		show_guide = false;
		
		pagingGuide.setVisibility(View.VISIBLE);
		
		final Animation ani = new AlphaAnimation(1.0f, 0.0f);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {			
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable(){
					public void run() {
						pagingGuide.setVisibility(View.INVISIBLE);
					}});				
			}
		});
		ani.setDuration(500);


		// The fade is posted with a delay, so the hint is visible for the full 1500 ms first.
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				pagingGuide.startAnimation(ani);
			}}, 1500);
	}
	/**
	 * Loads the images around what is on screen and frees the rest, so only a small window of
	 * bitmaps is kept. Returns the highest visible index, or 0 when data is not loaded or the list
	 * is empty.
	 */
	int visibleCheck() {
		int visiblePosition = 0;
		if(_loaded_data){
			if(imageManagers.size() > 0){
				
				Rect rect = new Rect();
				scrollView.getHitRect(rect);
				rect.top += 50;
				rect.bottom -= 50;
				
				int minVisibleIdx = imageManagers.size();
				for(int i = 0;i < imageManagers.size();i++) {
					ImageManager m = imageManagers.get(i);
					if(m.imageView.getLocalVisibleRect(rect)) {
						if(minVisibleIdx > i) minVisibleIdx = i;
						if(visiblePosition < i) visiblePosition = i;
					}
				}
				
				// The visible range is widened by one image on each side and clamped to the list.
				// Example: 10 images with 3 to 5 visible loads 2 to 6 and cleans 0 to 1 and 7 to
				// 9.
				int min = minVisibleIdx - 1;
				if(min < 0) min = 0;
				
				int max = visiblePosition + 1;
				if(max > (imageManagers.size() - 1)) max = imageManagers.size() - 1;
				
				// The current episode comes from the image just below the last visible one, not
				// from the top of the screen.
				cur_episode_index = imageManagers.get(max).episode_index;

				// keep only the visible images and their neighbours loaded
				for(int i = 0;i < min;i++) {
					ImageManager m = imageManagers.get(i);
					m.clean();
				}
				for(int i = min;i <= max;i++) {
					ImageManager m = imageManagers.get(i);
					m.loadImage();
				}
				for(int i = max + 1;i < imageManagers.size();i++) {
					ImageManager m = imageManagers.get(i);
					m.clean();
				}
			}
		}
		return visiblePosition;
	}
	 
	void onPrev() {
		if(_loaded_data) {
			int index = ((D2App)context.getApplicationContext()).index;
			Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
			// A prev value of -1 marks the first episode.
			if(episode.prev != -1) {
				int contentId = ((D2App)context.getApplicationContext()).contentId;
				Episode episode2 = ((D2App)context.getApplicationContext()).episodes.get(episode.prev);
				// An episode must be bought first when it is not rented, not owned, has a coin
				// price, and has either no dday or a dday above 0. After that come the login check
				// and then the age check. Only when all of them pass does the viewer switch
				// episodes.
				if(!episode2.rent && !episode2.got && episode2.priceCoin != 0 && (!episode2.set_dday || episode2.dday > 0)) {
					check(contentId, episode.prev);
				} else if(episode2.needLogin && !((D2App)getApplicationContext()).isLogined()) _showLoginDialog(episode.prev);
				else if(episode2.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
					if(((D2App)getApplicationContext()).isLogined()) {
						doCertification(episode.prev);
					} else _showLoginDialog(episode.prev);
				}
				else {
					((D2App)context.getApplicationContext()).index = episode.prev;
					doEpisodeDobiraLock(contentId, episode2.no);
				}
			} else {
				showToast("첫 화 입니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70f));
			}
		}
	}

	void onHome() {
		finish();
		// With no caller, the detail screen for the current contentId is started in place of the
		// one being finished.
		if(caller == null) {
			Intent intent = new Intent(this, DetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("contentId", ((D2App)context.getApplicationContext()).contentId);
			intent.putExtras(b);
			startActivity(intent);
			overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}
	}

	void onNext() {
		if(_loaded_data) {
			int index = ((D2App)context.getApplicationContext()).index;
			Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
			int next = episode.next;
			D2Util.debug("===next:" + next);
			if(next != -1) {
				int contentId = ((D2App)context.getApplicationContext()).contentId;
				Episode episode2 = ((D2App)context.getApplicationContext()).episodes.get(next);
				
				if(!episode2.rent && !episode2.got && episode2.priceCoin != 0 && (!episode2.set_dday || episode2.dday > 0)) {
					check(contentId, next);
				} else if(episode2.needLogin && !((D2App)getApplicationContext()).isLogined()) _showLoginDialog(next);
				else if(episode2.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
					if(((D2App)getApplicationContext()).isLogined()) {
						doCertification(next);
					} else _showLoginDialog(next);
				}
				else {
					((D2App)context.getApplicationContext()).index = next;
					doEpisodeDobiraLock(contentId, episode2.no);
				}
			}
			else {
				if(((D2App)context.getApplicationContext()).content.complete)
					showToast("최종화입니다.", Gravity.BOTTOM, 0, (int)D2Util.dipToPixels(context, 100));
				else
					showToast("업데이트된 마지막 에피소드입니다.", Gravity.BOTTOM, 0,
							(int) D2Util.dipToPixels(context, 100));
			}
		}
	}
	
	boolean next_invisible_checked;

	/**
	 * Users who are not logged in always get the login dialog. The 15+ birthday check runs before
	 * the 19+ check, so certification comes before either notice. The 19+ notice is tested before
	 * the 15+ one, so adult content shows the stricter message.
	 */
	void check(final int contentId, final int index) {
		if(((D2App)getApplicationContext()).isLogined()) {
			final Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
			if(episode.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
				doCertification(index);
			} else if(episode.age >= 19 && !((D2App)getApplicationContext()).isAceess19()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			} else if(episode.age >= 15 && !((D2App)getApplicationContext()).isAceess15()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			} else {
				
				// Coupons are looked up by the string form of coupon_id. Without a match the buy
				// dialog opens directly.
				Coupon coupon = ((D2App)getApplicationContext()).couponIdMap.get("" + episode.coupon_id);
				if(coupon != null) {
					boolean bannerShow = false;
					// The coupon banner is shown only in Horizontal mode.
					if(viewMode == WebToonViewActivity.ViewMode.Horizontal) {
						bannerShow = true;
					} else {
						bannerShow = false;
					}
					D2Util.showCouponUseBannerAlert(context, handler, coupon, episode.coupon_type, new Runnable() {
						public void run() {
							doUseCoupon(contentId, episode, index);
						}}, new Runnable() {
						public void run() {
							// Declining the coupon opens the buy dialog only for coupon_type 1.
							// Other types just close.
							if(episode.coupon_type == 1) {
								_showBuyDialog(contentId, index);
							}
						}}, bannerShow, this);
				} else _showBuyDialog(contentId, index);
			}
		}
		else _showLoginDialog(index);
	} 
	
	/**
	 * Rents the episode with a coupon. The cover blocks input from the start of the request until
	 * onComplete hides it.
	 */
	void doUseCoupon(final int contentId, final Episode episode, final int index) {
		apiThread = new  D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("Episode", Integer.toString(episode.no));
		apiThread.addParameter("isRent", "true");
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming the network alert sends the same request again with the same
						// arguments.
						doUseCoupon(contentId, episode, index);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				_cover.setVisibility(View.INVISIBLE);
				// Reloads only when episode.rent is set, which onSuccess does after parsing the
				// body.
				if(episode.rent) {
					((D2App)context.getApplicationContext()).reload_episode = true;

					_doLoadContent(contentId, index);
				}

				if(exception) {
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				if(body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
						// Each balance is updated only when its key is present and not null.
						// Missing keys leave the stored value unchanged.
						if(!jsonObject.isNull("Coin")) {
							int coin = jsonObject.optInt("Coin", 0);
							((D2App)getApplicationContext()).setCoin(coin);
						}
						if(!jsonObject.isNull("eventCoin")) {
							int event_coin = jsonObject.optInt("eventCoin", 0);
							((D2App)getApplicationContext()).setEventCoin(event_coin);
						}
						if(!jsonObject.isNull("Point")) {
							int point = jsonObject.optInt("Point", 0);
							((D2App)getApplicationContext()).setPoint(point);
						}

						if(!jsonObject.isNull("ucIdx")) {
							int coupon_index = jsonObject.optInt("ucIdx");
							D2Util.debug("=======ucIdx=======:" + coupon_index);

							//기존 쿠폰과 다를경우 update
							if(episode.coupon_id != coupon_index) {
								D2Util.debug("=======episode.coupon_id=======:" + episode.coupon_id);
								D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
								episode.coupon_id = coupon_index;
							}

							Coupon coupon = ((D2App)getApplicationContext()).couponIdMap.get("" + coupon_index);
							if(coupon != null) coupon.used = true;
						}

						((D2App)getApplicationContext()).didChangedCoupon();

						// These flags are set only when the body is present and parses. A null
						// body or a JSONException leaves the episode unrented.
						episode.rent = true;
						episode.got = true;
					} catch (JSONException e) {
						((D2App)getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}

			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				// Codes 93 and 94 each get a fixed alert. Any other code shows the server message
				// with the body appended.
				switch(returnCode) {
					case 93: {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle("안내");
						alert.setMessage("이미 사용한 쿠폰입니다.");
						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
					break;

					case 94: {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle("안내");
						alert.setMessage("유효기간이 지난 쿠폰입니다.");
						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
					break;

					default: {
						if(body != null)
							message += "\n" + body;

						((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
					}
					break;
				}
			}
		});

		_cover.setVisibility(View.VISIBLE);

		apiThread.start();
	}

	/**
	 * Horizontal is the only mode that changes behaviour here, by enabling the coupon banner.
	 */
	enum ViewMode {Normal, Horizontal}
}
