package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovelViewActivity extends AppCompatActivity
		implements ViewTail2.TailListener, ViewerWebViewListener ,ScreenTapListener
{
	private Handler handler;

	ToonScrollView	scrollView;
	View	topBar;
	RelativeLayout		bottomBar;
	RelativeLayout		moreBar;
	ViewMode		viewMode;
	private ImageView	_cover,_cover2;
	ViewerWebView	pageWebView;
	RelativeLayout	seek_ui;
	SeekBar		seekBar;
	VerticalSeekBar vSeekBar;
	NanumBarunGothicTextView	seekText;
	ProgressBar	progressBar,progressBar2;
	int deviceWidth;
	boolean		auto_scroll;
	Timer timer;
	private TimerTask second;
	boolean 	show_page_guide_next;
	boolean 	show_page_guide_prev;
	ObjectAnimator	objectAnimator;
	boolean		showBar;

	private boolean _loaded_data;

	boolean changeTextSizeCheck;

	boolean		_job_success;
	private D2Thread apiThread;
	Context	context;

	boolean seeked;
	boolean favo_check;

	enum ViewMode {
		Normal,
		Horizontal
	}

	// 서버에서 에피소드 데이터를 다시 받아 상단, 하단바를 갱신
	void doLoadContent3(final int contentId, final int next_index)
	{
		// The package flag sent is "1" when the currently open episode is a package, otherwise
		// "0".
		int _index = ((D2App)context.getApplicationContext()).index;
		Episode _episode = ((D2App)context.getApplicationContext()).episodes.get(_index);
		String p = "0"; if(_episode.isPackage) p = "1";

		// Reset on every call so onComplete acts only on a merge done by this request.
		_job_success = false;

		boolean use_cipher = true;
		apiThread = new D2Thread(NovelViewActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", p);
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener()
		{
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelViewActivity.this.context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry reissues the same request with the same arguments. Each retry
						// creates a new D2Thread and replaces apiThread.
						doLoadContent3(contentId, next_index);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean error, String msg)
			{
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if(error == true)
					((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);

				// This is true only when onSuccess reached and merged schema_Episode. A missing
				// body or key, or a JSON error, leaves the bars unchanged.
				if(_job_success == true)
				{
					int cur_index = ((D2App)context.getApplicationContext()).index;
					Episode cur_episode = ((D2App)context.getApplicationContext()).episodes.get(cur_index);
					setupBar(cur_episode);
				}
			}

			@Override
			public void onSuccess(int status_code, String status_msg, String body, HttpResponse res)
			{
				if(body != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(body);
						if(jsonObject.isNull("Contents") == false)
						{
							JSONArray array = jsonObject.getJSONArray("Contents");
							if(array != null)
							{
								// Only the first Contents element is read. An empty array makes
								// getJSONObject(0) throw JSONException, which ends up in the alert
								// below.
								JSONObject contentsObj = array.getJSONObject(0);
								if(contentsObj.isNull("schema_Episode") == false)
								{
									List<Episode> list = ((D2App)context.getApplicationContext()).episodes;
									// Local episodes are indexed by no. If two share a number, the
									// later one wins, and only that one is updated. Server entries
									// whose no is not in the local list are ignored.
									HashMap<Integer, Episode> map = new HashMap<>();
									for(int j = 0; j < list.size(); j++)
									{
										Episode episode = list.get(j);
										map.put(episode.no, episode);
									}

									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									for(int i = 0; i < _array.length(); i++)
									{
										JSONObject obj = _array.getJSONObject(i);
										Episode new_episode = D2Util.episodeParse(obj, contentId);
										if(map.containsKey(new_episode.no) == true)
										{
											Episode episode = map.get(new_episode.no);
											// Only ownership, bookmark, rental and coupon fields
											// are copied. All other fields of the local episode
											// keep their values.
											episode.got = new_episode.got;
											episode.bookmark = new_episode.bookmark;
											episode.rent = new_episode.rent;
											episode.rent_expired_date = new_episode.rent_expired_date;
											episode.coupon_expired_date = new_episode.coupon_expired_date;
											episode.coupon_id = new_episode.coupon_id;
											episode.coupon_type = new_episode.coupon_type;
										}
									}
									map.clear();

									_job_success = true;
								}
							}
						}
					}
					catch(JSONException e)
					{
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int status_code, String status_msg, String body) {
				String errorMessage = status_msg;
				if(body != null)
					errorMessage += "\n" + body;

				((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
			}
		});
		apiThread.start();

		// The spinner and cover stay visible until onComplete hides them.
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 서버에서 에피소드 데이터를 다시 받은 뒤 다음 에피소드로 이동
	void _doLoadContent(final int contentId, final int next_index)
	{
		int _index = ((D2App)context.getApplicationContext()).index;
		Episode _episode = ((D2App)context.getApplicationContext()).episodes.get(_index);
		String p = "0"; if(_episode.isPackage) p = "1";

		_job_success = false;

		boolean use_cipher = true;
		apiThread = new D2Thread(NovelViewActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", p);
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener()
		{
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelViewActivity.this.context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_doLoadContent(contentId, next_index);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean error, String msg)
			{
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if(error == true)
					((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);

				if(_job_success == true)
				{
					int cur_index = ((D2App)context.getApplicationContext()).index;
					Episode cur_episode = ((D2App)context.getApplicationContext()).episodes.get(cur_index);
					setupBar(cur_episode);
					Episode episode = ((D2App)context.getApplicationContext()).episodes.get(next_index);
					// The checks run in order: age check first, then the purchase dialog, then a
					// direct load. The current index moves to next_index only on the direct-load
					// path. next_index must be a valid position in episodes.
					if(episode.age>=15 && ((D2App)getApplicationContext()).getBirthday()==null){
						doCertification(next_index);
					}else if(episode.rent == false && episode.got == false && episode.priceCoin != 0 &&
							(episode.set_dday == false || (episode.set_dday == true && episode.dday > 0))){
						_showBuyDialog(contentId, next_index);
					}else {
						((D2App) context.getApplicationContext()).index = next_index;
						doLoadContent(contentId, episode.no);
					}
				}
				else {
					// If the refresh did not merge any episode data, the viewer closes instead of
					// moving on.
					finish();
				}
			}

			@Override
			public void onSuccess(int status_code, String status_msg, String body, HttpResponse res)
			{
				if(body != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(body);
						if(jsonObject.isNull("Contents") == false)
						{
							JSONArray array = jsonObject.getJSONArray("Contents");
							if(array != null)
							{
								JSONObject contentsObj = array.getJSONObject(0);
								if(contentsObj.isNull("schema_Episode") == false)
								{
									List<Episode> list = ((D2App)context.getApplicationContext()).episodes;
									HashMap<Integer, Episode> map = new HashMap<>();
									for(int j = 0; j < list.size(); j++)
									{
										Episode episode = list.get(j);
										map.put(episode.no, episode);
									}

									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									for(int i = 0; i < _array.length(); i++)
									{
										JSONObject obj = _array.getJSONObject(i);
										Episode new_episode = D2Util.episodeParse(obj, contentId);
										if(map.containsKey(new_episode.no) == true)
										{
											Episode episode = map.get(new_episode.no);
											episode.got = new_episode.got;
											episode.bookmark = new_episode.bookmark;
											episode.rent = new_episode.rent;
											episode.rent_expired_date = new_episode.rent_expired_date;
											episode.coupon_expired_date = new_episode.coupon_expired_date;
											episode.coupon_id = new_episode.coupon_id;
											episode.coupon_type = new_episode.coupon_type;
										}
									}
									map.clear();

									_job_success = true;
								}
							}
						}
					}
					catch(JSONException e)
					{
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int status_code, String status_msg, String body) {
				String errorMessage = status_msg;
				if(body != null)
					errorMessage += "\n" + body;

				((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
			}
		});
		apiThread.start();

		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 현재 보기 모드(가로/세로)에 맞게 화면 구성 전환
	void toggleViewMode(boolean toInit)
	{
		if(auto_scroll){
			auto_scroll = false;
			if (objectAnimator != null) {
				objectAnimator.cancel();
			}
			// Leaving auto-scroll stops the animation and the timer. A cancelled Timer cannot
			// schedule again, and the screen is allowed to turn off.
			timer.cancel();
			timer.purge();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Before content has loaded, switching modes only stops auto-scroll. No views are swapped.
		if(_loaded_data){
			ImageView imageView = (ImageView) findViewById(R.id.read_horizon);
			if (viewMode == ViewMode.Horizontal) {
				pageWebView.setVisibility(View.VISIBLE);
				seek_ui.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.INVISIBLE);
				vSeekBar.setVisibility(View.INVISIBLE);
				imageView.setImageResource(R.drawable.view_ico_one);

				// On an initial switch the page seek bar stays visible. Otherwise every bar is
				// hidden and showBar is cleared.
				if(toInit){
					seek_ui.setVisibility(View.VISIBLE);
				}else{
					seek_ui.setVisibility(View.INVISIBLE);
					moreBar.setVisibility(View.INVISIBLE);
					topBar.setVisibility(View.INVISIBLE);
					bottomBar.setVisibility(View.INVISIBLE);
					showBar = false;
				}
			}else{
				pageWebView.setVisibility(View.INVISIBLE);
				seek_ui.setVisibility(View.INVISIBLE);
				scrollView.setVisibility(View.VISIBLE);
				vSeekBar.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.view_ico_press);
			}
		}
	}

	// 화면 터치 시 처리
	@Override
	public void onTapScreeen(int x, int y)
	{
		onlyPagingTabScreen(pageWebView, x, y);
	}

	// 화면을 스와이핑시켰을 경우
	@Override
	public void onSwipeScreen(boolean isLeft, int x, int duration_time)
	{
		pageWebView.pageSwipeScroll(x, duration_time, isLeft);
	}

	// 메뉴 완전히 감추기(바로)
	@Override
	public void onHideMenu()
	{
		// showBar is cleared only when the top bar was actually showing. Hiding already-hidden
		// bars leaves it unchanged.
		if(topBar.getVisibility()==View.VISIBLE) showBar=false;
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		moreBar.setVisibility(View.INVISIBLE);
		vSeekBar.setVisibility(View.INVISIBLE);
		seek_ui.setVisibility(View.INVISIBLE);
	}

	// 마지막 페이지: 처음엔 안내만 하고, 한 번 더 넘기면 다음 작품으로 이동
	@Override
	public boolean isEndPage()
	{
		// The first edge hit only shows the guide and disables it. testStart turns it back on
		// after 3 seconds, so a second hit within that window moves to the next work.
		if(show_page_guide_next==true){
			Toast toast = Toast.makeText(getApplicationContext(), "한 번 더 탭 혹은 스크롤 시 다음 작품으로 이동합니다.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context, 70));
			toast.show();
			show_page_guide_next=false;
			testStart();
		}else{
			onNext();
		}
		// This always returns false. Moving on is done through onNext rather than through the
		// return value.
		return false;
	}

	// 첫 페이지: 처음엔 안내만 하고, 한 번 더 넘기면 이전 작품으로 이동
	@Override
	public boolean isFirstPage()
	{
		if(show_page_guide_prev==true){
			Toast toast = Toast.makeText(getApplicationContext(), "한 번 더 탭 혹은 스크롤 시 이전 작품으로 이동합니다.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context, 70));
			toast.show();
			show_page_guide_prev=false;
			testStart();
		}else{
			onPrev();
		}
		return false;
	}

	@Override
	public boolean isSideOffset(ViewerWebView view)
	{
		D2Util.debug("isSideOffset");
		return false;
	}

	@Override
	public void onViewerTapScreen(ViewerWebView view, int index, int total)
	{
		// The index is zero-based, so index 9 of 40 gives 10/40 = 0.25, and the bar is set to 25.
		float percent = (float)(index+1)/total;
		seekBar.setProgress((int)(percent*100));
		seekText.setText((index+1)+"/"+total);
		D2Util.debug("onViewerTapScreen");
	}

	@Override
	public void onViewerSwipeScreen(ViewerWebView view, boolean isLeft)
	{
		D2Util.debug("onViewerSwipeScreen");
	}

	// 화면을 세 구역으로 나눠 왼쪽은 이전 페이지, 가운데는 메뉴, 오른쪽은 다음 페이지
	@Override
	public void onlyPagingTabScreen(ViewerWebView view, int x, int y)
	{
		D2Util.debug("onlyPagingTabScreen");
		// The width is split into thirds. With deviceWidth 1080, x 0..360 turns back, 361..720
		// toggles the menu, and anything above 720 turns forward. A negative x matches no branch
		// and does nothing.
		if(x >= 0 && deviceWidth/3 >= x){
			Log.e("superdroid", "0~360");
			onHideMenu();
			view.pageScroll(x, 0, false);
		}else if(deviceWidth/3 < x && deviceWidth/1.5 >= x){
			Log.e("superdroid", "361~720");
			Log.e("superdroid", "메뉴 부르기");
			procBar();
		}else if(deviceWidth/1.5 < x){
			Log.e("superdroid", "721~1080");
			onHideMenu();
			view.pageScroll(x, 0, true);
		}
	}

	@Override
	public void showImagePopup(ViewerWebView view, String url)
	{
		D2Util.debug("showImagePopup");
	}

	@Override
	public void onViewerPageLoadComplete(final ViewerWebView viewerwebview, final int total, final int index)
	{
		// The bar starts on page 1. With total 40 this is 1/40 = 0.025, which truncates to 2.
		final float progress = (float)1/total;
		seekBar.setProgress((int)(progress*100));
		seekText.setText("1/"+total);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int _progress;
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				seeked = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				_progress = progress;
				// The label is one-based. Multiplying before dividing keeps integer precision:
				// total 40 at 50 shows 20, and progress 0 gives 0, which is shown as 1.
				int current_page = total*progress/100;
				if(current_page<1)	current_page = 1;
				seekText.setText(current_page +"/"+total);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Content content = ((D2App)context.getApplicationContext()).content;

				// Converts the 0–100 bar position to a zero-based page, clamped to 0..total-1. For
				// example, total 40 at 50 gives 40*50/100-1 = 19, and progress 0 gives -1, which
				// is clamped to 0.
				int page = total*_progress/100-1;
				if(page < 0)
					page = 0;
				if(page > total-1)
					page = total-1;

				// Right-to-left books mirror the page index, so page 19 of 40 becomes 40-1-19 =
				// 20.
				if(content.direction.equals("RtoL"))
					page = total-1-page;

				viewerwebview.pageChange(page);
				seeked = true;
			}
		});

		if(viewMode == ViewMode.Horizontal)	{
			pageWebView.setVisibility(View.INVISIBLE);
			pageWebView.setVisibility(View.VISIBLE);
			toggleViewMode(false);
			vSeekBar.setVisibility(View.INVISIBLE);
			D2Util.debug("가로");
			// After a text-size change the guide is skipped once and the flag is cleared, so the
			// next load shows it again.
			if(changeTextSizeCheck==false){
				guide3();
			}else{
				changeTextSizeCheck=!changeTextSizeCheck;
			}
			pageWebView.scrollTo(0,0);
		}else{
			// toggleViewMode 내부에서 처리
			toggleViewMode(false);
			D2Util.debug("세로");
		}
		progressBar2.setVisibility(View.INVISIBLE);
		_cover2.setVisibility(View.INVISIBLE);
		D2Util.debug("onViewerPageLoadComplete");
	}

	@Override
	public void onViewerPageCaptureComplete(int index, Bitmap bitmap)
	{
		D2Util.debug("onViewerPageCaptureComplete");
	}

	public int getStatusBarHeight()
	{
		// Extra-large screens report a status bar height of 0.
		if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			return 0;

		int result = 0;
		// getIdentifier returns 0 when the dimension does not exist, so the height stays 0.
		int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Schedules a one-shot task that sets both page guide flags back to true.
	 */
	public void testStart() {
		second = new TimerTask() {
			@Override
			public void run() {
				Log.i("Test", "Timer start");
				show_page_guide_prev=true;
				show_page_guide_next=true;
			}
		};
		// Each call creates its own Timer holding one 3000 ms task, separate from the auto-scroll
		// timer field.
		Timer timer = new Timer();
		// 3초 뒤 처음/마지막 페이지 안내를 다시 허용
		timer.schedule(second,3000);
	}

	void doFavoriteCheck()
	{
		final int contentId = ((D2App)context.getApplicationContext()).contentId;
		boolean use_cipher = true;
		D2Thread apiThread = new D2Thread(NovelViewActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/Home/FavoriteComics", true);
		// The cookie is attached only for a logged-in user.
		if(((D2App)context.getApplicationContext()).isLogined())
		{
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}

		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener()
		{
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelViewActivity.this.context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The spinner is hidden before retrying because the retry shows it again.
						progressBar.setVisibility(View.INVISIBLE);
						_cover.setVisibility(View.INVISIBLE);
						doFavoriteCheck();
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean error, String msg)
			{
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if(error == true){
					D2Util.debug("error doFavoriteCheck-----"+msg);
				}
			}

			@Override
			public void onSuccess(int status_code, String status_msg, String body, HttpResponse res)
			{
				if(body != null)
				{
					try
					{
						JSONArray array = new JSONArray(body);

						if(array != null){
							// This loop only ever sets favo_check to true. Any entry whose index
							// equals contentId turns the favorite icon on.
							for(int i = 0; i < array.length(); i++){
								JSONObject obj = array.getJSONObject(i);
								Comic comic = D2Util.comicParse(obj);
								if(contentId==comic.index){
									favo_check=true;
								}
							}
							ImageView btn_favo = (ImageView)findViewById(R.id.btn_favo);
							if(favo_check){
								btn_favo.setImageResource(R.drawable.view_ico_favori_on);
							}else{
								btn_favo.setImageResource(R.drawable.view_ico_favori);
							}
						}
					}
					catch(JSONException e)
					{
						D2Util.debug("json Exception doFavoriteCheck-----"+e.toString());
					}
				}
			}

			@Override
			public void onFail(int status_code, String status_msg, String body) {
				// Status code 37 is passed over silently. Every other failure is logged only, and
				// no alert is shown.
				if(status_code!=37) {
					String errorMessage = status_msg;
					if (body != null)
						errorMessage += "\n" + body;

					D2Util.debug("error doFavoriteCheck-----" + errorMessage);
				}
			}
		});
		apiThread.start();

		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}
}
