/*
 * Builds the last page of the viewer. After inflation it wires the share, like, social and next
 * buttons to a TailListener, sizes banners from the screen width, and attaches a horizontal
 * recommendation list. Two D2Thread requests load data: doLoadRecommedContents fills the list
 * shared with ViewTailAdapter, and doLoadBanner parses banner entries in onSuccess, then turns
 * them into image views inside banner_container in onComplete. Each load stops the previous
 * request of its kind first, and doClear stops both and empties the banners. init must have run,
 * through onFinishInflate, before any other method, because they use the views and lists it sets
 * up.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 뷰어의 최종 페이지 표시를 담당하는 뷰
 */
public class ViewTail extends RelativeLayout {

	/**
	 * Recommendation request; on each doLoadRecommedContents call the old one is stopped and a new
	 * one takes its place.
	 */
	D2Thread apiThread = null;
	/**
	 * Banner request, stopped and replaced the same way by doLoadBanner.
	 */
	D2Thread apiThread2 = null;

	int content_type = 1;

	/**
	 * Whether the social share panel is shown; each tap on the share icon flips it.
	 */
	boolean show_sns = false;
	RelativeLayout sns_container;

	LinearLayout banner_container = null;

	TextView recommendTitle;
	RecyclerView recyclerView;
	ViewTailAdapter recommendAdapter;

	/**
	 * Filled by the banner request's onSuccess and read back in its onComplete to build views.
	 */
	List<BannerItem> bannerItems;
	/**
	 * The same list object is handed to ViewTailAdapter, so edits here reach the screen once
	 * notifyDataSetChanged is called.
	 */
	private List<Comic> recommendList;

	/**
	 * Pixel heights for type A and type B banners, plus the width they share; all three stay 0
	 * when init runs in the layout editor.
	 */
	int banner_height;
	int banner_height2;
	int banner_width;

	public ViewTail(Context context) {
		super(context);
	}

	public ViewTail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewTail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stops both requests so no late callback fills this view, and drops the banner views; the
	 * recommendation list is left as it is.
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
	 * Receives button and banner taps; every tap checks for null, so with no listener set only the
	 * share panel toggle still does anything.
	 */
	TailListener listener = null;
	public void setListener(TailListener listener) {
		this.listener = listener;
	}

	//--------------------------------------------------------
	// 좋아요 카운트 숫자 설정
	//--------------------------------------------------------
	public void setLike(int num) {
		// The view is looked up on each call rather than cached, so this works only after
		// inflation.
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
		// Returning false leaves the touch unconsumed, so the click listeners set below still
		// fire.
		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		};

		show_sns = false;
		sns_container = (RelativeLayout) findViewById(R.id.sns_container);
		// The panel starts hidden at runtime, while the editor preview shows it.
		if(!isInEditMode()) sns_container.setVisibility(View.INVISIBLE);

		recommendTitle = (TextView) findViewById(R.id.recommend_title);

