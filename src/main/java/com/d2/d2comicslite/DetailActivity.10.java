package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
	private List<Episode> listItems;
	private ListView listView;
	private ProgressBar progressBar;
	Context context;
	private ImageView _cover;
	private Handler handler;
	int cover_count;
	int contentId;

	//프리데이 영역
	long freeTime;
	int showType;
	int ticketCheck;
	int ticketTime;
	int[] secTime;
	String[] freeTicket;
	int[] ticketOn;
	int[] ticketOff;
	private View header;

	void doPurchaseBatchCheck() {
		D2Thread thread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/PurchaseBatch_Check", true);
		thread.addParameter("comicsIdx", Integer.toString(contentId));

		if(((D2App)context.getApplicationContext()).isLogined())
		{
			thread.setCookie(((D2App)this.getApplicationContext()).getCookie());
		}
		thread.addParameter("requestType", ((D2App) this.getApplicationContext()).requestType);

		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// 네트워크 오류로 onComplete가 호출되지 않으므로 카운트를 직접 줄임
						cover_count--;
						doFavoriteCheck();	// 또다시 즐겨찾기 판단
					}
				});

				if (context != null && !isFinishing()) {
					alert.show();
				}
			}

			@Override
			public void onComplete(boolean isError, String msg) {
				// cover_count counts requests still in flight, and the overlay hides only when the
				// last one finishes. It is clamped at zero so that an extra decrement cannot leave
				// it negative.
				cover_count--;
				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}
				if (isError) {
					D2Util.debug("error doPurchaseBatchCheck-----" + msg);
				}
			}

			@Override
			public void onSuccess(int code, String reason, String data, HttpResponse response) {
				if (data != null) {
					try {
						JSONObject json = new JSONObject(data);
						int TotalPrice = json.optInt("TotalPrice", 0);
						int EpisodeCount = json.optInt("EpisodeCount", 0);

						// The price dialog appears only when both the price and the episode count
						// are nonzero. A missing field counts as 0.
						if(TotalPrice != 0 && EpisodeCount != 0) {
							//얼마짜린지 보여주는 Dialog
							PurchaseBatchInfoCustomDialog pbicd = new PurchaseBatchInfoCustomDialog(context,EpisodeCount,TotalPrice);

							pbicd.show();
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("일괄구매 확인")
									.setMessage("유료 구매 할 에피소드가 없습니다.")
									.setCancelable(false)
									.setPositiveButton("확인",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.cancel();
												}
											});

							AlertDialog headerAlert = builder.create();
							headerAlert.show();
						}
					} catch (JSONException e) {
						D2Util.debug("json Exception doPurchaseBatchCheck-----" + e.toString());
					}
				}
			}

			@Override
			public void onFail(int code, String reason, String data) {
				// Code 37 is not logged.
				if (code != 37) {
					D2Util.debug("error doPurchaseBatchCheck-----" + ((data != null) ? (reason + "\n" + data) : reason));
				}
			}
		});

		thread.start();
		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the waiting-free ticket state for contentId, then passes positive and negative on to
	 * doShowFreeDay.
	 */
	void doSettingWaitingFreeTicket(final Runnable positive, final Runnable negative) {
		D2Thread thread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/SettingWaitingFreeTicket", true);
		thread.addParameter("comicsIdx", Integer.toString(contentId));

		if(((D2App)context.getApplicationContext()).isLogined())
		{
			thread.setCookie(((D2App)this.getApplicationContext()).getCookie());
		}
		thread.addParameter("requestType", ((D2App) this.getApplicationContext()).requestType);

		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// 네트워크 오류로 onComplete가 호출되지 않으므로 카운트를 직접 줄임
						cover_count--;
						doSettingWaitingFreeTicket(positive, negative);	// 다시 요청
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean isError, String msg) {
				cover_count--;
				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}
				if (isError) {
					D2Util.debug("error doSettingWaitingFreeTicket-----" + msg);
				}
			}

			@Override
			public void onSuccess(int code, String reason, String data, HttpResponse response) {
				D2Util.debug("onSuccess doSettingWaitingFreeTicket-----" + code + "/" + reason + "/" + data + "/");

				try {
					// With a null body, neither positive nor negative is run, so the caller gets
					// no callback.
					if (data != null) {
						JSONObject json = new JSONObject(data);
						// ticketCheck changes only on "0" or "1". Any other value keeps the
						// previous state.
						if(!json.isNull("TICKET_IS_USE")) {
							String check = json.optString("TICKET_IS_USE");

							if (check.equalsIgnoreCase("0")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
								ticketCheck = 0;
							} else if (check.equalsIgnoreCase("1")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
								ticketCheck = 1;
							}
						}

						if(!json.isNull("TICKET_TIME")) {
							ticketTime = json.optInt("TICKET_TIME", -1);
						}else{
							// A missing TICKET_TIME is stored as -1.
							ticketTime = -1;
						}

						doShowFreeDay(positive, negative);
					}
				} catch (JSONException e) {
					D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
					// A parse failure or a failed request runs negative on the handler.
					handler.post(negative);
				}
			}

			@Override
			public void onFail(int code, String reason, String data) {
				D2Util.debug("error doSettingWaitingFreeTicket-----" + ((data != null) ? (reason + "\n" + data) : reason));
				handler.post(negative);
			}
		});

		thread.start();
		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 진행률(%)에 맞는 게이지 이미지 리소스를 반환
	int waitingGauge(int sp){
		int[] gauge = {
				R.drawable.waiting_000
				,R.drawable.waiting_005
				,R.drawable.waiting_010
				,R.drawable.waiting_015
				,R.drawable.waiting_020
				,R.drawable.waiting_025
				,R.drawable.waiting_030
				,R.drawable.waiting_035
				,R.drawable.waiting_040
				,R.drawable.waiting_045
				,R.drawable.waiting_050
				,R.drawable.waiting_055
				,R.drawable.waiting_060
				,R.drawable.waiting_065
				,R.drawable.waiting_070
				,R.drawable.waiting_075
				,R.drawable.waiting_080
				,R.drawable.waiting_085
				,R.drawable.waiting_090
				,R.drawable.waiting_095
				,R.drawable.waiting_100
		};

		// Each 5-point step picks the next image, so 0 to 5 already shows waiting_005 and never
		// waiting_000. For example, 47 gives index 10, which is waiting_050. The last steps are 86
		// to 92 and 93 to 99. 100, and any value below 0 or above 100, shows the full image.
		int i;
		if(sp>-1 && sp<6){
			i=1;
		}else if(sp>=6 && sp<11){
			i=2;
		}else if(sp>=11 && sp<16){
			i=3;
		}else if(sp>=16 && sp<21){
			i=4;
		}else if(sp>=21 && sp<26){
			i=5;
		}else if(sp>=26 && sp<31){
			i=6;
		}else if(sp>=31 && sp<36){
			i=7;
		}else if(sp>=36 && sp<41){
			i=8;
		}else if(sp>=41 && sp<46){
			i=9;
		}else if(sp>=46 && sp<51){
			i=10;
		}else if(sp>=51 && sp<56){
			i=11;
		}else if(sp>=56 && sp<61){
			i=12;
		}else if(sp>=61 && sp<66){
			i=13;
		}else if(sp>=66 && sp<71){
			i=14;
		}else if(sp>=71 && sp<76){
			i=15;
		}else if(sp>=76 && sp<81){
			i=16;
		}else if(sp>=81 && sp<86){
			i=17;
		}else if(sp>=86 && sp<93){
			i=18;
		}else if(sp>=93 && sp<100){
			i=19;
		}else if(sp == 100){
			i=20;
		}else {
			i=20;
		}
		return gauge[i];
	}

	/**
	 * Sets the ticket image, countdown text and gauge in the header from freeTime, then redraws
	 * the visible episode rows.
	 */
	void setShowFreeDay(long currentTime){
		Calendar gapDate = Calendar.getInstance();
		ImageView myTicket = (ImageView) header.findViewById(R.id.waiting_myTicket);

		// Thresholds are milliseconds: 1800000 is 30 minutes, 3600000 is 1 hour, 10800000 is 3
		// hours, 43200000 is 12 hours, 86400000 is 1 day, 172800000 is 2 days, 259200000 is 3
		// days, 604800000 is 7 days and 1209600000 is 14 days. Below 30 minutes ticketOff[0] is
		// shown, and band n uses ticketOn[n-1]. A negative freeTime gives showType 0 and leaves
		// the image as it was.
		if (freeTime >= 0L && freeTime < 1800000L){
			showType = 0;
			myTicket.setImageResource(ticketOff[0]);
		}else if (freeTime >= 1800000L && freeTime < 3600000L) {
			showType = 1;
			myTicket.setImageResource(ticketOn[0]);
		}else if (freeTime >= 3600000L && freeTime < 10800000L) {
			showType = 2;
			myTicket.setImageResource(ticketOn[1]);
		}else if (freeTime >= 10800000L && freeTime < 43200000L) {
			showType = 3;
			myTicket.setImageResource(ticketOn[2]);
		}else if (freeTime >= 43200000L && freeTime < 86400000L) {
			showType = 4;
			myTicket.setImageResource(ticketOn[3]);
		}else if (freeTime >= 86400000L && freeTime < 172800000L) {
			showType = 5;
			myTicket.setImageResource(ticketOn[4]);
		}else if (freeTime >= 172800000L && freeTime < 259200000L) {
			showType = 6;
			myTicket.setImageResource(ticketOn[5]);
		}else if (freeTime >= 259200000L && freeTime < 604800000L) {
			showType = 7;
			myTicket.setImageResource(ticketOn[6]);
		}else if (freeTime >= 604800000L && freeTime < 1209600000L) {
			showType = 8;
			myTicket.setImageResource(ticketOn[7]);
		}else if (freeTime >= 1209600000L) {
			showType = 9;
			myTicket.setImageResource(ticketOn[8]);
		}else{
			showType = 0;
		}

		D2Util.debug("freeTime"+freeTime);

		if(showType != 9) {

			//남은시간 출력
			gapDate.setTimeInMillis(secTime[showType] - freeTime);//남은 시간 계산
			Integer mDay = gapDate.get(Calendar.DAY_OF_MONTH);
			Integer mHour;
			if (mDay > 1) {
				mHour = (mDay - 1) * 24 + gapDate.get(Calendar.HOUR_OF_DAY);
			} else {
				mHour = gapDate.get(Calendar.HOUR_OF_DAY);
			}
			Integer mMin = gapDate.get(Calendar.MINUTE);
			Integer mSec = gapDate.get(Calendar.SECOND);

			ImageView gaugeBar = (ImageView) header.findViewById(R.id.waiting_gauge);
			TextView textView =  (TextView) header.findViewById(R.id.show_free_day_text1);
			// Past the first band, the gauge shows progress inside the current band, from
			// secTime[showType-1] to secTime[showType], so showType must be at least 1 here.
			// freeTicket is indexed up to showType+1, which is 9 at most.
			if(freeTime > secTime[0]) {
				textView.setText(freeTicket[showType+1] + " 티켓 획득까지");
				gaugeBar.setImageResource(waitingGauge((int)(((double)freeTime-secTime[showType-1])/((double)secTime[showType]-secTime[showType-1]) * 100)));
			}else{
				textView.setText(freeTicket[showType+1] + " 티켓 획득까지");
				gaugeBar.setImageResource(waitingGauge((int)(((double)freeTime/secTime[showType])*100)));
			}

			textView =(TextView) header.findViewById(R.id.show_free_day_text2);

			if (mHour < 1) {
				if (mMin > 9) {
					textView.setText(String.format("%02d", mMin) + "분");
				} else {
					textView.setText(String.format("%01d", mMin) + "분");
				}
			} else if (mHour > 0 && mHour < 10) {
				if (mMin > 9) {
					textView.setText(String.format("%01d", mHour) + "시간 " + String.format("%02d", mMin) + "분");
				} else {
					textView.setText(String.format("%01d", mHour) + "시간 " + String.format("%01d", mMin) + "분");
				}
			} else if (mHour >= 10 && mDay < 100) {
				if (mMin > 9) {
					textView.setText(String.format("%02d", mHour) + "시간 " + String.format("%02d", mMin) + "분");
				} else {
					textView.setText(String.format("%02d", mHour) + "시간 " + String.format("%01d", mMin) + "분");
				}
			} else {
				if (mMin > 9) {
					textView.setText(String.format("%03d", mHour) + "시간 " + String.format("%02d", mMin) + "분");
				} else {
					textView.setText(String.format("%03d", mHour) + "시간 " + String.format("%01d", mMin) + "분");
				}
			}

			// Under 30 minutes this replaces the hour text built above with minutes only.
			if (freeTime >= 0L && freeTime < 1800000L) {
				if (mMin > 9) {
					textView.setText(String.format("%02d", mMin) + "분");
				} else {
					textView.setText(String.format("%01d", mMin) + "분");
				}
			}

			// With no usable ticket time, or an unused ticket, the countdown label is hidden and
			// the gauge is drawn full. Only exactly 30 minutes shows the 30-minute message.
			if (freeTime == -1L || ticketCheck == 0) {
				textView.setVisibility(View.VISIBLE);
				TextView textView1;

				if (freeTime == 1800000L) {
					textView.setText("30분 티켓을 사용할 수 있습니다.");
				} else {
					textView.setText("");
				}
				textView1 = (TextView) header.findViewById(R.id.show_free_day_text1);
				textView1.setVisibility(View.INVISIBLE);
				gaugeBar.setImageResource(waitingGauge(100));
			} else {
				textView.setVisibility(View.VISIBLE);
				TextView textView1 = (TextView) header.findViewById(R.id.show_free_day_text1);
				textView1.setVisibility(View.VISIBLE);
			}
		}else{
			//다 모은경우
			TextView textView = (TextView) header.findViewById(R.id.show_free_day_text1);
			textView.setVisibility(View.INVISIBLE);

			// The 14-day message appears only when the ticket is unused and freeTime equals
			// exactly 14 days.
			if (ticketCheck == 0 && freeTime == 1209600000L) {
				textView.setVisibility(View.VISIBLE);
				textView.setText("14일 티켓을 사용할 수 있습니다.");
			}
			textView = (TextView) header.findViewById(R.id.show_free_day_text2);
			textView.setVisibility(View.INVISIBLE);

			ImageView gaugeBar = (ImageView) header.findViewById(R.id.waiting_gauge);
			gaugeBar.setImageResource(waitingGauge(100));
		}

		// This refreshes only the rows on screen. getChildAt takes an index relative to the first
		// visible row, and header rows, whose holder index is 0 or less, are skipped.
		int offset = listView.getFirstVisiblePosition();
		for(int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
			View row = listView.getChildAt(i - offset);
			ViewTypeHolder holder = (ViewTypeHolder)row.getTag();
			if (holder.index > 0) {
				int index = holder.index - listView.getHeaderViewsCount();
				Episode ditem = listItems.get(index);
				setupItemView(row, index);
			}
		}

	}

	public class ViewTypeHolder {
		public TextView title;
		public TextView date;
		public TextView desc;
		public ImageView imageTitle;
		public LinearLayout tag_container;
		public TextView coin_package;

		/**
		 * Position in the list, including header rows.
		 */
		public int index;
	}
}
