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
import android.widget.TextView;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

	private Handler handler;
	private View header;
	private ImageView _cover;

	Context context;
	int contentsType;
	private Content content;
	private D2Thread apiThread;
	private ProgressBar progressBar;
	private boolean progressAPI;
	int cover_count;
	boolean sort_recent;
	boolean sort_read;
	int epidx;

	private List<Episode> normalItems, packageItems ,listItems;
	private EpisodeAdapter episodeAdapter;
	int last_episode;
	Episode reservation_episode;
	LinearLayout show_free_day_con;
	// newest episode first
	private static final Comparator<Episode> episodeComparator = new Comparator<Episode>() {
		@Override
		public int compare(Episode object1, Episode object2) {
			if(object1.no > object2.no ) return -1;
			else if(object1.no < object2.no) return 1;
			else return 0;
		}
	};

	// Loads the normal episodes; on success the package episodes follow in doLoadContent2.
	void doLoadContent(final int contentId){

		// progressAPI stays true from here until the package request's onComplete, so a second
		// call made while either request is running returns without starting anything.
		if (progressAPI) return;

		boolean use_cipher = true;
		apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", true);

		if(((D2App)context.getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", "0");
		apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cover_count--;
						doLoadContent(contentId);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				cover_count--;
				// cover_count counts requests in flight; the cover and spinner are hidden only
				// once it reaches zero, and it is clamped so a negative count cannot keep the
				// cover up later.
				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if (!exception) {
					// The package request starts only after the normal request ends without
					// exception, so both lists are filled before the list is built in
					// doLoadContent2.
					doLoadContent2(contentId);
				} else {
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {

				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
						int count = jsonObject.optInt("totalCount", 0);
						D2Util.debug("에피소드 수 : " + count + "개");
						doAlarmData();

						if (!jsonObject.isNull("Contents")) {
							JSONArray array = jsonObject.getJSONArray("Contents");
							if (array != null) {
								// Only the first Contents entry is read; an empty array throws
								// JSONException, which the catch below reports.
								JSONObject contentsObj = array.getJSONObject(0);

								if (!contentsObj.isNull("schema_Comics")) {
									JSONObject obj = contentsObj.getJSONObject("schema_Comics");
									content = D2Util.contentParse(obj);

									// sort_read applies once: unread content switches to
									// oldest-first, and the flag is cleared on either branch.
									if (!content.isRead && sort_read) {
										sort_recent = false;
										sort_read = false;
									}
									else sort_read = false;
									// Read again after the package request: a value above 0 shows
									// the free-ticket panel for logged-in users.
									contentsType = content.contentsType;
								}

								if (!contentsObj.isNull("schema_Episode")) {
									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									// Clearing first makes a reload replace the episodes instead
									// of appending to them.
									normalItems.clear();
									for (int i = 0; i < _array.length(); i++) {
										JSONObject obj = _array.getJSONObject(i);
										Episode episode = D2Util.episodeParse(obj, contentId);

                                        normalItems.add(episode);
									}
								}
							}
						}
					} catch (JSONException e) {
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				normalItems.clear();
				if(body!=null){
					message = message + "\n" + body;
				}
				((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
			}
		});
		progressAPI = true;
		apiThread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// Loads the package episodes and then fills the list.
	void doLoadContent2(final int contentId){

		boolean use_cipher = true;
		apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", true);

		if(((D2App)context.getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", "1");
		apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// doLoadContent2 has no progressAPI guard, so the retry increments
						// cover_count again; decrementing first keeps one count per request, e.g.
						// 1 → 0 → 1.
						cover_count--;
						doLoadContent2(contentId);
					}
				});
				alert.show();
			}
			@Override
			public void onComplete(boolean exception, String message) {
				progressAPI = false;
				cover_count--;
				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if (!exception) {
					// Logged-out users always see the panel with a login prompt; logged-in users
					// see it only when contentsType is above 0.
					if(((D2App) context.getApplicationContext()).isLogined()) {
						if(contentsType > 0)
						{
							show_free_day_con.setVisibility(View.VISIBLE);
							doSettingWaitingFreeTicket(new Runnable() {
								@Override
								public void run() {
								}
							},new Runnable() {
								@Override
								public void run() {
								}
							});
						}
						else{
							show_free_day_con.setVisibility(View.GONE);
						}
					}
					else {
						show_free_day_con.setVisibility(View.VISIBLE);
						((TextView) header.findViewById(R.id.show_free_day_text1)).setText("로그인 시 티켓을 사용할 수 있습니다.");
						((TextView) header.findViewById(R.id.show_free_day_text2)).setText("");
					}

					ImageView checkbox = (ImageView) header.findViewById(R.id.btn_sort);
					// lnb_01 marks newest-first, lnb_01_on oldest-first.
					if (sort_recent) {
						checkbox.setImageResource(R.drawable.lnb_01);
					} else {
						checkbox.setImageResource(R.drawable.lnb_01_on);
					}

					View btn = (View) header.findViewById(R.id.btn_sort);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageView checkbox = (ImageView) header.findViewById(R.id.btn_sort);
							sort_recent = !sort_recent;
							if (sort_recent) {
								checkbox.setImageResource(R.drawable.lnb_01);
							} else {
								checkbox.setImageResource(R.drawable.lnb_01_on);
							}

							// Reversing is enough here because both lists were already sorted by
							// no below; neighbours swap, so setPrevNext runs again.
							Collections.reverse(normalItems);
							Collections.reverse(packageItems);
							setPrevNext(packageItems);
							setPrevNext(normalItems);

							// Package episodes always come before normal episodes in the shown
							// list.
							listItems.clear();
							for (int i = 0; i < packageItems.size(); i++) {
								listItems.add(packageItems.get(i));
							}
							for (int i = 0; i < normalItems.size(); i++) {
								listItems.add(normalItems.get(i));
							}
							episodeAdapter.notifyDataSetChanged();
						}
					});
					// The comparator yields newest-first, e.g. no 12 before 11; reversing gives
					// oldest-first.
					Collections.sort(normalItems, episodeComparator);
					Collections.sort(packageItems, episodeComparator);

					if (!sort_recent) {
						Collections.reverse(normalItems);
						Collections.reverse(packageItems);
					}
					setPrevNext(packageItems);
					setPrevNext(normalItems);

					listItems.clear();
					for (int i = 0; i < packageItems.size(); i++) {
						listItems.add(packageItems.get(i));
					}
					for (int i = 0; i < normalItems.size(); i++) {
						listItems.add(normalItems.get(i));
					}

					D2Util.debug(" episodeAdapter.notifyDataSetChanged();");
					episodeAdapter.notifyDataSetChanged();

					// content can still be null when neither response had schema_Comics.
					if(content != null){
						setupContent();
					}
					// A reserved episode wins over epidx and is matched by no; it is cleared so it
					// opens only once, and the return leaves epidx for a later load.
					if(reservation_episode!=null){
						D2Util.debug("reservation_episode:"+reservation_episode.no);
						Episode episode =null;
						for(int i=0;i<listItems.size();i++){
							if(listItems.get(i).no == reservation_episode.no){
								episode = listItems.get(i);
								break;
							}
						}
						reservation_episode=null;
						if(episode!=null){
							check(episode);
						}
						return;
					}
					// epidx of 0 means no episode to open; it is reset after one lookup whether or
					// not a match was found.
					if(epidx > 0){
						Episode episode =null;
						for(int i=0;i<listItems.size();i++){
							if(listItems.get(i).no == epidx){
								episode = listItems.get(i);
								break;
							}
						}
						epidx = 0;
						if(episode!=null){
							check(episode);
						}
						return;
					}
				} else {
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {

				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);

						if (!jsonObject.isNull("Contents")) {
							JSONArray array = jsonObject.getJSONArray("Contents");
							if (array != null) {
								JSONObject contentsObj = array.getJSONObject(0);

								if (!contentsObj.isNull("schema_Episode")) {
									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									packageItems.clear();
									for (int i = 0; i < _array.length(); i++) {
										JSONObject obj = _array.getJSONObject(i);
										Episode episode = D2Util.episodeParse(obj, contentId);

                                        packageItems.add(episode);
									}
								}
								// The package response supplies the content only when the normal
								// response carried no schema_Comics.
								if (content == null && !contentsObj.isNull("schema_Comics")) {
									JSONObject obj = contentsObj.getJSONObject("schema_Comics");
									content = D2Util.contentParse(obj);
								}
							}
						}
					} catch (JSONException e) {
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				// Clearing on failure keeps stale package episodes out of the rebuilt list.
				packageItems.clear();
				if(body!=null){
					message = message + "\n" + body;
				}
				((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
			}
		});
		progressAPI = true;
		apiThread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}


	// Fetches the next episode to read, then loads the content either way.
	void _getLast(final int contentId){
		boolean use_cipher = true;

		// A local thread, so the apiThread field used by the list requests is not replaced.
		D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/My/ConsecutiveView", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		// The cookie is sent unconditionally here, while the list requests add it only when logged
		// in.
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String message) {
				// The content loads whether or not the next-episode lookup worked.
				doLoadContent(contentId);
			}

			@Override
			public void onComplete(boolean exception, String message) {
				doLoadContent(contentId);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				try{
					JSONObject jsonObject = new JSONObject(body);

					// -1 when the response has no nextEpisode.
					last_episode = jsonObject.optInt("nextEpisode", -1);

				}catch (JSONException e){
					((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
			}
		});
		apiThread.start();
	}
}