		ImageView share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle happens entirely here and is not reported to the listener.
				show_sns = !show_sns;
				if(show_sns)
					sns_container.setVisibility(View.VISIBLE);
				else
					sns_container.setVisibility(View.INVISIBLE);
			}
		});
		share.setOnTouchListener(touchListener);

		ImageView like = (ImageView) findViewById(R.id.like);
		like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onLike();
			}
		});
		like.setOnTouchListener(touchListener);

		ImageView facebook = (ImageView) findViewById(R.id.facebook);
		facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onFacebook();
			}
		});
		facebook.setOnTouchListener(touchListener);

		ImageView twitter = (ImageView) findViewById(R.id.twitter);
		twitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onTwitter();
			}
		});
		twitter.setOnTouchListener(touchListener);

		ImageView kakaotalk = (ImageView) findViewById(R.id.kakaotalk);
		kakaotalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onKakao();
			}
		});
		kakaotalk.setOnTouchListener(touchListener);

		ImageView kakaostory = (ImageView) findViewById(R.id.kakaostory);
		kakaostory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onKakaoStory();
			}
		});
		kakaostory.setOnTouchListener(touchListener);

		ImageView btnNext = (ImageView) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onNextView();
			}
		});
		btnNext.setOnTouchListener(touchListener);

		banner_container = (LinearLayout) findViewById(R.id.banner_container);

		// Worked example: a 1080 px screen, with 20 dp giving 60 px, yields banner_width 1020,
		// banner_height (int)(1020 × 0.39722222) = 405 and banner_height2 (int)(1020 × 0.17777778)
		// = 181; the int cast drops the fraction.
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

		// Both lists are created here, so the load methods need init to have run first.
		bannerItems = new ArrayList<BannerItem>();
		recommendList = new ArrayList<Comic>();

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// A horizontal, non-reversed layout makes the recommendations scroll sideways.
		LinearLayoutManager recLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(recLayout);
		recommendAdapter = new ViewTailAdapter(recommendList);
		recyclerView.setAdapter(recommendAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	public void showNextViewButton(boolean value) {
		ImageView btnNext = (ImageView) findViewById(R.id.btn_next);
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		if(value)
			btnNext.setVisibility(View.VISIBLE);
		else
			btnNext.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// init runs only here, so a ViewTail built in code instead of inflated from XML never gets
		// its fields set.
		init();
	}

	//--------------------------------------------------------
	// 추천작 API 연동
	//--------------------------------------------------------
	public void doLoadRecommedContents(final int contentId, String contentType) {
		// The running request is stopped before clearing, so an old response cannot add to the new
		// list.
		if(apiThread != null) apiThread.doStop();
		recommendList.clear();
		recommendTitle.setText("추천작");

		// new Handler() binds to the calling thread's Looper, so this method has to be called from
		// a thread that has one, such as the main thread.
		apiThread = new D2Thread(getContext(), new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/RandComics", true);
		apiThread.addParameter("requestType", contentType);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String msg) { }
			@Override
			public void onComplete(boolean exception, String msg) {
				if (exception) {
					((D2App)getContext().getApplicationContext()).showAlert(getContext(), "Exception", msg);
				}
			}
			@Override
			public void onSuccess(int conID, String message, String jstr, HttpResponse res) {
				try {
					if(jstr != null) {
						// Any parse error, including a missing Contents array, goes to the catch
						// and shows an alert; comics parsed before the error stay in the list.
						JSONObject json = new JSONObject(jstr);
						JSONArray array = json.getJSONArray("Contents");
						if(array != null && !json.isNull("Contents")) {
							for(int i=0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								Comic comic = D2Util.comicParse(object);
								recommendList.add(comic);
							}
						}

						// Example: three parsed comics set the title to 추천작(3), while zero comics
						// leave the title empty.
						if(recommendList.size() > 0) {
							recommendTitle.setText("추천작("+recommendList.size()+")");
						}
						else {
							recommendTitle.setText("");
						}

						recommendAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					((D2App)getContext().getApplicationContext()).showAlert(getContext(), "json Exception", e.toString());
				}
			}
			@Override
			public void onFail(int conID, String message, String jstr) {
				// Failures with connection id 37 end here without an alert; any other id shows the
				// message, plus the response body when there is one.
				if(conID == 37) return;
				String showMsg = message;
				if(jstr != null) showMsg += "\n" + jstr;
				((D2App)getContext().getApplicationContext()).showAlert(getContext(), "Exception", showMsg);
			}
		});
		apiThread.start();
	}

	//--------------------------------------------------------
	// 뷰어 배너 로딩
	//--------------------------------------------------------
	public void doLoadBanner(String type, int comicsIdx, int episodeIdx) {
		// Stops the previous banner request and clears both the parsed items and their views
		// before asking again.
		if(apiThread2 != null) apiThread2.doStop();
		bannerItems.clear();
		banner_container.removeAllViews();

		apiThread2 = new D2Thread(getContext(), new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/ViewerBanner", true);
		apiThread2.addParameter("requestType", type);
		apiThread2.addParameter("comicsIdx", ""+comicsIdx);
		apiThread2.addParameter("episodeIdx", ""+episodeIdx);
		// isAdult is always sent as true here.
		apiThread2.addParameter("isAdult", "true");
		apiThread2.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String msg) { }
			@Override
			public void onComplete(boolean exception, String msg) {
				if (exception) {
					((D2App)getContext().getApplicationContext()).showAlert(getContext(), "Exception", msg);
				}
				else {
					// One layout params object is shared by every banner wrapper: wrap content, a
					// 10 dp top gap, centred horizontally.
					LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					plp.setMargins(0, (int) D2Util.dipToPixels(getContext(), 10), 0, 0);
					plp.gravity = Gravity.CENTER_HORIZONTAL;
					// Views are built from whatever bannerItems holds when onComplete runs, so
					// this relies on onSuccess having filled the list already; entries without
					// imagePath get no view.
					for (int i = 0; i < bannerItems.size(); i++) {
						BannerItem banner = bannerItems.get(i);
						if (banner.imageUrl != null) {
							final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View v = inflater.inflate(R.layout.view_banner_item, null);
							v.setLayoutParams(plp);
							ImageView iv = (ImageView) v.findViewById(R.id.tail_banner);
							// The image size comes from the item's computed width and height, not
							// from the downloaded picture.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(banner.width, banner.height);
							iv.setLayoutParams(lp);
							// The item rides on the view tag so the shared click code can hand it
							// to onBanner.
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
				if(jstr == null) return;
				try {
					// The body is a bare JSON array, whereas the recommendation response wraps its
					// list in an object.
					JSONArray array = new JSONArray(jstr);
					for(int i=0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						BannerItem item = new BannerItem();
						// Each optional field is copied only when present and not null; a linkIdx1
						// or linkIdx2 that fails to parse leaves the item's default value.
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
						// A missing bannerType counts as A.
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
							float image_width = Float.parseFloat(json.optString("ImageSizeWidth", "1"));
							float image_height = Float.parseFloat(json.optString("ImageSizeHeight", "1"));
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
				// Every failure raises an alert here, with the connection id in parentheses before
				// the message.
				String showMsg = message;
				if(jstr != null) showMsg += "\n" + jstr;
				((D2App)getContext().getApplicationContext()).showAlert(getContext(), "에러", "("+conID+")" +showMsg);
			}
		});
		apiThread2.start();
	}
}
