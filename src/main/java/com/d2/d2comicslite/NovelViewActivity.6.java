package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener {
	private D2Thread apiThread;

    Context context;

	boolean chekcRecommend;

	static Toast scroll_toast;
	ProgressBar progressBar;
    private ImageView _cover;
	ViewTail2 tail;
	private Handler handler;
	private boolean need_setup;
	boolean need_birthday;
	RelativeLayout bottomBar;
	RelativeLayout moreBar;
	RelativeLayout seek_ui;
	View topBar;
	VerticalSeekBar vSeekBar;
	/**
	 * One item of an episode's content list, filled from one "bookLink" entry. The constructor
	 * defaults apply only to fields the parser does not overwrite.
	 */
	class NovelContent
	{
		public int contentType;
		public int viewType;
		public int no;
		public String url;
        public int spacing;
		
		public NovelContent() 
		{
			this.contentType = 1;
			this.viewType = 1;
			this.no = 0;
			this.url = null;
            this.spacing = 0;
		}
	}

	/**
	 * Loads an episode in two passes. This request asks for viewType 1 and fills novelitems; its
	 * onComplete then always starts doLoadContent2 with viewType 0, which fills novelitemsH and is
	 * the only path that calls doSetup. scroll_toast is static and must already exist, because it
	 * is cancelled here unconditionally.
	 */
	void doLoadContent(final int contentId, final int no) {
        need_birthday = false;
		enable_next = false;
		enable_prev = false;
		scroll_toast.cancel();
		if (tail != null) {
			tail.doClear();
			tail.setVisibility(View.INVISIBLE);
		}
		novelitems.clear();
		need_setup = false;

		boolean need_auth = true;

		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one, normally the UI thread.
		apiThread = new D2Thread(this, new Handler(), need_auth, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", true);
		apiThread.addParameter("viewType", Integer.toString(1));
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("Episode", Integer.toString(no));
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		if (((D2App)getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}
        apiThread.setListener(new D2Thread.OnD2APIListener() {
			
			@Override
			public void onSuccess(int returnCode, final String message, final String body, final HttpResponse response) {
				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
                        chekcRecommend =  jsonObject.optBoolean("checkRecommend", false);
                        // getJSONArray throws JSONException when "bookLink" is missing, JSON null
                        // or not an array. The catch below then shows the exception text as an
                        // alert, and need_setup stays false.
                        JSONArray array = jsonObject.getJSONArray("bookLink");                        
						if (array != null)
						{
                            if (jsonObject.isNull("bookLink"))
                            {
                                return;
                            }
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								NovelContent novel = new NovelContent();
								// optInt falls back to 0 here, so an entry without "contentsType"
								// ends up with type 0, not the constructor's default of 1.
								novel.contentType = obj.optInt("contentsType", 0);
								novel.no = obj.optInt("sortNum", 0);
                                novel.spacing = obj.optInt("Spacing", 0);
                                // The isNull guard leaves url null for an absent or JSON-null
                                // "Contents", so code that reads url must handle null.
                                if (obj.isNull("Contents") == false)
                                {
                                    novel.url = obj.optString("Contents");
                                }
                                novelitems.add(novel);
							}
							// This is set only after every entry has parsed. If an entry throws
							// partway through, the list keeps the entries added so far, but setup
							// is not triggered.
							need_setup = true;
						}
					} catch (JSONException e) {
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}
			
			@Override
			public void onFail(int returnCode, final String message, final String body) {
				final String errMsg;
				switch (returnCode) {
				case 11: {
					String errorMsg = "로그인이 필요합니다.";
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("확인");
                    alert.setMessage(errorMsg);
                    alert.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    alert.show();
					break;
				}
				// The session is dropped and the viewer closes without showing a message.
				case 38:
					((D2App) getApplicationContext()).logout();
					finish();
					break;
				case 52:
				case 60:
				{
					// The episode is looked up by the app-wide index. That index must be valid for
					// episodes, or get() throws before any dialog appears.
					int index = ((D2App)context.getApplicationContext()).index;
					Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
					// An age of 19 or more gets the adult notice. Every lower age, including 0,
					// gets the 15+ notice. Both dialogs close the activity.
					if (episode.age >= 19)
					{
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();
						
					} else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();
					}
					break;
				}
				case 53:
				case 58:
                case 59:
                    // Codes 53, 58 and 59 show nothing immediately. The flag is read in
                    // onComplete, which sends the user to CertificationActivity with the current
                    // episode's age.
                    need_birthday = true;
					break;
				case 56:
					errMsg = "로그인이 필요합니다.";
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
				case 57:
					errMsg = "로그인이 필요합니다.";
					alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
                case 37:
                    ((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                    break;
				default:
					if (body != null) {
						final String errMsgTmp = message + "\n" + body;
						((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsgTmp);
					} else {
						((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
					}
					break;
				}
			}

			@Override
			public void onNetworkCheck(final String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Confirming retries the same request with the same arguments, and
                                // each retry starts a new D2Thread. The dialog has no cancel
                                // button, so the user stays in this loop until the network
                                // responds.
                                doLoadContent(contentId, no);
                            }
                        });
				
				alert.show();				
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
                // The cover and spinner are hidden whether the request succeeded, failed or threw.
                _cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
                if (exception == false) {
                    // This call resets need_setup and need_birthday to false before it returns, so
                    // the flags read on the next line come from that reset, not from this request.
                    // Only the second request's results decide whether setup or the birthday
                    // prompt runs.
                    doLoadContent2(contentId, no);
                    if (!need_setup && need_birthday) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The index is read when the button is pressed, not when the
                                // dialog was built, so a change to D2App.index in between affects
                                // which age is passed.
                                int index = ((D2App) context.getApplicationContext()).index;
                                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("access_age", episode.age);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        });
                        alert.show();
                    }
                } else {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

		});
		apiThread.start();
		// The spinner and cover are shown after start(). onComplete must come after this method
		// returns, or these lines would show them again.
		progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
	}

	void doLoadContent2(final int contentId, final int no) {
		need_birthday = false;
		enable_next = false;
		enable_prev = false;

		novelitemsH.clear();
		need_setup = false;

		boolean need_auth = true;

		// Replaces the reference to the first request's thread, so apiThread always points at the
		// most recent request.
		apiThread = new D2Thread(this, new Handler(), need_auth, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", true);
		apiThread.addParameter("viewType", Integer.toString(0));
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("Episode", Integer.toString(no));
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		if (((D2App)getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}
        apiThread.setListener(new D2Thread.OnD2APIListener() {
			
			@Override
			public void onSuccess(int returnCode, final String message, final String body, final HttpResponse response) {
				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
                        // The second response overwrites the value set by the first request, so
                        // the viewType 0 response decides chekcRecommend.
                        chekcRecommend =  jsonObject.optBoolean("checkRecommend", false);
                        JSONArray array = jsonObject.getJSONArray("bookLink");
						if (array != null)
						{
                            if (jsonObject.isNull("bookLink"))
                            {
                                return;
                            }

							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								NovelContent novel = new NovelContent();
								novel.contentType = obj.optInt("contentsType", 0);
								novel.no = obj.optInt("sortNum", 0);
                                novel.spacing = obj.optInt("Spacing", 0);

                                if (obj.isNull("Contents") == false)
                                {
                                    novel.url = obj.optString("Contents");
                                }
                                novelitemsH.add(novel);
							}
							need_setup = true;
						}
					} catch (JSONException e) {
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}
			
			@Override
			public void onFail(int returnCode, final String message, final String body) {
				final String errMsg;
				switch (returnCode) {
				case 11: {
					String errorMsg = "로그인이 필요합니다.";
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("확인");
                    alert.setMessage(errorMsg);
                    alert.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    alert.show();
					break;
				}
				case 38:
					((D2App) getApplicationContext()).logout();
					finish();
					break;
				case 52:
				case 60:
				{
					int index = ((D2App)context.getApplicationContext()).index;
					Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
					if (episode.age >= 19)
					{
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();

					} else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();
					}
					break;
				}
				case 53:
				case 58:
                case 59:
                    need_birthday = true;
					break;
				case 56:
					errMsg = "로그인이 필요합니다.";
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
				case 57:
					errMsg = "로그인이 필요합니다.";
					alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
				case 37:
					((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
					break;
				default:
					if (body != null) {
						final String errMsgTmp = message + "\n" + body;
						((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsgTmp);
					} else {
						((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
					}
					break;
				}
			}

			@Override
			public void onNetworkCheck(final String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                doLoadContent2(contentId, no);
                            }
                        });
				
				alert.show();				
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
                _cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				// This is the single place where parsed content reaches doSetup. A birthday prompt
				// appears only when the second request failed with 53, 58 or 59 and produced no
				// content.
				if (exception == false) {
                    if (need_setup) {
                        doSetup(contentId, no);
                    } else if (need_birthday) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int index = ((D2App) context.getApplicationContext()).index;
                                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("access_age", episode.age);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        });
                        alert.show();
                    }
                } else {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the birthday with a PATCH. On success it reloads the episode from the first pass, so
	 * both content requests run again.
	 */
	void setBirthday(final String birthday, final int contentId, final int no)
	{
		boolean need_auth = true;
		apiThread = new D2Thread(this, new Handler(), need_auth, D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
		apiThread.addParameter("birthDay", birthday);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) { doLoadContent(contentId, no); }
			
			@Override
			public void onFail(int returnCode, final String message, final String body) {
				progressBar.setVisibility(View.INVISIBLE);
				if (body != null) {
					final String errMsgTmp = message + "\n" + body;
					((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsgTmp);
				} else {
					((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
				}				
			}
			
			@Override
			public void onNetworkCheck(final String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retries with the same birthday and episode arguments.
                                setBirthday(birthday, contentId, no);
                            }
                        });
				
				alert.show();				
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
				if (exception) {
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);		
	}
	
	boolean showBar;
	/**
	 * Looks up the three bars and starts with every overlay hidden. Each bar's touch listener
	 * returns true, so touches on a bar are consumed there and never reach the view underneath.
	 */
	void setupTouchProc()
	{
		topBar = (View)findViewById(R.id.TopBar);
		bottomBar = (RelativeLayout)findViewById(R.id.BottomBar);
		moreBar = (RelativeLayout)findViewById(R.id.MoreBar);
		
		topBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		
		
		bottomBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		
		moreBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		
		
		// Both flags start false to match the hidden views. hideBar checks showBar and skips all
		// work while it is false.
		showBar = false;
		moreShowBar = false;
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		moreBar.setVisibility(View.INVISIBLE);
		vSeekBar.setVisibility(View.INVISIBLE);
		seek_ui.setVisibility(View.INVISIBLE);
	}

	/**
	 * AlphaAnimation only changes how the view is drawn, not its visibility. The end listener
	 * therefore sets INVISIBLE after the 200 ms fade.
	 */
	synchronized void hideSeekBar()
	{
		if (vSeekBar.getVisibility() == View.VISIBLE)
		{
			Animation fadeSeekBar = new AlphaAnimation(1.0f, 0.0f);
			fadeSeekBar.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The visibility change is posted and re-checks showBar. If the bars were
					// shown again during the fade, the seek bar stays visible.
					handler.post(new Runnable() {
						public void run() {
							if (!showBar)
								vSeekBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});		
			fadeSeekBar.setDuration(200);

			vSeekBar.startAnimation(fadeSeekBar);
		}
	}
	
	boolean moreShowBar;
	/**
	 * Does nothing unless the bars are currently shown.
	 */
	void hideBar()
	{
		if (showBar)
		{	
			hideTopBottomBar();
			
			// showBar is cleared before the fade starts, so the end-of-fade check below sees the
			// new state unless something shows the bars again first.
			showBar = false;
			Animation fadeSeekBar = new AlphaAnimation(1.0f, 0.0f);
			fadeSeekBar.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					handler.post(new Runnable() {
						public void run() {
							if (showBar == false) 
								vSeekBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});		
			fadeSeekBar.setDuration(200);
			
			vSeekBar.startAnimation(fadeSeekBar);

			// moreBar ends up INVISIBLE either way. The fade is played only when it was open.
			if (moreShowBar)
			{
				moreBar.setVisibility(View.INVISIBLE);
				Animation fadeMoreBar = new AlphaAnimation(1.0f, 0.0f);
				fadeMoreBar.setDuration(200);
				moreBar.startAnimation(fadeMoreBar);
			}
			else
				moreBar.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * novelitems holds the viewType 1 result and novelitemsH the viewType 0 result. Both are
	 * cleared at the start of their request, so they must be initialised before the first load.
	 */
	List<NovelContent> novelitems;
	List<NovelContent> novelitemsH;
	/**
	 * Both are reset to false at the start of every load.
	 */
	boolean enable_next;
	boolean enable_prev;

}
