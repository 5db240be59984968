package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request below shows progressBar and _cover when it starts, and hides them again from its
 * callbacks.
 */
public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener {
	private Handler handler;
	private ImageView _cover;
	ProgressBar progressBar;
	Context context;
	boolean _job_success;
	boolean favo_check;
	int ticketTime;
	int ticketCheck;
	private D2Thread apiThread;
	long freeTime;

	// 회차 구매/대여 정보 갱신 후 하단 바 재설정
	void doLoadContent3(final int contentId, final int next_index) {
		// The episode at the app-wide index decides the "package" parameter: "1" for a package
		// episode, otherwise "0".
		int _index = ((D2App) context.getApplicationContext()).index;
		Episode _episode = ((D2App) context.getApplicationContext()).episodes
				.get(_index);
		String p = "0";
		if (_episode.isPackage)
			p = "1";
		// This is reset before each request, so onComplete calls setupBar only when this
		// response's schema_Episode was merged.
		_job_success = false;
		boolean use_cipher = true;
		apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", p);
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Retrying sends the same request again with the same arguments,
								// and the progress overlay is shown again.
								doLoadContent3(contentId, next_index);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					((D2App) context.getApplicationContext()).showAlert(context,
							"Exception", message);
				if (_job_success) {
					// The index is read again on completion, so the bar is built for whichever
					// episode is current when the response arrives.
					int cur_index = ((D2App) context.getApplicationContext()).index;
					Episode cur_episode = ((D2App) context.getApplicationContext()).episodes
							.get(cur_index);
					setupBar(cur_episode);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
						if (!jsonObject.isNull("Contents")) {
							JSONArray array = jsonObject
									.getJSONArray("Contents");
							if (array != null) {
								// Only the first element of Contents is used. An empty array
								// throws JSONException, which the catch below reports.
								JSONObject contentsObj = array.getJSONObject(0);
								if (!contentsObj.isNull("schema_Episode")) {
									List<Episode> list = ((D2App) context
											.getApplicationContext()).episodes;
									// Episodes are keyed by no. If two share a number, the later
									// one wins and only that one gets updated.
									HashMap<Integer, Episode> map = new HashMap<Integer, Episode>();
									for (int j = 0; j < list.size(); j++) {
										Episode episode = list.get(j);
										map.put(episode.no, episode);
									}

									JSONArray _array = contentsObj
											.getJSONArray("schema_Episode");
									for (int i = 0; i < _array.length(); i++) {
										JSONObject obj = _array
												.getJSONObject(i);
										Episode new_episode = D2Util
												.episodeParse(obj, contentId);
										// Server episodes that are not already in the list are
										// ignored. Only ownership, bookmark, rental and coupon
										// fields are copied, so every other field on the existing
										// Episode is kept.
										if (map.containsKey(new_episode.no)) {
											Episode episode = map
													.get(new_episode.no);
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
					} catch (JSONException e) {
						((D2App) context.getApplicationContext()).showAlert(
								context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);
				((D2App) context.getApplicationContext()).showAlert(context,
						"Exception", s);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 즐겨찾기 여부 체크(포함여부 체크)
	void doFavoriteCheck() {
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		boolean use_cipher = true;
		D2Thread apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET, "/api/Home/FavoriteComics", true);
		// The cookie is only attached when logged in, so a logged-out user is sent without one.
		if (((D2App) context.getApplicationContext()).isLogined())
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doFavoriteCheck();
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					D2Util.debug("error doFavoriteCheck-----" + message);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				if (body != null) {
					try {
						// The body is a JSON array of favourite comics. A match sets favo_check,
						// but nothing here clears it, so an earlier true value stays.
						JSONArray array = new JSONArray(body);
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								Comic comic = D2Util.comicParse(obj);
								if (contentId == comic.index) {
									favo_check = true;
								}
							}
							ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
							if (favo_check) {
								btn_favo.setImageResource(R.drawable.view_ico_favori_on);
							} else {
								btn_favo.setImageResource(R.drawable.view_ico_favori);
							}
						}
					} catch (JSONException e) {
						D2Util.debug("json Exception doFavoriteCheck-----"
								+ e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				switch (returnCode) {
				// Return code 37 is ignored silently. All other failures are only logged.
				case 37:
					break;
				default:
					String s = (body != null ? message + "\n" + body : message);
					D2Util.debug("error doFavoriteCheck-----" + s);
					break;
				}
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);

	}

	// 즐겨찾기 추가/삭제
	void doFavoriteContentData() {
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		boolean use_cipher = true;
		// This call uses its own new Handler rather than the activity's handler field.
		D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher,
				D2Thread.HttpMethod.PATCH, "/api/My/Favorite", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doFavoriteContentData();
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				if (exception)
					((D2App) context.getApplicationContext()).showAlert(
							context, "Exception", message);
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				if (body != null) {
					try {
						// The body is parsed only to report malformed JSON. Its contents are not
						// used.
						new JSONObject(body);
					} catch (JSONException e) {
						((D2App) context.getApplicationContext()).showAlert(
								context, "json Exception", e.toString());
					}
				}
				ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
				// Any success flips favo_check and the icon without reading the response. They
				// match the server only if favo_check was right before the call.
				if (favo_check) {
					favo_check = false;
					btn_favo.setImageResource(R.drawable.view_ico_favori);
				} else {
					favo_check = true;
					btn_favo.setImageResource(R.drawable.view_ico_favori_on);
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);
				((D2App) context.getApplicationContext()).showAlert(context,
						"Exception", s);
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 대기무료권 사용 여부 조회-------------------------------------------------------

	void doSettingWaitingFreeTicket(final Runnable positive,
			final Runnable nagative) {
		boolean use_cipher = true;
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		D2Thread apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET,
				"/api/ComicsList/SettingWaitingFreeTicket", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));

		if (((D2App) context.getApplicationContext()).isLogined())
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doSettingWaitingFreeTicket(positive, nagative);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					D2Util.debug("error doSettingWaitingFreeTicket-----"
							+ message);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {

				D2Util.debug("onSuccess doSettingWaitingFreeTicket-----"
						+ returnCode + "/" + message + "/" + body + "/");
				try {
					if (body != null) {
						JSONObject obj = new JSONObject(body);

						// "0" sets ticketCheck to 0 and "1" sets it to 1. Any other value, or a
						// missing key, leaves the previous ticketCheck in place.
						if (!obj.isNull("TICKET_IS_USE")) {
							if (obj.optString("TICKET_IS_USE").equalsIgnoreCase(
									"0")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
								ticketCheck = 0;

							} else if (obj.optString("TICKET_IS_USE")
									.equalsIgnoreCase("1")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
								ticketCheck = 1;

							}
						}

						// A missing TICKET_TIME gives -1.
						ticketTime = obj.optInt("TICKET_TIME", -1);
						// doShowFreeDay reads ticketCheck and ticketTime, so it is only started
						// after both have been set here. With a null body, neither positive nor
						// nagative is ever posted.
						doShowFreeDay(positive, nagative);
					}
				} catch (JSONException e) {
					D2Util.debug("json Exception doUseWaitingFreeTicket-----"
							+ e.toString());
					// Callers get exactly one of positive or nagative, posted through handler, on
					// every path except a null body.
					handler.post(nagative);
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);
				D2Util.debug("error doSettingWaitingFreeTicket-----" + s);
				handler.post(nagative);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 기다무 표시
	void doShowFreeDay(final Runnable positive, final Runnable nagative) {
		boolean use_cipher = true;
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		D2Thread apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET, "/api/ComicsList/ShowFreeDay", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));

		if (((D2App) context.getApplicationContext()).isLogined())
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doShowFreeDay(positive, nagative);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					D2Util.debug("error doShowFreeDay-----" + message);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {

				D2Util.debug("onSuccess doShowFreeDay-----" + returnCode + "/"
						+ message + "/" + body + "/");
				// With ticketCheck 0 the body is not read. ticketTime is in seconds and becomes
				// milliseconds, for example 3600 becomes 3600000. The product is int arithmetic,
				// so values above 2147483 seconds overflow before being stored in the long.
				if (ticketCheck == 0) {
					freeTime = (ticketTime * 1000);
					handler.post(positive);

				} else if (ticketCheck == 1) {

					// With ticketCheck 1 and a null body, no runnable is posted.
					if (body != null) {
						try {
							JSONObject obj = new JSONObject(body);
							if (!obj.isNull("COMICS_START_DATE")
									&& !obj.isNull("CURRENT_DATETIME")) {
								try {
									String d1 = obj
											.optString("COMICS_START_DATE");
									String d2 = obj
											.optString("CURRENT_DATETIME");
									// The server sends "yyyy-MM-ddTHH:mm:ss". Replacing the T
									// makes it fit the pattern below. parse(String) stops at the
									// end of the pattern, so trailing text such as fractional
									// seconds is ignored.
									d1 = d1.replace("T", " ");
									d2 = d2.replace("T", " ");
									SimpleDateFormat sdFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									Date comicsStartDate = sdFormat.parse(d1);
									Date currentDateTime = sdFormat.parse(d2);
									// freeTime is the time elapsed since COMICS_START_DATE, in
									// milliseconds. For example, two timestamps 90 seconds apart
									// give 90000. Both are parsed in the same default time zone.
									freeTime = (currentDateTime.getTime() - comicsStartDate
											.getTime());
									D2Util.debug("doShowFreeDay1 기다무시작시간 - "
											+ sdFormat.format(comicsStartDate)
											+ "/"
											+ (((currentDateTime.getTime() - comicsStartDate
													.getTime()) / 1000)));
								} catch (ParseException e) {
									// If parsing fails, freeTime keeps its previous value and
									// positive is still posted.
									e.printStackTrace();
								}
							}
							// positive is posted even when either date field is missing, leaving
							// freeTime unchanged.
							handler.post(positive);

						} catch (JSONException e) {
							D2Util.debug("json Exception doShowFreeDay-----"
									+ e.toString());
							handler.post(nagative);
						}
					}
				} else {
					handler.post(nagative);
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);

				// Only code 39 is logged. Every failure still posts nagative.
				if (returnCode == 39) {
					D2Util.debug("error doShowFreeDay-----" + s);
				}

				handler.post(nagative);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

}
