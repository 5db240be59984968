/*
 * Shows a slimmer last page for the viewer: after inflation it wires only the next button to a
 * TailListener and sizes banners from the screen width. doLoadBanner then requests banner entries,
 * and onSuccess parses them into bannerItems. onComplete turns the entries that have an image path
 * into tagged image views, and a tap on one of them goes to onBanner. A new load stops the
 * previous request, and doClear stops it and empties the container.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like ViewTail, this view needs onFinishInflate to run init before any load or setter is used.
 */
public class ViewTail2 extends RelativeLayout {

	D2Thread apiThread = null;
	D2Thread apiThread2 = null;

	int content_type = 1;

	LinearLayout banner_container = null;

	List<BannerItem> bannerItems;

	/**
	 * Banner sizes in pixels; they stay 0 in the layout editor, where init skips the computation.
	 */
	int banner_height;
	int banner_height2;
	int banner_width;

	public ViewTail2(Context context) {
		super(context);
	}

	public ViewTail2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewTail2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stops the requests and drops the banner views so a late response cannot refill the
	 * container.
	 */
	public void doClear() {
		if(apiThread != null) apiThread.doStop();
		if(apiThread2 != null) apiThread2.doStop();
		if(banner_container != null) banner_container.removeAllViews();
	}

	//-------------------------------------------------------
	// 각종 클릭 이벤트를 전달하기 위한 Listener 객체 처리
	//-------------------------------------------------------
	public interface TailListener {
		public void onBanner(BannerItem banner);
		public void onNextView();
		public void onLike();
		public void onFacebook();
		public void onTwitter();
		public void onKakao();
		public void onKakaoStory();
	}
	/**
	 * This class raises only onNextView and onBanner; with a null listener those taps do nothing.
	 */
	TailListener listener = null;
	public void setListener(TailListener listener) {
		this.listener = listener;
	}

	//--------------------------------------------------------
	// 좋아요 카운트 숫자 설정
	//--------------------------------------------------------
	public void setLike(int num) {
		// Found by id on each call; the layout must hold a NanumBarunGothicBoldTextView with this
		// id, or the cast fails.
		NanumBarunGothicBoldTextView count = (NanumBarunGothicBoldTextView) findViewById(R.id.count);
		count.setText(Integer.toString(num));
	}

	//--------------------------------------------------------
	// 좋아요가 되었는지 아닌지에 따라 아이콘 변경
	//--------------------------------------------------------
	public void setLikeType(boolean on) {
		ImageView like = (ImageView) findViewById(R.id.like);
		if(on)
			like.setImageResource(R.drawable.icon_recomm_on);
		else
			like.setImageResource(R.drawable.icon_recomm);
	}

	public void setContentType(int _type) {
		content_type = _type;
	}

	//--------------------------------------------------------
	// CHILD 컨트롤 요소 초기화
	//--------------------------------------------------------
	void init() {
		// Returning false leaves the event unconsumed, so the click listener still fires.
		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		};

