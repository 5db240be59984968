package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comic detail screen. cover_count counts requests in flight, and the progress bar and cover stay
 * visible while it is above zero.
 */
public class DetailActivity extends AppCompatActivity {

	private ProgressBar progressBar;
	private ImageView _cover;
	Context context;
	int cover_count;
	private Handler handler;
	boolean favo_check;
	int ct_cnt;
	int user_ct;
	int contentId;
	int contentsType;
	private View header;

	// 구매한 회차 수를 가져와 구매 게이지 표시.
	void doGetPurchaseEpisodeCount() {
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				handler,
				true,
				D2Thread.HttpMethod.GET,
				"/api/ComicsList/PurchaseEpisodeCount",
				true);

		// The cookie is sent only for a logged-in user, so the request also goes out for guests.
		if(((D2App) context.getApplicationContext()).isLogined()) thread.setCookie(((D2App) getApplicationContext()).getCookie());

		thread.addParameter("comicIdx", Integer.toString(contentId));
		thread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response) {
				try {
					if (responseText != null) {
						JSONObject result = new JSONObject(responseText);

						int purchaseCount = result.optInt("PurchaseCount", 0);
						int totalPayingEpisodeCount =  result.optInt("TotalPayingEpisodeCount", 0);


						try {
							// Rounds the ratio to two decimals through a string. Example: 3 of 8
							// gives 0.375, formatted "0.38", parsed 0.38. If the string cannot be
							// parsed, the catch below leaves the gauge unchanged.
							float gauge_p = Float.parseFloat(String.format("%.2f", (double) purchaseCount / (double) totalPayingEpisodeCount));

							RelativeLayout layout = (RelativeLayout) header.findViewById(R.id.gauge);
							LinearLayout gauge_left = (LinearLayout) header.findViewById(R.id.gauge_left);
							LinearLayout gauge_right = (LinearLayout) header.findViewById(R.id.gauge_right);
							TextView gauge_text = (TextView) header.findViewById(R.id.gauge_text);

							LinearLayout.LayoutParams gauge_left_params = (LinearLayout.LayoutParams) gauge_left.getLayoutParams();
							LinearLayout.LayoutParams gauge_right_params = (LinearLayout.LayoutParams) gauge_right.getLayoutParams();

							String gauge_format;
							// With 0 paying episodes, 0/0 gives NaN, and the text shows "0 %".
							// Exactly 0 and 1 get fixed labels because the slicing below only
							// reads the digits after "0.".
							if (gauge_p == 0 || Double.isNaN(gauge_p) || gauge_p == 1) {
								if (gauge_p == 1)
									gauge_text.setText("100 %");
								else
									gauge_text.setText("0 %");
							} else {
								gauge_format = String.format("%.2f", (double) purchaseCount / (double) totalPayingEpisodeCount);

								// Drops the "0." prefix and one leading zero. Example: "0.38"
								// shows "38 %", and "0.05" shows "5 %".
								if (gauge_format.substring(2).substring(0, 1).equalsIgnoreCase("0")) {
									gauge_text.setText(gauge_format.substring(3) + " %");
								} else {
									gauge_text.setText(gauge_format.substring(2) + " %");
								}
							}

							// The left bar takes gauge_p of the width and the right bar takes the
							// rest. Example: 0.38 gives weights 0.38 and 0.62.
							gauge_left_params.weight = gauge_p;
							gauge_right_params.weight = 1.0f - gauge_p;

							gauge_left.setLayoutParams(gauge_left_params);
							gauge_right.setLayoutParams(gauge_right_params);

						} catch (NumberFormatException nfe) {
						}
					}
				} catch (JSONException e) {
					D2Util.debug("json Exception doGetPurchaseEpisodeCount-----" + e.toString());
				}

			}

			@Override
			public void onFail(int resultCode, String message, String responseText) {
				if (responseText != null) message += "\n" + responseText;
				D2Util.debug("error doGetPurchaseEpisodeCount-----" + message);
			}

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						// Decremented before the retry because the retry increments again, so one
						// logical request counts once.
						cover_count--;
						doGetPurchaseEpisodeCount();
					}
				});

				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String exceptionString) {
				// Every request adds one after start and removes one here. The clamp at zero keeps
				// extra decrements from leaving the count negative.
				cover_count--;

				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if (exception) {
					D2Util.debug("error doGetPurchaseEpisodeCount-----" + exceptionString);
				}
			}
		});
		thread.start();

		// Counted after start, on the calling thread. Callbacks run through the handler, so they
		// update the count on the same thread.
		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 즐겨찾기 여부 가져오기.
	void doFavoriteCheck() {
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				handler,
				true,
				D2Thread.HttpMethod.GET,
				"/api/Home/FavoriteComics",
				true);

		if(((D2App) context.getApplicationContext()).isLogined()) thread.setCookie(((D2App) getApplicationContext()).getCookie());

		thread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response) {
				if(responseText != null) {
					try {
						JSONArray result = new JSONArray(responseText);
						if(result != null) {

							// Reset before the scan, so a comic dropped from the list shows as not
							// a favorite. Any entry whose index equals contentId marks it as one.
							favo_check = false;
							for(int i= 0; i < result.length(); i++) {
								JSONObject obj = result.getJSONObject(i);
								Comic comic = D2Util.comicParse(obj);
								if(contentId == comic.index) {
									favo_check = true;
								}
							}

							ImageView btn_favo = (ImageView) header.findViewById(R.id.btn_favo);
							if(favo_check) {
								btn_favo.setImageResource(R.drawable.lnb_04_on);
							} else {
								btn_favo.setImageResource(R.drawable.lnb_04);
							}
						}
					} catch(JSONException e) {
						D2Util.debug("json Exception doFavoriteCheck-----"+e.toString());
					}
				}
			}

			@Override
			public void onFail(int resultCode, String message, String responseText) {
				// Result code 37 is not logged. Every other failure is logged.
				if(resultCode != 37) {
					if(responseText != null) message += "\n" + responseText;
					D2Util.debug("error doFavoriteCheck-----"+message);
				}
			}

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						cover_count--;
						doFavoriteCheck();
					}
				});

				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String exceptionString) {
				cover_count--;

				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if(exception) {
					D2Util.debug("error doFavoriteCheck-----"+exceptionString);
				}
			}
		});
		thread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 즐겨찾기.
	void doFavoriteContentData() {
		// Uses its own new Handler() rather than the shared field.
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				new Handler(),
				true,
				D2Thread.HttpMethod.PATCH,
				"/api/My/Favorite",
				true);

		thread.addParameter("comicsIdx", Integer.toString(contentId));
		// The cookie is always set here. Callers are expected to be logged in.
		thread.setCookie(((D2App) getApplicationContext()).getCookie());
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response ) {
				if (responseText != null) {
					try {
						// The body is parsed only so that a malformed response raises an alert.
						// The parsed object is not used.
						JSONObject result = new JSONObject(responseText);

					} catch (JSONException e) {
						((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}

				// Flips the local flag and icon on any success, without reading the server's
				// state. The flag therefore relies on doFavoriteCheck having set it first.
				ImageView btn_favo = (ImageView) header.findViewById(R.id.btn_favo);
				if (favo_check) {
					favo_check = false;
					btn_favo.setImageResource(R.drawable.lnb_04);
				} else {
					favo_check = true;
					btn_favo.setImageResource(R.drawable.lnb_04_on);
				}
			}

			@Override
			public void onFail(int resultCode, String message, String responseText) {
				if (responseText != null) message += "\n" + responseText;
				((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
				// Hides the cover at once without touching cover_count. onComplete still
				// decrements it.
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						cover_count--;
						doFavoriteContentData();
					}
				});

				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String exceptionString) {
				if (exception) {
					((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
				}

				cover_count--;

				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}
			}
		});
		thread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 작품 CT 수와 내 CT 수 가져오기.
	void doComicsCTCnt() {
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				handler,
				true,
				D2Thread.HttpMethod.GET,
				"/api/ComicsList/ComicsCTCnt",
				true);
		thread.addParameter("comicsIdx", Integer.toString(contentId));

		if(((D2App) context.getApplicationContext()).isLogined()) thread.setCookie(((D2App) getApplicationContext()).getCookie());

		thread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response) {
				try {
					if (responseText != null) {
						JSONObject result = new JSONObject(responseText);
						ct_cnt = result.optInt("CT_CNT", 0);
						user_ct = result.optInt("USER_CT", 0);

						RelativeLayout ct_ctn_btn = (RelativeLayout) header.findViewById(R.id.ct_ctn_btn);
						// A CT count of -1 hides the CT button, and none of the listeners below
						// are attached.
						if(ct_cnt == -1) {
							ct_ctn_btn.setVisibility(View.INVISIBLE);
						} else {
							ct_ctn_btn.setVisibility(View.VISIBLE);

							TextView textView = (TextView) header.findViewById(R.id.ct_cnt);
							textView.setText("본 작품의 CT : "+ct_cnt);

							TextView textView2 = (TextView) header.findViewById(R.id.ct_cnt_2);
							textView2.setText(""+ct_cnt);

							TextView userTextView = (TextView) header.findViewById(R.id.user_ct);
							userTextView.setText("내 CT : "+user_ct);
							if(((D2App) context.getApplicationContext()).isLogined()) {
								userTextView.setVisibility(View.VISIBLE);
							} else {
								userTextView.setVisibility(View.INVISIBLE);
							}

							// Listeners are attached again on every load, replacing the earlier
							// ones.
							ct_ctn_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									RelativeLayout ct_con = (RelativeLayout) header.findViewById(R.id.ct_con);
									// The CT panel opens only for contentsType 3. Tapping the
									// panel itself closes it.
									if(ct_con.getVisibility() == View.INVISIBLE && contentsType == 3) {
										ct_con.setVisibility(View.VISIBLE);
									}
								}
							});

							RelativeLayout ct_con = (RelativeLayout) header.findViewById(R.id.ct_con);
							ct_con.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									RelativeLayout ct_con = (RelativeLayout) header.findViewById(R.id.ct_con);
									ct_con.setVisibility(View.INVISIBLE);
								}
							});

							ImageView ct_vote_btn = (ImageView) header.findViewById(R.id.ct_vote_btn);
							ct_vote_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Voting needs a login, and guests get the login prompt
									// instead.
									if(((D2App) context.getApplicationContext()).isLogined()) {
										doVoteComicalize();
									} else {
										showLoginAlert();
									}
								}
							});

						}
					}

				} catch (JSONException e) {
					D2Util.debug("json Exception doComicsCTCnt-----" + e.toString());
				}

			}

			@Override
			public void onFail(int resultCode, String message, String responseText) {
				if(resultCode != 37) {
					if(responseText != null) message += "\n" + responseText;
					D2Util.debug("error doComicsCTCnt-----"+message);
				}
			}

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						cover_count--;
						doComicsCTCnt();
					}
				});

				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String exceptionString) {
				cover_count--;

				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if(exception) {
					D2Util.debug("error doComicsCTCnt-----"+exceptionString);
				}
			}
		});
		thread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 작품 CT 투표.
	void doVoteComicalize() {
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				handler,
				true,
				D2Thread.HttpMethod.GET,
				"/api/ComicsList/VoteComicalize",
				true);
		thread.addParameter("comicsIdx", Integer.toString(contentId));

		if (((D2App) context.getApplicationContext()).isLogined())  thread.setCookie(((D2App) getApplicationContext()).getCookie());

		thread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response) {
				if (responseText != null) {
					try {
						JSONObject result = new JSONObject(responseText);

					} catch (JSONException e) {
						D2Util.debug("json Exception doVoteComicalize-----"+e.toString());
					}
				}
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("투표하셨습니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				});
				alert.show();

				// Reloads the counts so the shown CT reflects the vote.
				doComicsCTCnt();
			}

			@Override
			public void onFail(int resultCode, String message, String responseText) {
				//39  응모권이 부족할 경우
				if(resultCode == 39) {
					if (responseText != null) message += "\n" + responseText;
					D2Util.debug("error doVoteComicalize-----" + message);
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("알림");
					alert.setMessage("응모권이 부족합니다.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				} else if(resultCode == 43) { // 43 투표 가능한 작품이 아닐 경우
					AlertDialog.Builder alert  = new AlertDialog.Builder(context);
					alert.setTitle("알림");
					alert.setMessage("투표 가능한 작품이 아닙니다.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});
					alert.show();
				}
				// The counts are reloaded after any failure too, so the screen matches the server.
				doComicsCTCnt();

			}

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						cover_count--;
						doVoteComicalize();
					}
				});

				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String exceptionString) {
				cover_count--;

				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if (exception) {
					D2Util.debug("error doVoteComicalize-----" + exceptionString);
				}
			}
		});
		thread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}
}
