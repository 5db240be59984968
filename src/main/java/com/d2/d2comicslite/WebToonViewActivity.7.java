package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Viewer screen. It handles tap and swipe paging and the fading top, bottom, more and seek bars.
 */
public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener {

	Context context;
	private Handler handler;
	private CustomViewPager viewPager;
	boolean showBar;
	boolean moreShowBar;
	VerticalSeekBar vSeekBar;
	RelativeLayout seek_ui;
	RelativeLayout topBar;
	RelativeLayout bottomBar;
	RelativeLayout moreBar;
	ProgressBar progressBar;
	private D2Thread apiThread;
	ViewMode viewMode;
	List<ToonContent> toonitemsH;

	/**
	 * Sends the birthday as a PATCH and reloads the content on success. A network failure offers a
	 * retry that calls this method again with the same arguments, which builds a fresh request.
	 */
	void setBirthday(final String birthday, final int contentId, final int no)
	{
		apiThread = new D2Thread(this, new Handler(), true,
				D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
		apiThread.addParameter("birthDay", birthday);
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String url) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setBirthday(birthday, contentId, no);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String errorMessage) {
				if (exception) {

					((D2App) context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
				}
			}

			@Override
			public void onSuccess(int resultCode, String resultMessage, String body, HttpResponse response) {
				doLoadContent(contentId, no);
			}

			@Override
			public void onFail(int resultCode, String resultMessage, String body) {
				progressBar.setVisibility(View.INVISIBLE);

				String errMsg = resultMessage;
				// The response body, when present, is appended on its own line.
				if (body != null) errMsg = errMsg + "\n" + body;
				((D2App) context.getApplicationContext()).showAlert(context, "에러", errMsg);
			}
		});

		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Logs every historical sample for each pointer, then the current sample.
	 */
	void printSamples(MotionEvent ev) {
		final int historySize = ev.getHistorySize();
		final int pointerCount = ev.getPointerCount();
		for (int h = 0; h < historySize; h++) {
			Log.e("=======Log========", "At time :" + ev.getHistoricalEventTime(h));
			for (int p = 0; p < pointerCount; p++) {
				Log.e("=======Log========", "  pointer " + ev.getPointerId(p) + ": "
						+ "(" + ev.getHistoricalX(p, h) + " " + ev.getHistoricalY(p, h) + ","
						+ ")");
			}
		}
		Log.e("=======Log========", "At time :" + ev.getEventTime());
		for (int p = 0; p < pointerCount; p++) {
			Log.e("=======Log========", "  pointer " + ev.getPointerId(p) + ": (" + ev.getX(p) + "," + ev.getY(p) + ")");
		}
	}

	/**
	 * Horizontal mode shows seek_ui, Normal mode shows vSeekBar.
	 */
	enum ViewMode { Normal, Horizontal }

	void setupTouchProc() {

		topBar = (RelativeLayout) findViewById(R.id.TopBar);
		// Returning true consumes touches on the bar so they do not fall through to the pager
		// underneath.
		topBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});

		bottomBar = (RelativeLayout) findViewById(R.id.BottomBar);
		bottomBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});

		moreBar = (RelativeLayout) findViewById(R.id.MoreBar);
		moreBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});

		// Flags and visibility start in step: everything hidden, both flags false.
		showBar = false;
		moreShowBar = false;
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		vSeekBar.setVisibility(View.INVISIBLE);
		moreBar.setVisibility(View.INVISIBLE);

		// A tap on the left or right quarter turns the page, a tap in the middle toggles the bars;
		// a long swipe past the first or last page calls pageLeft/pageRight.
		viewPager.setCustomTouchListener(new CustomViewPager.CustomTouchListener() {
			// Swipe threshold of a third of the screen width, e.g. 1080 px gives d = 360. It is
			// read once, when the listener is built.
			int d = ((D2App) getApplicationContext()).screenWidth / 3;
			float _sx;

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					_sx = event.getX(0);
				}
				else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					float dx = Math.abs(event.getX(0) - _sx);
					// A release within 10 px of the press counts as a tap. Anything from 10 px up
					// to d does nothing here.
					if (dx < 10.0f) {
						int screenWidth = ((D2App) getApplicationContext()).screenWidth;
						// For a width of 1080, side = 270. Taps with x < 270 go left, taps with x
						// > 810 go right, and the rest toggle the bars.
						int side = screenWidth/4;
						int rx = (int) event.getX(0);

						if (rx < side) {
							pageLeft();
							hideBar();
						} else if (screenWidth - side < rx) {
							pageRight();
							hideBar();
						} else {
							procBar();
						}
					} else if(dx > d) {
						// Signed again so the direction is known. A positive value means the
						// finger moved right. toonitemsH must be non-null for any leftward long
						// swipe, since its size is read then.
						dx = event.getX(0) - _sx;
						if (dx > 0.0f && viewPager.getCurrentItem() == 0) {
							D2Util.debug("정주행 ----- Left");
							pageLeft();
						} else if (dx < 0.0f && viewPager.getCurrentItem() == toonitemsH.size() - 1) {
							D2Util.debug("정주행 ----- Right");
							pageRight();
						}
					}
				}
				return false;
			}

		});
	}

	/**
	 * Acts only in Normal mode; Horizontal mode uses seek_ui instead of vSeekBar.
	 */
	synchronized void hideSeekBar() {
		if (vSeekBar.getVisibility() == View.VISIBLE && viewMode == ViewMode.Normal) {
			Animation ani4 = new AlphaAnimation(1, 0);
			ani4.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Skipped if the bars were re-shown before the fade ended.
							if (showBar == false) vSeekBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			ani4.setDuration(200);
			vSeekBar.startAnimation(ani4);
		}
	}

	void hideBar() {
		if (showBar) {
			// Must run before showBar is cleared below, because hideTopBottomBar does nothing
			// unless showBar is still true.
			hideTopBottomBar();

			showBar = false;
			if (viewMode == ViewMode.Horizontal) {
				Animation ani3 = new AlphaAnimation(1, 0);
				ani3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The flag is re-checked after the 200 ms fade. If the bars were
								// shown again meanwhile, the view stays visible.
								if (showBar == false) seek_ui.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani3.setDuration(200);
				seek_ui.startAnimation(ani3);
			} else {
				Animation ani4 = new AlphaAnimation(1, 0);
				ani4.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false) vSeekBar.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani4.setDuration(200);
				vSeekBar.startAnimation(ani4);
			}
		}
	}
	/**
	 * Fades out the top, bottom and more bars. It clears showBar itself and does nothing when the
	 * bars are already hidden.
	 */
	void hideTopBottomBar() {
		if (showBar) {
			showBar = false;
			Animation ani1 = new AlphaAnimation(1, 0);
			ani1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) topBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			ani1.setDuration(200);

			Animation ani2 = new AlphaAnimation(1, 0);
			ani2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) bottomBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			ani2.setDuration(200);

			topBar.startAnimation(ani1);
			bottomBar.startAnimation(ani2);

			if (moreShowBar) {
				moreBar.setVisibility(View.INVISIBLE);
				Animation ani5 = new AlphaAnimation(1, 0);
				ani5.setDuration(200);
				moreBar.startAnimation(ani5);
			} else {
				moreBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Toggles all bars together with 200 ms fades, choosing the seek control by viewMode.
	 */
	void procBar() {

		Animation ani1;
		Animation ani2;

		if (showBar) {
			showBar = false;
			ani1 = new AlphaAnimation(1, 0);
			ani1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) topBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});

			ani2 = new AlphaAnimation(1, 0);
			ani2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) bottomBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});

			// moreShowBar is left unchanged, so showing the bars again restores the more bar.
			if (moreShowBar) {
				moreBar.setVisibility(View.INVISIBLE);
				Animation ani5 = new AlphaAnimation(1, 0);
				ani5.setDuration(200);
				moreBar.startAnimation(ani5);
			} else {
				moreBar.setVisibility(View.INVISIBLE);
			}

			if (viewMode == ViewMode.Horizontal) {
				Animation ani3 = new AlphaAnimation(1, 0);
				ani3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false) seek_ui.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani3.setDuration(200);
				seek_ui.startAnimation(ani3);

			} else {
				vSeekBar.setVisibility(View.INVISIBLE);

				Animation ani4 = new AlphaAnimation(1, 0);
				ani4.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false)  vSeekBar.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani4.setDuration(200);
				vSeekBar.startAnimation(ani4);
			}
		} else {
			// Made visible before the fade-in starts so the animation has something to draw.
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);

			showBar = true;
			ani1 = new AlphaAnimation(0, 1);
			ani2 = new AlphaAnimation(0, 1);

			if (viewMode == ViewMode.Horizontal) {
				seek_ui.setVisibility(View.VISIBLE);
				Animation ani3 = new AlphaAnimation(0, 1);
				ani3.setDuration(200);
				seek_ui.startAnimation(ani3);
			} else {
				// Only fades in from hidden, so an already visible seek bar is not flashed.
				if (vSeekBar.getVisibility() == View.INVISIBLE) {
					vSeekBar.setVisibility(View.VISIBLE);
					Animation ani3 = new AlphaAnimation(0, 1);
					ani3.setDuration(200);
					vSeekBar.startAnimation(ani3);
				}
			}

			if (moreShowBar) {
				moreBar.setVisibility(View.VISIBLE);
				Animation ani5 = new AlphaAnimation(0, 1);
				ani5.setDuration(200);
				moreBar.startAnimation(ani5);
			} else {
				moreBar.setVisibility(View.INVISIBLE);
			}
		}
		// Both branches assign ani1 and ani2. Their duration and start are shared here.
		ani1.setDuration(200);
		ani2.setDuration(200);

		topBar.startAnimation(ani1);
		bottomBar.startAnimation(ani2);
	}

	/**
	 * Toggles by the more bar's actual visibility, not by moreShowBar, and swaps the button icon
	 * to match.
	 */
	public void onMoreBar() {
		if (moreBar.getVisibility() == View.VISIBLE) {
			moreShowBar = false;
			ImageView btn_more = (ImageView) findViewById(R.id.btn_more);
			btn_more.setImageResource(R.drawable.view_more);
			moreBar.setVisibility(View.INVISIBLE);
		} else {
			moreShowBar = true;
			ImageView btn_more = (ImageView) findViewById(R.id.btn_more);
			btn_more.setImageResource(R.drawable.view_close);
			moreBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * After D2Util handles the banner, a missing url or "[VIEW]" closes this screen.
	 */
	@Override
	public void onBanner(BannerItem bi) {
		D2Util.onBanner(WebToonViewActivity.this, bi);
		if (bi.url == null) {
			finish();
		} else if (bi.url.equals("[VIEW]")) {
			finish();
		}
	}

	/**
	 * Tail callback for the next item, delegated to onNext.
	 */
	@Override
	public void onNextView() {
		onNext();
	}
}