		ImageView btnNext = (ImageView) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onNextView();
			}
		});
		btnNext.setOnTouchListener(touchListener);

		banner_container = (LinearLayout) findViewById(R.id.banner_container);

		// Same sizing as ViewTail: with banner_width 1020, type A is 405 px tall and type B is 181
		// px.
		if(!isInEditMode()) {
			// A,B 배너 높이는 배너 폭에 대한 고정 비율
			banner_container.removeAllViews();

			int screenWidth = ((D2App)getContext().getApplicationContext()).screenWidth;
			banner_width = screenWidth - (int) D2Util.dipToPixels(getContext(), 20);
			float ratio = 0.39722222F;
			banner_height = (int)(banner_width * ratio);
			ratio = 0.17777778F;
			banner_height2 = (int)(banner_width * ratio);
		}

		// Created here, so doLoadBanner relies on init having run through onFinishInflate.
		bannerItems = new ArrayList<BannerItem>();
	}

	public void showNextViewButton(boolean value) {
		ImageView btnNext = (ImageView) findViewById(R.id.btn_next);
		if(value)
			btnNext.setVisibility(GONE);
		else
			btnNext.setVisibility(GONE);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Only the inflation path runs init.
		init();
	}

	//--------------------------------------------------------
	// 뷰어 배너 로딩
	//--------------------------------------------------------
	public void doLoadBanner(String type, int comicsIdx, int episodeIdx) {
		// The previous request is stopped before clearing, so an old response cannot add items to
		// the new list.
		if(apiThread2 != null) apiThread2.doStop();
		bannerItems.clear();
		banner_container.removeAllViews();

		// This class always sends isAdult=false.
		String isAdult = "false";

		// new Handler() binds to the calling thread's Looper, so this has to be called from a
		// thread that has one.
		apiThread2 = new D2Thread(getContext(), new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/ViewerBanner", true);
		apiThread2.addParameter("requestType", type);
		apiThread2.addParameter("comicsIdx", ""+comicsIdx);
		apiThread2.addParameter("episodeIdx", ""+episodeIdx);
		apiThread2.addParameter("isAdult", isAdult);
		apiThread2.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String msg) { }
			@Override
			public void onComplete(boolean exception, String msg) {
				if (exception) {
					((D2App)getContext().getApplicationContext()).showAlert(getContext(), "Exception", msg);
				}
				else {
					LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					plp.setMargins(0, (int) D2Util.dipToPixels(getContext(), 10), 0, 0);
					plp.gravity = Gravity.CENTER_HORIZONTAL;
					// Views are built from what onSuccess left in bannerItems; entries with no
					// image path are skipped.
					for (int i = 0; i < bannerItems.size(); i++) {
						BannerItem banner = bannerItems.get(i);
						if (banner.imageUrl != null) {
							final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View v = inflater.inflate(R.layout.view_banner_item, null);
							v.setLayoutParams(plp);
							ImageView iv = (ImageView) v.findViewById(R.id.tail_banner);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(banner.width, banner.height);
							iv.setLayoutParams(lp);
							iv.setTag(banner);
							iv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									BannerItem item = (BannerItem) v.getTag();
									if(listener != null && item != null) {
										listener.onBanner(item);
									}
								}
							});
							banner_container.addView(v);
							DownloadManager.doDownload2(new Handler(), banner.imageUrl, iv, iv.getWidth(), iv.getHeight(), false);
						}
					}
				}
			}
			@Override
			public void onSuccess(int conID, String message, String jstr, HttpResponse res) {
				// A null body leaves the list empty, so onComplete adds no banners.
				if(jstr == null) return;
				try {
					JSONArray array = new JSONArray(jstr);
					for(int i=0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						BannerItem item = new BannerItem();
						if(!json.isNull("linkUrl"))
							item.url = json.optString("linkUrl");
						if(!json.isNull("linkIdx1")) {
							try { item.index = Integer.parseInt(json.optString("linkIdx1")); } catch (NumberFormatException e) {}
						}
						if(!json.isNull("linkIdx2")) {
							try { item.episodeId = Integer.parseInt(json.optString("linkIdx2")); } catch (NumberFormatException e) {}
						}
						if(!json.isNull("imagePath"))
							item.imageUrl = json.optString("imagePath");
						// A missing bannerType counts as A and is sized from banner_height.
						item.bannerType = json.optString("bannerType", "A");
						if(item.bannerType.equals("A")) {
							item.width = banner_width;
							item.height = banner_height;
						}
						else if(item.bannerType.equals("B")) {
							item.width = banner_width;
							item.height = banner_height2;
						}
						else {
							// 배너타입이 A,B가 아닌 경우 이미지 크기에 따라 자동으로
							float image_width = 1;
							float image_height = 1;
							try {
								image_width = Float.parseFloat(json.optString("ImageSizeWidth", "1"));
								image_height = Float.parseFloat(json.optString("ImageSizeHeight", "1"));
							} catch (NumberFormatException e) {}
							float ratio = image_height / image_width;
							item.width = banner_width;
							item.height = (int)(banner_width * ratio);
						}
						bannerItems.add(item);
					}
				} catch (JSONException e) {
					((D2App)getContext().getApplicationContext()).showAlert(getContext(), "json Exception", e.toString());
				}
			}
			@Override
			public void onFail(int conID, String message, String jstr) {
				// Every failure, whatever its connection id, shows an alert with the id in
				// parentheses.
				String showMsg = message;
				if(jstr != null) showMsg += "\n" + jstr;
				((D2App)getContext().getApplicationContext()).showAlert(getContext(), "에러", "("+conID+")" +showMsg);
			}
		});
		apiThread2.start();
	}
}
