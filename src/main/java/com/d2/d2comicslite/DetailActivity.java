/*
 * Shows the detail screen of one comic title: a header with cover art, author, purchase gauge and
 * waiting-ticket gauge above a list of the title's episodes, and lets the user open, buy, rent
 * with a coupon or unlock each episode with a waiting ticket. onCreate reads contentId,
 * contentsType and epidx from the intent. When logged in it first asks for the last-read episode;
 * then doLoadContent fetches the normal episodes and chains doLoadContent2 for the package
 * episodes, which sorts both lists, merges them into listItems with package rows first and fills
 * the header. Tapping a row runs check, then _check, then either checkBuy or a waiting-ticket
 * prompt, and finally view, which hands the chosen list, index and content to the shared
 * application object and starts a viewer activity for a result. Each counted request raises
 * cover_count and its onComplete lowers it, so the progress bar and touch cover hide only at zero,
 * while progressAPI keeps the load, buy and coupon requests from overlapping.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold the state that the loaders, the adapter, the header and the dialogs share. Most
 * of them are filled asynchronously by request callbacks that run through the handler, and read
 * again later by click handlers.
 */
public class DetailActivity extends AppCompatActivity {
	/**
	 * The ListView that hosts the header view at position 0 and one row per entry of listItems
	 * after it, so a ListView position is always one more than the listItems index.
	 */
	private ListView listView; // 회차 리스트
	private View header; // 목록 헤더
	private ListView promoListView; // 프로모션 리스트
	private List<Promotion> promotionItems; // 프로모션 정보 리스트
	/**
	 * The list the EpisodeAdapter draws. The adapter keeps this same reference, so the loaders
	 * clear and refill it in place rather than assigning a new list. It is rebuilt as packageItems
	 * followed by normalItems.
	 */
	private List<Episode> listItems; // 회차 정보 리스트
	/**
	 * Normal episodes, kept apart from packages because view() hands one of the two lists to the
	 * application object together with an index into that list, and setPrevNext computes prev/next
	 * indices per list.
	 */
	private List<Episode> normalItems; // 회차 정보 리스트
	/**
	 * Package episodes, filled by the request with package=1; they are drawn above the normal
	 * episodes and get their own prev/next indices.
	 */
	private List<Episode> packageItems; // 회차 정보 리스트
	/**
	 * Title metadata parsed from the schema_Comics object; it stays null until a load succeeds,
	 * and check, _check, the share methods and viewContentDesc return early while it is null.
	 */
	private Content content;
	private EpisodeAdapter episodeAdapter;
	private PromotionAdapter promotionAdapter;
	/**
	 * The most recent request thread stored by the loaders. onBackPressed, finish and onDestroy
	 * stop only this reference; threads kept in local variables are not reached by those calls.
	 */
	private D2Thread apiThread;
	private Handler handler;
	/**
	 * Set to true when a guarded request starts and back to false in its onComplete.
	 * doLoadContent, doBuyContent and doPurchaseBatch return at once while it is true, and
	 * doGetContinue and doUseCoupon skip their request.
	 */
	private boolean progressAPI;
	private SNSManager snsManager;
	/**
	 * Episode number to open automatically after the first full load. doLoadContent2 resets it to
	 * 0 once it has been looked up, so a later reload does not open it again.
	 */
	int epidx;
	int contentId;
	/**
	 * Number of the episode marked with the footmark tag; -1 means unknown. It is set from
	 * nextEpisode in _getLast, by view() when a viewer starts, and from the viewer's result in
	 * onActivityResult.
	 */
	int last_episode = -1;
	/**
	 * Episode the user tried to open while logged out. After a successful login reload,
	 * doLoadContent2 finds the fresh row with the same number, opens it through check and clears
	 * this field.
	 */
	Episode reservation_episode;
	/**
	 * true shows newest episodes first (descending number). sort_read is a one-shot flag: on the
	 * first load an unread title switches to oldest first, and every later load keeps the user's
	 * choice.
	 */
	boolean sort_recent = true;
	boolean sort_read = true;
	boolean next_invisible_checked = false;
	boolean favo_check = false;
	private ProgressBar progressBar;
	AlertDialog buyDialog = null;
	/**
	 * -1 until doComicsCTCnt stores the server value; hideImageButton shows the CT button only
	 * once the value is known.
	 */
	int ct_cnt = -1;
	boolean show_sns = false; // sns 표시
	RelativeLayout sns_container;

	DetailActivity.AdapterSpinner1 adapterSpinner1;
	Spinner spinner1;
	RelativeLayout guideView;
	View world_link;
	Context context;
	RelativeLayout gauge_con;
	LinearLayout show_free_day_con;
	private ImageView _cover;
	private List<ImageView> imageViewList;
	/**
	 * Request code that matches the literal 77 passed to startActivityForResult by both login
	 * alerts and handled in onActivityResult.
	 */
	final int loginRequestCode = 77;
	/**
	 * -1 until doSettingWaitingFreeTicket reads TICKET_IS_USE; 0 for "0" and 1 for "1".
	 * doShowFreeDay chooses how it computes freeTime from this value.
	 */
	int ticketCheck;
	/**
	 * Number of counted requests still running. Each one adds 1 after it starts and subtracts 1 in
	 * onComplete; a value at or below zero is reset to 0 and hides the cover. The retry buttons
	 * subtract 1 before calling again, because the repeated call adds 1 of its own.
	 */
	int cover_count;
	RelativeLayout main_container;
	/**
	 * Orders episodes by number from highest to lowest; for example numbers 3, 7, 5 sort to 7, 5,
	 * 3. Reversing the sorted list gives the oldest-first order.
	 */
	private static final Comparator<Episode> episodeComparator = new Comparator<Episode>() {

		@Override
		public int compare(Episode object1, Episode object2) {
			return object1.no > object2.no ? -1 : (object1.no < object2.no ? 1 : 0);
		}

	};

	/**
	 * Sale tags indexed by discountRate / 5, clamped to 0..20 in EpisodeAdapter. Indices 0 and 1
	 * both give the 5% image, so a rate of 0..9 shows that tag; a rate of 37 gives index 7 and
	 * tag_sale_35.
	 */
	private int[] discount_res = new int[] { R.drawable.tag_sale_05, R.drawable.tag_sale_05, R.drawable.tag_sale_10, R.drawable.tag_sale_15,
			R.drawable.tag_sale_20, R.drawable.tag_sale_25, R.drawable.tag_sale_30, R.drawable.tag_sale_35, R.drawable.tag_sale_40, R.drawable.tag_sale_45,
			R.drawable.tag_sale_50, R.drawable.tag_sale_55, R.drawable.tag_sale_60, R.drawable.tag_sale_65, R.drawable.tag_sale_70, R.drawable.tag_sale_75,
			R.drawable.tag_sale_80, R.drawable.tag_sale_85, R.drawable.tag_sale_90, R.drawable.tag_sale_95, R.drawable.tag_sale_100 };

	/**
	 * Labels for the ticket being earned: index 0 means none, and indices 1..9 line up with
	 * secTime, ticketOn and ticketOff at indices 0..8. setShowFreeDay reads freeTicket[showType +
	 * 1] as the next ticket to earn.
	 */
	String[] freeTicket = new String[] { "없음", "30분", "1시간", "3시간", "12시간", "1일", "2일", "3일", "7일", "14일" };
	int showType = 0;
	/**
	 * Waiting thresholds in milliseconds, ascending from 30 minutes (1,800,000) to 14 days
	 * (1,209,600,000); every value fits in an int.
	 */
	int[] secTime = new int[] { 30 * 60 * 1000, 60 * 60 * 1000, 180 * 60 * 1000, 720 * 60 * 1000, 1440 * 60 * 1000, 2 * 1440 * 60 * 1000,
			3 * 1440 * 60 * 1000, 7 * 1440 * 60 * 1000, 14 * 1440 * 60 * 1000 };
	/**
	 * Earned-ticket images, parallel to secTime: index 0 is the 30-minute ticket and index 8 the
	 * 14-day ticket.
	 */
	int[] ticketOn = new int[] { R.drawable.waiting_ticket_30m, R.drawable.waiting_ticket_1h, R.drawable.waiting_ticket_3h,
			R.drawable.waiting_ticket_12h, R.drawable.waiting_ticket_1d, R.drawable.waiting_ticket_2d, R.drawable.waiting_ticket_3d,
			R.drawable.waiting_ticket_7d, R.drawable.waiting_ticket_14d };
	/**
	 * Not-yet-earned ticket images with the same indices as ticketOn.
	 */
	int[] ticketOff = new int[] { R.drawable.waiting_ticket_30m_off, R.drawable.waiting_ticket_1h_off, R.drawable.waiting_ticket_3h_off,
			R.drawable.waiting_ticket_12h_off, R.drawable.waiting_ticket_1d_off, R.drawable.waiting_ticket_2d_off, R.drawable.waiting_ticket_3d_off,
			R.drawable.waiting_ticket_7d_off, R.drawable.waiting_ticket_14d_off };
	/**
	 * Waiting time collected so far, in milliseconds; -1 until doShowFreeDay sets it. It is
	 * compared with secTime and, after division by 1000, with an episode's episode_remain_time in
	 * seconds.
	 */
	long freeTime;
	/**
	 * Waiting time from TICKET_TIME, in seconds; -1 when the server omits it. When ticketCheck is
	 * 0 it becomes freeTime after multiplying by 1000.
	 */
	int ticketTime;
	int user_ct;
	/**
	 * Starts with the intent value and is replaced by the server's value after a load. view()
	 * opens the novel viewer for 3, the public viewer for 4 and the webtoon viewer otherwise;
	 * values above 0 enable the waiting-ticket header, and only 3 enables the CT panel.
	 */
	int contentsType;

	/**
	 * Opens the promotion content dialog only when at least one of the two condition flags equals
	 * 1; otherwise a tap on the promotion row does nothing.
	 */
	void proCheck(Promotion promo_items) {
		if (promo_items.condition1_check == 1 || promo_items.condition2_check == 1) {
			PromotionContentCustomDialog d = new PromotionContentCustomDialog(context, promo_items);
			d.show();
		}
	}

	/**
	 * Sets every badge of one row from its episode's flags. It runs from getView, after ticket
	 * updates and after the viewer returns. Rows are recycled, so each badge must be set to both
	 * its shown and hidden state. The package and normal branches apply several checks in a row
	 * where later checks override earlier ones, so changing their order changes what is drawn.
	 */
	void setupItemView(View v, int position) {
		final Episode item = listItems.get(position);

		View tag_footmark = v.findViewById(R.id.tag_footmark); // 마지막 확인한 회차 표시
		if (item.no == last_episode) {
			tag_footmark.setVisibility(View.VISIBLE);
		} else {
			tag_footmark.setVisibility(View.INVISIBLE);
		}
		View rent_container = v.findViewById(R.id.rent_container);
		// The rent container and the coupon badge are hidden first, so a recycled row does not
		// keep them from the episode it showed before.
		rent_container.setVisibility(View.INVISIBLE);
		View rent = v.findViewById(R.id.coupon);
		rent.setVisibility(View.INVISIBLE);

		RelativeLayout rock_container = (RelativeLayout) v.findViewById(R.id.rock_container);
		ImageView rock_img = (ImageView) v.findViewById(R.id.rock_img);
		ImageView rock_bg = (ImageView) v.findViewById(R.id.rock_bg);
		RelativeLayout coin_container = (RelativeLayout) v.findViewById(R.id.coin_container); // 남은시간 회색 코인
		RelativeLayout coin_container2 = (RelativeLayout) v.findViewById(R.id.coin_container2); // 노란색 코인

		ImageView ticket_image = (ImageView) v.findViewById(R.id.ticket_image); // 티켓 비표시
		// The waiting-ticket icon is hidden here and shown again only by the normal-episode
		// branches below.
		ticket_image.setVisibility(View.INVISIBLE);
		ImageView free_buy = (ImageView) v.findViewById(R.id.free_or_buy);
		ImageView tag_package = (ImageView) v.findViewById(R.id.tag_package);
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.container);

		View package_coin_container = v.findViewById(R.id.package_coin_container);

		// Package rows get a grey background, a package tag and a package price box; the
		// normal-row coin badges and purchase tag are hidden.
		if (item.isPackage) { // 패키지 일때
			linearLayout.setBackgroundColor(Color.parseColor("#f1f1ef")); // 패키지 배경
			tag_package.setVisibility(View.VISIBLE); // 패키지 명시 태그 표시

			package_coin_container.setVisibility(View.VISIBLE); // 패키지 가격 표시 컨테이너
			rock_container.setVisibility(View.INVISIBLE);
			coin_container.setVisibility(View.INVISIBLE); // 남은시간 회색 코인 비표시
			coin_container2.setVisibility(View.INVISIBLE); // 노란색 코인 비표시
			free_buy.setVisibility(View.INVISIBLE); // 구매 상태 태그 비표시

			// A lock is shown when the package is unpaid and priced, or when a countdown is still
			// running. The next two checks remove it again for an expired countdown or a zero
			// price.
			if (!item.got && item.priceCoin > 0 || item.set_dday && item.dday > 0) { // 잠금 표시 조건
				rock_img.setVisibility(View.VISIBLE);
				rock_bg.setVisibility(View.VISIBLE);
			} else {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			// An expired countdown removes the lock even when the package is unpaid. For example
			// priceCoin 5, got false, set_dday true and dday 0: the check above shows the lock
			// because the price is above zero, and this check hides it.
			if (item.set_dday && item.dday <= 0) {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			if (item.priceCoin == 0) {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			ImageView package_coin_bg = (ImageView) v.findViewById(R.id.package_coin_bg); // 패키지 코인 태그 배경
			// An owned package shows the purchased tag in place of its price and never shows a
			// lock; a rented one also shows its expiry text.
			if (item.got) { // 패키지 가지고있는 거.
				package_coin_container.setVisibility(View.INVISIBLE); // 패키지 가격 표시 컨테이너 비표시
				free_buy.setVisibility(View.VISIBLE); // 구매 상태 태그 표시
				free_buy.setImageResource(R.drawable.tag_buy2); // 구매한 episode 표시
				TextView coin_package = (TextView) v.findViewById(R.id.coin_package); // 패키지 코인 숫자
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);

				if (item.rent) {
					TextView rent_day = (TextView) v.findViewById(R.id.rent_day);
					rent_day.setText(item.rent_expired_date);
					rent_container.setVisibility(View.VISIBLE);
					rent.setVisibility(View.INVISIBLE);
				}
			}

			else if (item.coupon_id > 0 && !item.rent && item.coupon_type == 0) {

				// An unused coupon of type 0 on a package that is not rented shows the coupon
				// badge instead of the price.
				rent.setVisibility(View.VISIBLE);
				package_coin_container.setVisibility(View.INVISIBLE);

			} else {

				/* 패키지 아이템 중 구매한 경우가 아니고 계산해야되는 부분 */
				rent.setVisibility(View.INVISIBLE);
				// An unowned package with no coupon shows its coin price in the package badge.
				package_coin_bg.setImageResource(R.drawable.tagbg_coin_package02);
				TextView coin_package = (TextView) v.findViewById(R.id.coin_package); // 패키지 코인 숫자
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) coin_package.getLayoutParams();
				param.rightMargin = (int) D2Util.dipToPixels(context, 13);
				coin_package.setLayoutParams(param);
				// One-digit prices get a 20dp right margin instead of 13dp, so a price of 7 uses
				// 20dp and a price of 12 keeps 13dp.
				if (item.priceCoin < 10) {
					param.rightMargin = (int) D2Util.dipToPixels(context, 20);
					coin_package.setText(String.valueOf(item.priceCoin));
					coin_package.setLayoutParams(param);
				} else
					coin_package.setText(String.valueOf(item.priceCoin));

			}

		}

		else { // 패키지 아닌 일반 일때

			// Normal rows reset the background and package badges that a recycled package row may
			// have set.
			linearLayout.setBackgroundColor(Color.parseColor("#ffffff")); // 일반 배경
			tag_package.setVisibility(View.INVISIBLE); // 패키지 명시 태그 비표시
			package_coin_container.setVisibility(View.INVISIBLE); // 패키지 가격 컨테이너 비표시

			free_buy.setVisibility(View.VISIBLE); // 구매 상태 태그 표시

			// A priced, unowned episode whose countdown has not expired shows either the coupon
			// badge (type-0 coupon, not rented) or the yellow coin with its price; every other
			// case hides both coin badges.
			if (!item.got && item.priceCoin > 0 && (!item.set_dday || (item.set_dday && item.dday > 0))) {

				if (item.coupon_id > 0 && !item.rent && item.coupon_type == 0) {

					coin_container.setVisibility(View.INVISIBLE); // 남은시간 회색 코인 비표시
					coin_container2.setVisibility(View.INVISIBLE);
					free_buy.setVisibility(View.INVISIBLE);
					rent.setVisibility(View.VISIBLE);

				} else {

					coin_container.setVisibility(View.INVISIBLE); // 남은시간 회색 코인 비표시
					coin_container2.setVisibility(View.VISIBLE); // 에피소드 구매 코인 표시
					TextView coin2 = (TextView) v.findViewById(R.id.coin2); // 에피소드 구매 코인 숫자
					coin2.setText(String.valueOf(item.priceCoin));
					free_buy.setVisibility(View.INVISIBLE); // free or buy 비표시
				}
			} else {
				coin_container.setVisibility(View.INVISIBLE); // 남은시간 회색 코인 비표시
				coin_container2.setVisibility(View.INVISIBLE); // 에피소드 구매 코인 비표시
			}

			// A running countdown writes dday into its text and uses 15dp bottom padding on the
			// grey coin box; otherwise the padding is 38dp. rock_container is hidden in both
			// branches.
			if (!item.got && item.set_dday && item.dday > 0) {
				rock_container.setVisibility(View.INVISIBLE);

				TextView text_dday = (TextView) v.findViewById(R.id.text_dday);
				text_dday.setText(item.dday + "");
				coin_container.setPadding(0, 0, 0, (int) D2Util.dipToPixels(context, 15));
			} else {
				rock_container.setVisibility(View.INVISIBLE);
				coin_container.setPadding(0, 0, 0, (int) D2Util.dipToPixels(context, 38));
			}

			if (!item.got && item.priceCoin > 0 && (!item.set_dday || (item.set_dday && item.dday > 0))) {

				if (item.coupon_id > 0 && !item.rent && item.coupon_type == 0) {

					rock_container.setVisibility(View.INVISIBLE);
				}

			}

			// The lock follows the same rule as for packages: unpaid and priced, or a countdown
			// still running; an expired countdown clears it again just below.
			if ((!item.got && item.priceCoin > 0) || (item.set_dday && item.dday > 0)) {

				rock_img.setVisibility(View.VISIBLE);
				rock_bg.setVisibility(View.VISIBLE);
			} else {
				rock_img.setVisibility(View.INVISIBLE); // 잠금 이미지 비표시
				rock_bg.setVisibility(View.INVISIBLE);
			}

			if (item.set_dday && item.dday <= 0) {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			// 여기 아래 부분은 에피소드가 구매한 정보가 없는 곳 이다.

			if (!item.got) {

				// For an unowned episode with a waiting time, the ticket icon compares the waiting
				// time in seconds with the seconds collected (freeTime / 1000). For example
				// episode_remain_time 3600 and freeTime 5,400,000 give r_t 5400, so the earned
				// 1-hour image is shown; with freeTime 1,200,000 the "off" image is shown.
				if (item.episode_remain_time > 0) {
					ticket_image.setVisibility(View.VISIBLE);
					// 대기 시간별 티켓 이미지: 남은 무료 시간(초)이 충분하면 on, 아니면 off
					long r_t = freeTime / 1000;
					// An unknown freeTime stays -1, which is below every case threshold, so every
					// known case shows its "off" image.
					if (freeTime == -1)
						r_t = -1;
					// Each case is one secTime entry in seconds and uses the ticket images at the
					// same index. A waiting time not listed leaves the icon visible with whatever
					// image it already had.
					switch (item.episode_remain_time) {
					case 1800:
						if (r_t >= 1800)
							ticket_image.setImageResource(ticketOn[0]);
						else
							ticket_image.setImageResource(ticketOff[0]);
						break;
					case 3600:
						if (r_t >= 3600)
							ticket_image.setImageResource(ticketOn[1]);
						else
							ticket_image.setImageResource(ticketOff[1]);
						break;
					case 10800:
						if (r_t >= 10800)
							ticket_image.setImageResource(ticketOn[2]);
						else
							ticket_image.setImageResource(ticketOff[2]);
						break;
					case 43200:
						if (r_t >= 43200)
							ticket_image.setImageResource(ticketOn[3]);
						else
							ticket_image.setImageResource(ticketOff[3]);
						break;
					case 86400:
						if (r_t >= 86400)
							ticket_image.setImageResource(ticketOn[4]);
						else
							ticket_image.setImageResource(ticketOff[4]);
						break;
					case 172800:
						if (r_t >= 172800)
							ticket_image.setImageResource(ticketOn[5]);
						else
							ticket_image.setImageResource(ticketOff[5]);
						break;
					case 259200:
						if (r_t >= 259200)
							ticket_image.setImageResource(ticketOn[6]);
						else
							ticket_image.setImageResource(ticketOff[6]);
						break;
					case 604800:
						if (r_t >= 604800)
							ticket_image.setImageResource(ticketOn[7]);
						else
							ticket_image.setImageResource(ticketOff[7]);
						break;

					case 1209600:
						if (r_t >= 1209600)
							ticket_image.setImageResource(ticketOn[8]);
						else
							ticket_image.setImageResource(ticketOff[8]);
						break;
					default:
						break;
					}

				}

			}

			// An owned episode shows the purchased tag and no lock. A rental shows its expiry date
			// in place of the tag; a rental with coupon_id 0 instead shows the price coin and the
			// generic ticket icon and hides the rent container.
			if (item.got) { // 구매 처리.
				free_buy.setImageResource(R.drawable.tag_buy2); // 구매한 episode 표시

				rock_img.setVisibility(View.INVISIBLE); // 구매한 회차의 잠금 비표시
				rock_bg.setVisibility(View.INVISIBLE);

				if (item.rent) {
					TextView rent_day = (TextView) v.findViewById(R.id.rent_day);
					D2Util.debug("rent_expired_date:" + item.rent_expired_date);
					rent_day.setText(item.rent_expired_date);
					rent_container.setVisibility(View.VISIBLE);
					free_buy.setVisibility(View.INVISIBLE); // free or buy 비표시
					coin_container.setVisibility(View.INVISIBLE); // 남은시간 회색 코인 비표시

					rent.setVisibility(View.INVISIBLE);

					if (item.coupon_id == 0) {

						rent_container.setVisibility(View.INVISIBLE); // 렌트 컨테이너는 표시 되지 않고

						coin_container2.setVisibility(View.VISIBLE); // 에피소드 구매 코인 표시
						TextView coin2 = (TextView) v.findViewById(R.id.coin2); // 에피소드 구매 코인 숫자
						coin2.setText(String.valueOf(item.priceCoin));
						ticket_image.setVisibility(View.VISIBLE);
						ticket_image.setImageResource(R.drawable.waiting_ticket_on);
					}
				}

			} else { // 구매하지 않음.
				// An unowned episode that is free (price 0 or countdown finished) shows the free
				// tag and has its lock and ticket icon hidden.
				if (item.priceCoin == 0 || (item.set_dday && item.dday <= 0)) { // 무료회차
					free_buy.setImageResource(R.drawable.tag_free2); // free 표시

					rock_img.setVisibility(View.INVISIBLE); // 무료회차일때 잠금 비표시
					rock_bg.setVisibility(View.INVISIBLE);

					ticket_image.setVisibility(View.INVISIBLE);
				}

			}

		}

		// The bookmark tag is set for both row kinds from episode.bookmark.
		ImageView tag_bookmark = (ImageView) v.findViewById(R.id.bookmark); // 북마크 설정되었으면 이미지 보임
		if (item.bookmark)
			tag_bookmark.setVisibility(View.VISIBLE);
		else
			tag_bookmark.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Asks the running request thread to stop before the default back handling leaves the
		// screen.
		if (apiThread != null)
			apiThread.doStop();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The SNS manager keeps its own state in the same bundle as the activity.
		snsManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Refreshes the server-side header each time the screen comes back, for example after
		// buying coins in the shop or returning from login.
		super.onResume();
		// Logged-in users get the purchase gauge, the favourite state and, for contentsType above
		// 0, the waiting-ticket state; logged-out users see the login hint in the ticket area
		// instead.
		if (((D2App) context.getApplicationContext()).isLogined()) {
			doGetPurchaseEpisodeCount();
			doFavoriteCheck();
			gauge_con.setVisibility(View.VISIBLE);
			D2Util.debug("contentsType" + contentsType);
			if (contentsType > 0) {
				show_free_day_con.setVisibility(View.VISIBLE);
				// Both callbacks are empty because only the header update that doShowFreeDay makes
				// in its onComplete is wanted here.
				doSettingWaitingFreeTicket(new Runnable() {
					@Override
					public void run() {
					}
				}, new Runnable() {

					@Override
					public void run() {
					}
				});
			} else
				show_free_day_con.setVisibility(View.GONE);
		} else {
			gauge_con.setVisibility(View.GONE);
			show_free_day_con.setVisibility(View.VISIBLE);
			TextView show_free_day_text = (TextView) header.findViewById(R.id.show_free_day_text1);
			show_free_day_text.setText("로그인 시 티켓을 사용할 수 있습니다.");
			TextView show_free_day_text2 = (TextView) header.findViewById(R.id.show_free_day_text2);
			show_free_day_text2.setText("");
		}
		// The CT count is refreshed for every user, logged in or not, and the SNS manager is
		// resumed after it.
		doComicsCTCnt();
		snsManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		snsManager.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees the header bitmaps and every row bitmap before the activity goes away. The
		// try/catch lets super.onDestroy run even when onCreate returned early because the image
		// cache was missing, in which case header and imageViewList are still null and the first
		// lookup throws.
		try {

			if (apiThread != null)
				apiThread.doStop();
			if (snsManager != null)
				snsManager.onDestroy();

			// To prevent memory leaks
			ImageView im = (ImageView) header.findViewById(R.id.imageMain);
			Drawable drawable = im.getDrawable();
			// The ImageView is cleared before its bitmap is recycled, so the view does not keep
			// drawing a recycled bitmap.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				((ImageView) im).setImageBitmap(null);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null)
					bitmap.recycle();
				D2Util.debug("DetailActivity : header bitmap1 release");
			}
			im = (ImageView) header.findViewById(R.id.image_bg);
			drawable = im.getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable) {
				((ImageView) im).setImageBitmap(null);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null)
					bitmap.recycle();
				D2Util.debug("DetailActivity : header bitmap2 release");
			}

			// imageViewList holds every row image view the adapter ever created, not just the
			// visible ones, so each of their bitmaps is released.
			for (int i = 0; i < imageViewList.size(); i++) {
				im = imageViewList.get(i);
				drawable = im.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					((ImageView) im).setImageBitmap(null);
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null)
						bitmap.recycle();
					D2Util.debug("DetailActivity : bitmap release");
				}
			}
			imageViewList.clear();
			imageViewList = null;
		} catch (Exception e) {
		}

		super.onDestroy();

		System.gc();

	}

	@Override
	public void finish() {
		// Stops the running request and then plays the slide-back animation after the default
		// finish.
		if (apiThread != null)
			apiThread.doStop();

		super.finish();

		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);

	}

    /**
     * Tag object for the header (index 0) and for each episode row. index holds the ListView
     * position (header count plus adapter index), so code can tell the header from rows and map
     * back with index - getHeaderViewsCount().
     */
    public class ViewTypeHolder {
        public int index;
        public TextView title;
        public TextView coin_package;
        public TextView desc;
        public ImageView imageTitle;
        public TextView date;
        public LinearLayout tag_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an image cache the screen closes without animation and no setup below runs;
        // onDestroy then relies on its try/catch.
        if(DownloadManager.getImageCache() == null)
        {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Filled by EpisodeAdapter whenever it inflates a row, and read by view() and onDestroy to
        // release bitmaps.
        imageViewList = new ArrayList<ImageView>();

        snsManager = new SNSManager(this);

        snsManager.onCreate(savedInstanceState);


        setContentView(R.layout.activity_detail);

        // The -1 values mean the waiting-ticket state is unknown until doSettingWaitingFreeTicket
        // and doShowFreeDay answer.
        cover_count = 0;
        ticketCheck = -1;
        ticketTime = -1;
        freeTime = -1;

        context = this;
        handler = new Handler();
        progressAPI = false;
        listItems    = new ArrayList<Episode>();
        normalItems  = new ArrayList<Episode>();
        packageItems = new ArrayList<Episode>();
        promotionItems = new ArrayList<Promotion>();

        Bundle b = getIntent().getExtras();

        // Bundle.getInt returns 0 for a missing key, so a missing epidx means no episode is opened
        // automatically.
        contentId = b.getInt("contentId");
        contentsType = b.getInt("contentsType");
        epidx = b.getInt("epidx");

        TextView title = (TextView) findViewById(R.id.TopTitle);
        title.setText("");
        title.setVisibility(View.INVISIBLE);

        ImageView back = (ImageView) findViewById(R.id.NaviBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });


        //// 알람
        ImageView btn2 = (ImageView)findViewById(R.id.alarm);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                D2Util.debug("푸시");
                // The alarm button needs login; when the stored push tag is "alarm_push" it
                // toggles the title alarm, otherwise it asks the user to enable push and refreshes
                // the tag through doAlarmData.
                if(((D2App)context.getApplicationContext()).isLogined()) {

                    if(D2Util.getBelnoVexAlarmTag().equals("alarm_push"))
                    {
                        doAlarmContentData();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("알람설정 확인").setMessage("서비스를 이용하려면 설정에서 푸시알람을 ON으로 하여주십시오.").setCancelable(false).setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        doAlarmData();
                                    }
                                });

                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                }
                else showLoginAlert();
            }
        });
        // The alarm button is hidden, though its icon is still updated by setupContent and
        // onAlarm.
        btn2.setVisibility(View.GONE);


        //// 링크
        ImageView btn = (ImageView)findViewById(R.id.youtube);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The movie button only opens a VIEW intent when the title is loaded and has a
                // non-empty movie_url.
                if(content != null)
                {

                    if (content.movie_url != null && content.movie_url.length()>0)
                    {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(content.movie_url)));
                    }

                }
            }
        });
        btn.setVisibility(View.INVISIBLE);

        /// SNS
        show_sns  = false;
        // The SNS panel starts hidden and the share button toggles it; the share button itself is
        // hidden, so the panel is only reachable through other callers.
        sns_container  = (RelativeLayout)findViewById(R.id.sns_container);
        sns_container.setVisibility(View.INVISIBLE);

        ImageView btnShare = (ImageView)findViewById(R.id.share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_sns = !show_sns;
                if(show_sns) {
                    sns_container.setVisibility(View.VISIBLE);
                }
                else {
                    sns_container.setVisibility(View.INVISIBLE);
                }
            }
        });
        btnShare.setVisibility(View.INVISIBLE);

        ImageView btn1 = (ImageView)findViewById(R.id.facebook);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFacebook();
            }
        });

        ImageView btn3 = (ImageView)findViewById(R.id.twitter);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTwitter();
            }
        });

        ImageView btn4 = (ImageView)findViewById(R.id.kakaotalk);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKakao();
            }
        });

        // The touch cover and progress bar stay up from the start until the first counted requests
        // finish.
        _cover = (ImageView)findViewById(R.id.UserNotAction);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        _cover.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        ImageView toTop = (ImageView)findViewById(R.id.btn_top);
        toTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setSelection(0);
            }
        });


        listView = (ListView) findViewById(R.id.listView);

        LayoutInflater layoutInflater =  getLayoutInflater();
        // The header is inflated without a parent so it can be added to the ListView with
        // addHeaderView.
        header = layoutInflater.inflate(R.layout.detail_list_item_header3, null, false);

        // Index 0 marks the header, so the row-refresh loops skip it.
        ViewTypeHolder viewTypeHolder = new ViewTypeHolder();
        viewTypeHolder.index = 0;
        header.setTag(viewTypeHolder);

        // The header image height is 47.5% of the screen width and its width is the screen width
        // less 20dp; for a 1080 px wide screen that is a height of 513 px.
        int height = (int) (((D2App) getApplicationContext()).screenWidth * 0.475f);
        int width = ((D2App) getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(context, 20);

        RelativeLayout bg_top = (RelativeLayout)header.findViewById(R.id.bg_top);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        bg_top.setLayoutParams(layoutParams);

        ImageView imageView = (ImageView)header.findViewById(R.id.image_bg);
        // ImageViewTag records the size each image is meant for and the URL that was loaded, which
        // onActivityResult reads back to reload the image.
        ImageViewTag tag = new ImageViewTag();
        imageView.setTag(tag);
        tag.width = width;
        tag.height = height;


        // Tapping the background image toggles the detail icon and the CT button through
        // hideImageButton.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideImageButton();
            }
        });

        // The cover image is 70 x 102dp, the same size as the row thumbnails.
        imageView = (ImageView)header.findViewById(R.id.imageMain);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        tag.width = (int)D2Util.dipToPixels(context, 70);
        tag.height = (int)D2Util.dipToPixels(context, 102);


        // The header must be added before setAdapter is called; from then on row positions are
        // shifted by one, which onItemClick accounts for.
        listView.addHeaderView(header);

        // The link box sits at 60% of the header height plus 52dp from the top; for a 513 px
        // header that is 307 px plus 52dp.
        int topmargin = (int)(height*0.6f) + (int)D2Util.dipToPixels(context, 52);

        world_link = findViewById(R.id.link_container);
        RelativeLayout.LayoutParams w_params = (RelativeLayout.LayoutParams) world_link.getLayoutParams();
        w_params.setMargins(0, topmargin, (int)D2Util.dipToPixels(context, 35), 0);
        world_link.setLayoutParams(w_params);

        // Opens a new detail screen for the linked title with the same contentsType and epidx,
        // leaving this one on the back stack.
        world_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(content != null && content.world_link > 0)
                {
                    Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("contentId", content.world_link);
                    b.putInt("contentsType", contentsType);
                    b.putInt("epidx", epidx);
                    intent.putExtras(b);
                    startActivity(intent);
                    overridePendingTransition(R.anim.out_to_left,
                            R.anim.in_from_right);
                }
            }
        });
        // Hidden until setupContent finds a positive world_link; the close button hides it again.
        world_link.setVisibility(View.INVISIBLE);

        View btn_close = findViewById(R.id.btn_close);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                world_link.setVisibility(View.INVISIBLE);
            }
        });



        // Each age button opens the related version of the title only when that version's id is
        // positive and differs from the current title's index.
        ImageView ageView = (ImageView)header.findViewById(R.id.age_all);
        ageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null)
                {
                    D2Util.debug("연령" + content.relatedComicIdx_allVersion);
                    if(content.relatedComicIdx_allVersion > 0 && content.relatedComicIdx_allVersion != content.index)
                    {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("contentId", content.relatedComicIdx_allVersion);
                        b.putInt("contentsType", contentsType);
                        b.putInt("epidx", epidx);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(R.anim.out_to_left,
                                R.anim.in_from_right);
                    }
                }
            }
        });
        ageView = (ImageView)header.findViewById(R.id.age_15);
        ageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null)
                {
                    D2Util.debug("연령" + content.relatedComicIdx_15Version);
                    if(content.relatedComicIdx_15Version > 0 && content.relatedComicIdx_15Version != content.index)
                    {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("contentId", content.relatedComicIdx_15Version);
                        b.putInt("contentsType", contentsType);
                        b.putInt("epidx", epidx);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(R.anim.out_to_left,
                                R.anim.in_from_right);
                    }
                }
            }
        });
        ageView = (ImageView)header.findViewById(R.id.age_19);
        ageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null)
                {
                    D2Util.debug("연령" + content.relatedComicIdx_19Version);
                    if(content.relatedComicIdx_19Version > 0 && content.relatedComicIdx_19Version != content.index)
                    {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("contentId", content.relatedComicIdx_19Version);
                        b.putInt("contentsType", contentsType);
                        b.putInt("epidx", epidx);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(R.anim.out_to_left,
                                R.anim.in_from_right);
                    }
                }
            }
        });

        View btn_first = header.findViewById(R.id.button_first);
        btn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing to open while the episode list is empty
                if(listItems.isEmpty()) {
                    return;
                }
                // Newest-first order puts the lowest-numbered normal episode at the end of
                // listItems. In oldest-first order, index 0 is used, which is a package row when
                // packages exist.
                Episode episode;
                if(sort_recent) {
                    episode = listItems.get(listItems.size() - 1);
                }
                else {
                    episode = listItems.get(0);
                }
                check(episode);
            }
        });
        View btn_con = header.findViewById(R.id.btn_continue);
        btn_con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContinue();
            }
        });

        // favo_check is still false here, so the button starts with the off image; doFavoriteCheck
        // sets the real state later.
        ImageView btn_favo = (ImageView)header.findViewById(R.id.btn_favo);
        if(favo_check){
            btn_favo.setImageResource(R.drawable.lnb_04_on);
        }
        else btn_favo.setImageResource(R.drawable.lnb_04);
        // Toggling the favourite needs login; otherwise the login alert opens.
        btn_favo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((D2App)context.getApplicationContext()).isLogined())
                {
                    doFavoriteContentData();
                }
                else showLoginAlert();
            }
        });


        // The detail icon opens the info dialog only after content has loaded.
        ImageView imageView2 = (ImageView)header.findViewById(R.id.detail);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContentDesc();
            }
        });

        {
            // The share icon opens the share dialog, which reads content.thumbnailD; a tap before
            // content has loaded is not guarded here.
            ImageView imageView3 = (ImageView) header.findViewById(R.id.info_share);
            imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareCustomDialog dialog = new ShareCustomDialog(DetailActivity.this.context);
                    dialog.show();
                }
            });
        }

        // The gauge shows the purchased share of paid episodes; the free-day container below it is
        // sized to 25% of the screen width.
        gauge_con = (RelativeLayout)header.findViewById(R.id.gauge);
        show_free_day_con = (LinearLayout)header.findViewById(R.id.show_free_day_con);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(((D2App) getApplicationContext()).screenWidth * 0.25f));
        show_free_day_con.setLayoutParams(lp);



        // Logged-out users see neither box at first; logged-in users get the purchase gauge loaded
        // now, and onResume loads it again.
        if(!((D2App)context.getApplicationContext()).isLogined()) {

            gauge_con.setVisibility(View.GONE);
            show_free_day_con.setVisibility(View.GONE);
        }
        else {
            doGetPurchaseEpisodeCount();
        }

        {
            // Tapping the gauge asks the server for the price of buying every remaining paid
            // episode.
            gauge_con.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPurchaseBatchCheck();
                }
            });
        }

        TextView textView4 = (TextView)header.findViewById(R.id.Title);
        textView4.setText("");
        TextView textView5 = (TextView)header.findViewById(R.id.Author);
        textView5.setText("");


        episodeAdapter = new EpisodeAdapter(this, listItems);
        listView.setAdapter(episodeAdapter);
        // i is the ListView position; 0 is the header, so a row at position i shows listItems[i -
        // 1].
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(i > 0)
                {
                    Episode episode = listItems.get(i - 1);
                    check(episode);
                }
            }
        });
        // The header stays invisible until setupContent runs with a parsed title.
        header.setVisibility(View.INVISIBLE);


        // Promotions load alongside the episodes and highlight the promo button when any exist.
        doPromotionListLoad();

        // Logged-in users first fetch the last-read episode; _getLast starts doLoadContent from
        // both its onComplete and its onNetworkCheck, so the list loads either way.
        if(((D2App)context.getApplicationContext()).isLogined()) {
            _getLast(contentId);
        }
        else doLoadContent(contentId);



    }

    void hideImageButton()
    {
        // Toggles the detail icon between visible and invisible on each tap of the background
        // image.
        ImageView view = (ImageView)header.findViewById(R.id.info_share);
        ImageView imageView2 = (ImageView)header.findViewById(R.id.detail);
        if(imageView2.getVisibility() == View.VISIBLE)
        {
            imageView2.setVisibility(View.INVISIBLE);
        }
        else {
            imageView2.setVisibility(View.VISIBLE);
        }

        RelativeLayout ct_ctn_btn = (RelativeLayout) header.findViewById(R.id.ct_ctn_btn);
        // The CT button is shown only when it was hidden, the title is a contentsType 3 title and
        // the CT count has loaded; any other tap hides it.
        if(ct_ctn_btn.getVisibility() == View.INVISIBLE && contentsType == 3 && ct_cnt != -1)
            ct_ctn_btn.setVisibility(View.VISIBLE);
        else ct_ctn_btn.setVisibility(View.INVISIBLE);
    }

    void guide()
    {
        // Shows a first-run overlay while the "detail_guide_toon" flag in the "Guide" preferences
        // is true.
        SharedPreferences prefs = getSharedPreferences("Guide", 0);

        boolean visible = prefs.getBoolean("detail_guide_toon", true);
        if(visible)
        {
            // The "don't show again" box starts checked, so closing without touching it stores
            // false and the overlay does not return.
            next_invisible_checked = true;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            guideView = (RelativeLayout)inflater.inflate(R.layout.guide_detail, null, false);

            ImageView g2 = (ImageView)guideView.findViewById(R.id.g2);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The g2 hint is placed just below the header image: 47.5% of the screen width plus
            // 52dp from the top.
            int top = (int) (((D2App) getApplicationContext()).screenWidth * 0.475f) + (int)D2Util.dipToPixels(context, 52);
            lp.setMargins(0, top, 0, 0);
            g2.setLayoutParams(lp);

            ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next_invisible_checked = !next_invisible_checked;
                    ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
                    if(next_invisible_checked)
                        check.setImageResource(R.drawable.checkboxon);
                    else check.setImageResource(R.drawable.checkboxoff);
                }
            });

            ImageView btnClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Animation ani = new AlphaAnimation(1f, 0f);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }
                        public void onAnimationEnd(Animation animation) {

                            // The preference write and the removal of the overlay are posted to
                            // the handler, so they run after the fade-out callback has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences prefs = getSharedPreferences("Guide", 0);
                                    SharedPreferences.Editor edit = prefs.edit();

                                    if(next_invisible_checked) {
                                        edit.putBoolean("detail_guide_toon", false);
                                    }
                                    else edit.putBoolean("detail_guide_toon", true);
                                    edit.commit();

                                    main_container.removeView(guideView);
                                    guideView = null;
                                    System.gc();
                                }
                            });
                        }
                    });
                    ani.setDuration(500);
                    guideView.startAnimation(ani);
                }
            });

            main_container = (RelativeLayout)findViewById(R.id.main);
            main_container.addView(guideView);

            Animation ani = new AlphaAnimation(0f, 1f);
            ani.setDuration(500);
            guideView.startAnimation(ani);
        }

    }

    void viewContentDesc()
    {
        // The info dialog reads many content fields, so it opens only after content has loaded.
        if(content != null)
        {
            InfoCustomDialog dialog = new InfoCustomDialog(context);
            dialog.show();
        }
    }

    void doGetContinue(final int contentId) {
        // Asks the server for the next episode to continue with; a match in listItems opens
        // through check, -1 shows a "nothing to continue" alert, and any other number with no
        // matching row does nothing.
        if(progressAPI==false) {
            apiThread = new D2Thread(this,handler,true, D2Thread.HttpMethod.GET, "/api/My/ConsecutiveView",true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //다시시도한다.

                            cover_count--;
                            // The retry first takes back this attempt's count, because the new
                            // call adds one of its own.
                            doGetContinue(contentId);
                        }
                    });
                    alert.show();
                }
                @Override
                public void onComplete(boolean exception, String message) {
                    progressAPI = false;

                    cover_count--;
                    if (cover_count <=0) {
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }
                    if(exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                    }

                }
                @Override
                public void onSuccess(int returnCode, String message, String body, HttpResponse response) {

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int next_no = jsonObject.optInt("nextEpisode",-1);


                        // The search runs over listItems, so a package and a normal episode with
                        // the same number resolve to whichever comes first, the package.
                        if(next_no>=0) {
                            for (int i = 0; i < listItems.size(); ++i) {
                                Episode episode = listItems.get(i);
                                if (episode.no == next_no) {
                                    check(episode);
                                    return;
                                }
                            }
                        }else if(next_no==-1) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("확인");
                            alert.setMessage("이어볼 컨텐츠가 없습니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                            alert.show();
                            return;
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }

                }
                @Override
                public void onFail(int returnCode, String message, String body) {


                    if (body != null)
                        message = message + "\n" + body;
                    ((D2App) context.getApplicationContext()).showAlert(context, "에러", message);
                }
            });
            progressAPI = true;
            apiThread.start();

            // The cover count is raised after the thread starts; the callbacks are posted through
            // the handler, so they run only after this method returns.
            cover_count++;
            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }

    void gotoBookmark() {
        // Scrolls to the row of last_episode; nothing happens when the list is empty, last_episode
        // is -1 or no row matches.
        if (listItems.size() > 0) {
            if (last_episode != -1) {
                for (int i = 0; i < listItems.size(); ++i) {
                    Episode episode = listItems.get(i);
                    if (episode.no == last_episode) {
                        listView.setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    void viewContinue() {

        // Continue-reading opens last_episode when it is known; otherwise it asks the server
        // through doGetContinue. An empty list or an unmatched last_episode does nothing.
        if (((D2App) context.getApplicationContext()).isLogined()) {
            if (listItems.size() > 0) {
                if (last_episode != -1) {
                    for (int i = 0; i < listItems.size(); ++i) {
                        Episode episode = listItems.get(i);
                        if (episode.no == last_episode) {
                            check(episode);
                            return;
                        }
                    }
                } else {

                    doGetContinue(contentId);

                }
            }
        } else {
            showLoginAlert();
        }

    }

    void showLoginAlert(final Episode episode) {
        // The login alert that remembers the episode: confirming stores reservation_episode and
        // starts login for request 77, passing the episode's listItems index and age.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("로그인 확인").setMessage("서비스를 이용하려면 로그인이 필요합니다.").setCancelable(false).setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // reservation_episode survives the login round trip; after the RESULT_OK
                        // reload, doLoadContent2 looks it up by number and opens it.
                        reservation_episode = episode;
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        int index = listItems.indexOf(episode);
                        Bundle b = new Bundle();

                        b.putInt("episode_index", index);



                        b.putInt("access_age", episode.age);


                        intent.putExtras(b);

                        startActivityForResult(intent, 77);
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void showLoginAlert() {
        // The same login prompt without an episode; a successful login still reloads the title
        // through onActivityResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("로그인 확인").setMessage("서비스를 이용하려면 로그인이 필요합니다.").setCancelable(false).setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

                        Bundle b = new Bundle();
                        intent.putExtras(b);
                        startActivityForResult(intent, 77);
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    void doUseCoupon(final Episode episode) {

        // A coupon found for the episode is removed from the app's coupon list and its per-title
        // map before the request when its expiry has passed.
        Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" +episode.coupon_id);
        if (coupon != null) {

            if(D2Util.isExpired(coupon.expired_date)) {
                ((D2App) getApplicationContext()).coupons.remove(coupon);
                ((D2App) getApplicationContext()).couponMap.remove("" + coupon.comic_index);
                ((D2App) getApplicationContext()).didChangedCoupon();
            }
        }

        // Rents the episode with a coupon through the billing PATCH with isRent "true". On success
        // it updates the balances and marks the episode rented and owned; onComplete then reloads
        // the lists and opens the episode.
        if(progressAPI==false) {
            apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics",true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.addParameter("Episode", Integer.toString(episode.no));
            apiThread.addParameter("isRent", "true");
            apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //다시시도한다.
                            cover_count--;
                            // The retry first takes back this attempt's count, because the
                            // repeated doUseCoupon adds one of its own.
                            doUseCoupon(episode);
                        }
                    });
                    alert.show();
                }
                @Override
                public void onComplete(boolean exception, String message) {
                    progressAPI = false;

                    cover_count--;
                    if (cover_count <=0) {
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }
                    // episode.rent becomes true only in onSuccess, so the reload-and-open step
                    // runs only after a successful rent. The reload replaces every Episode object,
                    // so the fresh copy is found by number in the list matching its package flag.
                    if(episode.rent) {
                        _cover.setVisibility(View.VISIBLE);
                        final int no = episode.no;
                        final boolean is_package = episode.isPackage;
                        doReloadContent(new Runnable() {
                            @Override
                            public void run() {
                                episodeAdapter.notifyDataSetChanged();
                                Episode _episode = null;
                                List<Episode> items = normalItems;
                                if(is_package)
                                    items = packageItems;
                                for(Episode e:items) {
                                    if(no==e.no) {
                                        _episode = e;
                                        break;
                                    }
                                }
                                _cover.setVisibility(View.INVISIBLE);
                                view(contentId,_episode);
                            }
                        });
                    }

                    if (exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                    }

                }


                @Override
                public void onSuccess(int returnCode, String message, String body, HttpResponse response) {



                    if (body != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);


                            // Each balance is updated only when its key is present and not null,
                            // so a partial reply leaves the other balances as they were.
                            if (!jsonObject.isNull("Coin")) {
                                int coin = jsonObject.optInt("Coin", 0);
                                ((D2App) getApplicationContext()).setCoin(coin);

                            }
                            if (!jsonObject.isNull("eventCoin")) {
                                int event_coin = jsonObject.optInt("eventCoin", 0);
                                ((D2App) getApplicationContext()).setEventCoin(event_coin);
                            }
                            if (!jsonObject.isNull("Point")) {
                                int point = jsonObject.optInt("Point", 0);
                                ((D2App) getApplicationContext()).setPoint(point);
                            }

                            if (!jsonObject.isNull("ucIdx")) {
                                int coupon_index = jsonObject.optInt("ucIdx");
                                D2Util.debug("=======ucIdx=======:"+coupon_index);
                                // The server reports in ucIdx which coupon it used; when that
                                // differs from the one on the episode, the episode's coupon id is
                                // replaced and that coupon is marked used.
                                if (episode.coupon_id != coupon_index) {
                                    D2Util.debug("=======episode.coupon_id=======:"+episode.coupon_id);
                                    D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
                                    episode.coupon_id = coupon_index;
                                }
                                Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + coupon_index);
                                if(coupon!=null) {
                                    coupon.used = true;
                                }
                            }
                            ((D2App) getApplicationContext()).didChangedCoupon();


                            episode.rent = true;
                            episode.got = true;

                        } catch (JSONException e) {
                            ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                        }
                    }
                }

                @Override
                public void onFail(int returnCode, String message, String body) {

                    switch (returnCode) {
                        // Code 11 shows an alert telling that the cookie was not sent with the
                        // call.
                        case 11: {
                            //API호출시 쿠키값을 서버에 보내지 않은 경우
                            ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        }
                        break;
                        // Code 47 is handled as already bought: the episode opens when showAlert
                        // returns false.
                        case 47:
                            // 이미 대여중인 에피소드

                            if(((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.")==false) {
                                view(contentId,episode);
                            }
                            break;
                        // Code 37 shows that the purchase could not be completed.
                        case 37:
                        {
                            AlertDialog.Builder alert4 = new AlertDialog.Builder(context);
                            alert4.setTitle("구매 확인");
                            alert4.setMessage("구매를 완료하지 못했습니다.");
                            alert4.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert4.show();
                        }
                        break;
                        // Codes 93 (coupon already used) and 94 (coupon expired) continue through
                        // _check, which skips the coupon step and offers the ticket or coin
                        // purchase instead.
                        case 93: {
                            // 사용한 쿠폰이다.
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                            alert2.setTitle("안내");
                            alert2.setMessage("이미 사용한 쿠폰입니다.");
                            alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    _check(episode);
                                }
                            });
                            alert2.show();
                        }
                        break;
                        case 94: {
                            //유효기간이 지난 쿠폰
                            AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                            alert3.setTitle("안내");
                            alert3.setMessage("유효기간이 지난 쿠폰입니다.");
                            alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    _check(episode);
                                }
                            });
                            alert3.show();
                        }
                        break;

                        // Code 38 is handled as an expired session: the alert shows and the login
                        // screen starts without waiting for a result.
                        case 38: {
                            //로그인(세션만료)
                            ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                        break;
                        // Code 39 shows the not-enough-coins alert.
                        case 39: {
                            //코인 부족
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("코인 확인");
                            alert.setMessage("코인이 부족합니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                        break;
                        // Code 52 shows the 19+ message or the 15+ message depending on the
                        // episode's age and the user's access, or a general age message; code 53
                        // is ignored.
                        case 52: {
                            if(episode.age>=19 && ((D2App) getApplicationContext()).isAceess19()==false)
                            {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("알림");
                                alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }else if(episode.age>=15 && ((D2App) getApplicationContext()).isAceess15()==false)
                            {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("알림");
                                alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }else {
                                AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                                alert3.setTitle("확인");
                                alert3.setMessage("해당 컨텐츠를 이용할 수 있는 연령이 아닙니다.");
                                alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert3.show();
                            }
                        }
                        break;
                        case 53:
                            break;
                        default:
                            if (body != null)
                                message = message + "\n" + body;
                            ((D2App) context.getApplicationContext()).showAlert(context, "에러", message);
                            break;
                    }
                }
            });

            cover_count++;
         // The cover is raised before the thread starts here; the callbacks are posted through the
         // handler, so the order does not change the count.
         progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);

            progressAPI = true;
            apiThread.start();
        }

    }

    void updateVisibleCell() {
        // Refreshes the badges of the visible rows only; getChildAt takes the offset from the
        // first visible position, and the header (index 0) is skipped.
        int offset = listView.getFirstVisiblePosition();
        for(int i=listView.getFirstVisiblePosition();i<=listView.getLastVisiblePosition();++i) {
            View view = listView.getChildAt(i - offset);
            ViewTypeHolder viewTypeHolder = (ViewTypeHolder)view.getTag();
            if(viewTypeHolder.index>0) {
                // For example with one header, holder index 4 is listItems index 3.
                int index = viewTypeHolder.index - listView.getHeaderViewsCount();
                setupItemView(view,index);
            }
        }
    }

    void showCouponUseAlert(Coupon coupon, int coupon_type, final Runnable positive, final Runnable nagative) {
        // The expiry time arrives with a 'T' separator (yyyy-MM-ddTHH:mm:ss); it is reformatted to
        // yyyy/MM/dd HH:mm, and a parse failure just leaves the expiry line out of the message.
        String left = "";
        try {
            String d = coupon.expired_date.replace("T", " ");
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date tempDate = sdFormat.parse(d);
            SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            left = "(유효기간:"+sdFormat2.format(tempDate)+"까지)\n";
        }catch (ParseException ex) {
            D2Util.debug(ex.getLocalizedMessage());
        }

        String msg = "";
        // Coupon type 1 is worded as a single-episode free-viewing coupon; other types get the
        // general coupon message.
        if (coupon_type == 1)
            msg = "발급된 1회차 무료감상 쿠폰이 있습니다.\n";
        else
            msg = "발급된 쿠폰이 있습니다.\n";
        msg += left;
        msg += "해당 쿠폰을 사용하시겠습니까?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("쿠폰사용")
               .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            // Both answers are posted through the handler, so the caller's
                            // runnables run after the dialog has closed.
                            handler.post(positive);
                        }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                                handler.post(nagative);
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void check(final Episode episode) {

        // Nothing opens before the title has loaded.
        if (content == null)
            return;

        // The coupon step runs only for logged-in users whose coupon map has an entry for the
        // episode's coupon_id.
        if (((D2App)this.getApplicationContext()).isLogined()) {
            Coupon coupon = ((D2App) this.getApplicationContext()).couponIdMap.get(""+episode.coupon_id);

            if (coupon != null) {
                // A coupon is offered only for an episode that is not rented, not owned, not freed
                // by a finished countdown and not free; every other episode goes straight to
                // _check.
                if (!episode.rent&&!episode.got&&(!episode.set_dday||episode.dday>0)&& episode.priceCoin != 0) {
                    // A 15+ episode without a stored birthday opens the certification screen, and
                    // the 19+ and 15+ access checks show their messages, before any coupon prompt.
                    if (episode.age >= 15 && ((D2App) this.getApplicationContext()).getBirthday() == null) {
                        Intent intent = new Intent(this.getApplicationContext(), CertificationActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("access_age", episode.age);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else if (episode.age >= 19&&!((D2App) this.getApplicationContext()).isAceess19()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    } else if (episode.age >= 15&&!((D2App) this.getApplicationContext()).isAceess15()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    } else {
                        // Accepting rents the episode with the coupon. Declining continues to
                        // _check only for a type-1 coupon, so declining a type-0 coupon ends the
                        // tap there.
                        D2Util.showCouponUseAlert(context, handler, coupon, episode.coupon_type
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        doUseCoupon(episode);
                                    }
                                }
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        if (episode.coupon_type == 1)
                                            _check(episode);
                                    }
                                }
                        );
                    }
                }
                else
                    _check(episode);
            } else
                _check(episode);
        } else _check(episode);
    }

    void _check(final Episode episode) {


        // Decides how to open an episode: free viewing, certification, waiting ticket, coin
        // purchase or login.
        if (content == null)
            return;
        // The free path needs both a free episode (countdown finished or price 0) and an age below
        // 15. A free 15+ episode takes the logged-in path and still opens through view() once the
        // certification check passes, since it is neither unowned-and-priced nor blocked.
        if (((episode.set_dday&&(episode.dday<=0))||(episode.priceCoin==0))&&(episode.age<15)) {
            // A free episode marked needLogin still requires login, and the episode is remembered
            // for after login.
            if (episode.needLogin && !((D2App) this.getApplicationContext()).isLogined()) {
                showLoginAlert(episode);
            } else {
                view(contentId, episode);
            }
        } else {
            if (((D2App) this.getApplicationContext()).isLogined()) {
                // A 15+ episode with no stored birthday opens certification first, whatever its
                // price.
                if (episode.age >= 15&& ((D2App) this.getApplicationContext()).getBirthday() == null) {
                    Intent intent = new Intent(this.getApplicationContext(), CertificationActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("access_age", episode.age);
                    intent.putExtras(b);
                    startActivity(intent);
                } else if (!episode.got && episode.priceCoin != 0&&(!episode.set_dday||episode.dday>0)) {
                    // An episode with no waiting time goes straight to the coin purchase. A
                    // 30-minute episode (1800 s) while freeTime is unknown and the title is not
                    // contentsType 4 also skips the ticket lookup.
                    if (episode.episode_remain_time == 0) {
                        checkBuy(episode);
                    } else if (episode.episode_remain_time == 1800&&freeTime==-1&&contentsType!=4) {
                        checkBuy(episode);
                    }
                    else {
                        // The ticket state is refreshed first; the ticket is offered only when the
                        // collected seconds cover the waiting time. For example freeTime 5,400,000
                        // gives 5400 s, which covers a 3600 s episode; with 1,200,000 the coin
                        // purchase runs instead.
                        doSettingWaitingFreeTicket(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if ((freeTime/1000 >= episode.episode_remain_time) && episode.episode_remain_time > 0) {
                                                               AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                               builder.setTitle("알림")
                                                                       .setMessage(episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?")
                                                                       .setCancelable(false)
                                                                       .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                                           public void onClick(DialogInterface dialog, int whichButton) {
                                                                               doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       // The flags are set locally before the reload, and
                                                                                       // the reloaded copy found by number is what view()
                                                                                       // opens.
                                                                                       episode.rent = true;
                                                                                       episode.got = true;
                                                                                       if (episode.rent) {
                                                                                           _cover.setVisibility(View.VISIBLE);
                                                                                           final int no = episode.no;
                                                                                           final boolean is_package = episode.isPackage;
                                                                                           doReloadContent(new Runnable() {
                                                                                               @Override
                                                                                               public void run() {
                                                                                                   episodeAdapter.notifyDataSetChanged();

                                                                                                   List<Episode> items = normalItems;
                                                                                                   Episode _episode = null;
                                                                                                   if (is_package)
                                                                                                       items = packageItems;
                                                                                                   for (Episode e : items) {
                                                                                                       if (no == e.no) {
                                                                                                           _episode = e;
                                                                                                           break;
                                                                                                       }
                                                                                                   }
                                                                                                   _cover.setVisibility(View.INVISIBLE);
                                                                                                   view(contentId, _episode);
                                                                                               }
                                                                                           });
                                                                                       }
                                                                                   }
                                                                               }, new Runnable() {
                                                                                           @Override
                                                                                           public void run() {
                                                                                               checkBuy(episode);
                                                                                           }
                                                                                       }
                                                                               );
                                                                           }
                                                                       })
                                                                       .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                                                           public void onClick(DialogInterface dialog, int whichButton) {
                                                                               checkBuy(episode);
                                                                               dialog.cancel();
                                                                           }
                                                                       });
                                                               // buyDialog keeps the last purchase-related dialog
                                                               // so doBuyContent's onComplete can dismiss it.
                                                               buyDialog = builder.create();
                                                               buyDialog.show();
                                                           } else {
                                                               checkBuy(episode);

                                                           }
                                                       }
                                                   }
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        checkBuy(episode);
                                    }
                                });

                    }
                } else {

                    D2Util.debug("=======================episode index2:"+((D2App) context.getApplicationContext()).index);
                    view(contentId, episode);
                }
            } else showLoginAlert(episode);
        }
    }

    void checkBuy(final Episode episode) {
        // The balance check adds event coins to coins: 3 coins plus 2 event coins is 5, so a
        // 6-coin episode opens the shop prompt and a 5-coin episode reaches the purchase
        // confirmation.
        int coin = ((D2App) this.getApplicationContext()).getCoin();
        coin += ((D2App) this.getApplicationContext()).getEventCoin();
        if (coin < episode.priceCoin) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("알림")
                    .setMessage("보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!")
                    .setCancelable(false)
                    .setPositiveButton("코인샵 이동", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(DetailActivity.this.getApplicationContext(), ShopActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
            buyDialog = builder.create();
            // The shop prompt is shown only while the activity is alive, because checkBuy is also
            // reached from request callbacks.
            if (context != null&&!isFinishing())
                buyDialog.show();
        } else {
            // The age checks are repeated here because checkBuy is also called from ticket
            // callbacks that skip _check's checks.
            if (episode.age >= 19&&!((D2App) this.getApplicationContext()).isAceess19()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            else if (episode.age >= 15&&!((D2App) this.getApplicationContext()).isAceess15()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("알림")
                        .setMessage(episode.subTitle + "를 " + episode.priceCoin + "코인을 차감하여 소장하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A confirmed purchase is bought outright (isRent "false").
                                doBuyContent(contentId, episode, false);
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The cancel button calls cancel only while no guarded request is
                                // running.
                                if (!progressAPI) {
                                    dialog.cancel();
                                }

                            }
                        });
                buyDialog = builder.create();
                buyDialog.show();
            }
        }
    }

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		D2Util.debug("DetailActivity - onActivityResult");
		// Request code 0 is the viewer started by view().
		if (requestCode == 0) {
			D2Util.debug("onActivityResult requestCode 0");
			// The viewer leaves the index of the episode it ended on in the app object, relative
			// to the list view() stored there, which becomes the new footmark.
			int eindex = ((D2App) context.getApplicationContext()).index;
			Episode episode1 = ((D2App) context.getApplicationContext()).episodes.get(eindex);

			if(episode1 != null){
				last_episode = episode1.no;
			}
			
			// The reload flag is cleared before reloading, so a later result does not reload
			// again; the reload then refreshes rows and promotions.
			if(((D2App) context.getApplicationContext()).reload_episode == true){
				((D2App) context.getApplicationContext()).reload_episode = false;
				
				_cover.setVisibility(View.VISIBLE);
				
				doReloadContent(
						new Runnable(){

							@Override
							public void run() {
								episodeAdapter.notifyDataSetChanged();

								_cover.setVisibility(View.INVISIBLE);
								doPromotionListLoad();
							}
						});
			} else {
				// reload the images of the visible rows
				int offset = listView.getFirstVisiblePosition();
				// view() recycled every row and header bitmap before starting the viewer, so the
				// visible rows and both header images are downloaded again from the URLs kept in
				// their tags; "no_image" means the tag has no URL to reload.
				for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {

					View view = listView.getChildAt(i - offset);
					ViewTypeHolder holder = (ViewTypeHolder) view.getTag();
					if (holder.index > 0) {

						ImageView imageView = (ImageView) view
								.findViewById(R.id.imageTitle);
						ImageViewTag imageViewTag = (ImageViewTag) imageView
								.getTag();
						if (!imageViewTag.getCurrentUrl().equals("no_image")) {

							String imageUrl = imageViewTag.getCurrentUrl();
							imageViewTag.setLoadUrl(imageUrl);
							imageView.setVisibility(View.INVISIBLE);
							DownloadManager.doDownload(handler, imageUrl, imageView,
									 false);
							D2Util.debug("DetailActivity onActivityResult download image - " + imageUrl);
						}

						// The row badges are redrawn too, since ownership or the footmark may have
						// changed while the viewer was open.
						int index = holder.index - listView.getHeaderViewsCount();
						setupItemView(view, index);
					}
				}

				ImageView imageView = (ImageView) header.findViewById(R.id.imageMain);
				ImageViewTag imageViewTag = (ImageViewTag) imageView.getTag();
				if (!imageViewTag.getCurrentUrl().equals("no_image")) {

					String imageUrl = imageViewTag.getCurrentUrl();
					imageViewTag.setLoadUrl(imageUrl);
					imageView.setVisibility(View.INVISIBLE);
					DownloadManager.doDownload(handler, imageUrl, imageView, false);
					D2Util.debug("onActivityResult download title image - " + imageUrl);
				}
				
				ImageView imageView2 = (ImageView) header.findViewById(R.id.image_bg);
				ImageViewTag imageViewTag2 = (ImageViewTag) imageView2.getTag();
				if (!imageViewTag2.getCurrentUrl().equals("no_image")) {

					String imageUrl = imageViewTag2.getCurrentUrl();
					imageViewTag2.setLoadUrl(imageUrl);
					imageView2.setVisibility(View.INVISIBLE);
					DownloadManager.doDownload(handler, imageUrl, imageView2, false);
					D2Util.debug("onActivityResult download title image2 - " + imageUrl);
				}

				
				doPromotionListLoad();
			}
			
		} else if (requestCode == 77) {
		
				D2Util.debug("DetailActivity - onActivityResult - loginRequestCode");
				
				// After a successful login (request 77) the title and promotions reload with the
				// new cookie; a pending reservation_episode then opens from doLoadContent2.
				if (resultCode == Activity.RESULT_OK) {
					D2Util.debug("로그인을 해서 다시 데이터 로딩=============================");

					if( ((D2App) getApplicationContext()).isLogined() == true ){	
								
						doLoadContent(contentId);
						doPromotionListLoad();
					}
				}
		
		} else {

			// Any other request code belongs to the SNS login flows, whose result is reported with
			// the same alerts as a direct post.
			snsManager.onActivityResult(requestCode, resultCode, data,
					new SNSManager.SNSCallback() {

						@Override
						public void onComplete() {
							_onCompletePost();
						}

						@Override
						public void onError(String errormsg) {
							_onErrorPost(errormsg);
						}
					});
		}
	}

	void view(int episodeIdx2, Episode episode) {
		
		// The age gates are checked again because view() is reached directly from purchase, coupon
		// and ticket callbacks.
		if(episode.age >= 19 && ((D2App) getApplicationContext()).isAceess19() == false){
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("알림");
			alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
			alert.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			
			alert.show();
			
		} else if(episode.age >= 15 && ((D2App) getApplicationContext()).isAceess15() == false){
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("알림");
			alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
			alert.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			
			alert.show();			
		} else {
			
			// With no active network the type name is empty, which also counts as not WIFI below.
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			String netname = activeNetwork != null ? activeNetwork.getTypeName() : "";

			int eindex = 0;

			// The episode is looked up by number in its own list and that list becomes the
			// viewer's list; when no row matches, index 0 is stored.
			if (episode.isPackage) {

				for (int i = 0; i < packageItems.size(); i++) {
					if (packageItems.get(i).no == episode.no) {
						episode = packageItems.get(i);

						eindex = i; 

						break;
					}
				}

				((D2App) context.getApplicationContext()).index = eindex;
				((D2App) context.getApplicationContext()).episodes = packageItems;

			} else {

				for (int i = 0; i < normalItems.size(); i++) {

					D2Util.debug("=======================episode no:"
							+ normalItems.get(i).no);
					if (normalItems.get(i).no == episode.no) {
						episode = normalItems.get(i);

						eindex = i;

						break;
					}
				}

				((D2App) context.getApplicationContext()).index = eindex;
				((D2App) context.getApplicationContext()).episodes = normalItems;
			}

			((D2App) context.getApplicationContext()).contentId = episodeIdx2;
			((D2App) context.getApplicationContext()).content = content;

			D2Util.debug("=======================episode index:"
					+ ((D2App) context.getApplicationContext()).index);
			D2Util.debug("=======================episode index2:"
					+ normalItems.indexOf(episode));

			// Mobile data is allowed unless the "enable_3G" flag in the "IdPw" preferences is
			// false; the block applies only to logged-in users off WIFI.
			boolean enable_3G = getSharedPreferences("IdPw", 0).getBoolean(
					"enable_3G", true);
			if (!netname.equals("WIFI") 
					&& enable_3G == false
					&& ((D2App) getApplicationContext()).isLogined() == true) {

				String msg = "3G/LTE로 감상을 원하시면 설정에서 ON으로 설정바랍니다. Wi-Fi로 연결되지 않았습니다.\n";
				msg += "3G/LTE 네트워크 이동 환경에서는 데이터 요금이 부과될 수 있사오니 단말 자체 3G/LTE 설정 OFF바랍니다.";

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						context);
				builder.setTitle("알림")
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton("설정",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();

										Intent intent = new Intent(
												getApplicationContext(),
												SettingActivity.class);

										Bundle b = new Bundle();
										b.putString("redirect",
												"WebToonViewActivity");
										intent.putExtras(b);

										startActivity(intent);
										overridePendingTransition(
												R.anim.out_to_left,
												R.anim.in_from_right);
									}
								})

						.setNegativeButton("닫기",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

				builder.create().show();
			} else {
				
				// contentsType 1 and every other unlisted value open the webtoon viewer, 3 the
				// novel viewer and 4 the public viewer.
				Intent intent = new Intent(getApplicationContext(),
						WebToonViewActivity.class);
				
				if(contentsType == 1){
					intent = new Intent(getApplicationContext(),
							WebToonViewActivity.class);
				} else if(contentsType == 3){
					intent = new Intent(getApplicationContext(),
							NovelViewActivity.class);					
				} else if(contentsType == 4){
					intent = new Intent(getApplicationContext(),
							PublicViewActivity.class);
				}

				((D2App) context.getApplicationContext()).reload_episode = false;
				
				// The footmark moves to the opened episode before the result arrives.
				last_episode = episode.no;
				
				Bundle b = new Bundle();
				b.putString("caller", "Detail");
				
				intent.putExtras(b);
				
				// Request code 0 is what onActivityResult uses to tell that the viewer has
				// returned.
				startActivityForResult(intent, 0);
				
				overridePendingTransition(R.anim.out_to_left,R.anim.in_from_right);
				
				
				// bitmap release
				D2Util.debug("=========DetailActivity : 뷰 액티비티로 가기 때문에 메모리를 아껴야 한다. 그래서 ...==============");

				// The row and header bitmaps are recycled to free memory for the viewer;
				// onActivityResult downloads the visible ones again when the viewer returns.
				if (imageViewList != null) {

					for (int i = 0; i < imageViewList.size(); i++) {

						ImageView iv = imageViewList.get(i);

						Drawable d = iv.getDrawable();

						if (d != null) {
							if (d instanceof BitmapDrawable) {
								iv.setImageBitmap(null);

								BitmapDrawable bd = (BitmapDrawable) d;
								Bitmap bitmap = bd.getBitmap();

								if (bitmap != null) {
									bitmap.recycle();
								}

								D2Util.debug("DetailActivity - view : bitmap release");
							}
						}
					}
					
					
				}

				ImageView imageView2 = (ImageView) header
						.findViewById(R.id.imageMain);
				
				Drawable d = imageView2.getDrawable();
				if (d != null) {
					if (d instanceof BitmapDrawable) {
						imageView2.setImageBitmap(null);

						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap bitmap = bd.getBitmap();

						if (bitmap != null) {
							bitmap.recycle();
						}

						D2Util.debug("DetailActivity - view : title header bitmap release");

					}
				}

				ImageView imageView3 = (ImageView) header
						.findViewById(R.id.image_bg);
				
				Drawable d2 = imageView3.getDrawable();
				if (d2 != null) {
					if (d2 instanceof BitmapDrawable) {
						imageView3.setImageBitmap(null);

						BitmapDrawable bd = (BitmapDrawable) d2;
						Bitmap bitmap = bd.getBitmap();

						if (bitmap != null) {
							bitmap.recycle();
						}

						D2Util.debug("DetailActivity - view : title header bitmap release");

					}
				}

				System.gc();

				D2Util.debug("==================================================");
			}
		}
	}

	void setPrevNext(List<Episode> items) {
		// Links each episode to its neighbours by index in the same list, so that next always
		// points to the higher episode number. Ascending numbers 1, 2, 3 give item0.next=1,
		// item1.next=2 and prev=0, item2.prev=1; descending 3, 2, 1 give item0.prev=1,
		// item1.next=0 and prev=2, item2.next=1. Lists of 0 or 1 items get no links.
		if (items.size() > 1) {
			final int i1 = items.get(0).no;
			final int i2 = items.get(1).no;
			// The order is read from the first two numbers only, so the list must already be
			// sorted one way or the other.
			if (i1 < i2) {
				D2Util.debug("오름차순");

				items.get(0).next = 1;
				for (int i = 1; i < items.size() - 1; i++) {
					items.get(i).next = i + 1;
					items.get(i).prev = i - 1;
				}
				items.get(items.size() - 1).prev = items.size() - 2;
			} else {
				D2Util.debug("내림차순");

				items.get(0).prev = 1;
				for (int i = 1; i < items.size() - 1; i++) {
					items.get(i).next = i - 1;
					items.get(i).prev = i + 1;
				}
				items.get(items.size() - 1).next = items.size() - 2;
			}
		}
	}

	void setupContent() {
		// Fills the header once content has been parsed; doLoadContent2 calls it after each full
		// load.
		header.setVisibility(View.VISIBLE);
		
		// Only contentsType 3 titles load the CT count; the CT button is hidden for every other
		// type.
		if( contentsType == 3){
			doComicsCTCnt();
		} else {
			RelativeLayout ct_ctn_btn = (RelativeLayout) header.findViewById(R.id.ct_ctn_btn);
			ct_ctn_btn.setVisibility(View.INVISIBLE);
		}
		
		if(content.world_link > 0){
			world_link.setVisibility(View.VISIBLE);
		} else {
			world_link.setVisibility(View.INVISIBLE);
		}
		
		ImageView age_all = (ImageView) header.findViewById(R.id.age_all);
		ImageView age_15 = (ImageView) header.findViewById(R.id.age_15);
		ImageView age_19 = (ImageView) header.findViewById(R.id.age_19);
		
		// The three age buttons are hidden on every load.
		age_all.setVisibility(View.GONE);
		age_15.setVisibility(View.GONE);
		age_19.setVisibility(View.GONE);

		if (content.relatedComicIdx_allVersion > 0) {
		}

		TextView title = (TextView) findViewById(R.id.TopTitle);
		title.setText(content.contentTitle);
		
		ImageView youtube = (ImageView) findViewById(R.id.youtube);

		if(content.movie_url != null && content.movie_url.length() > 0)
		{
			// The spinner gets one placeholder item so its dropdown has a single row that hosts
			// the promo and movie buttons; titles without a movie hide the spinner.
			List<String> spinnerArray = new ArrayList<String>();
			spinnerArray.add("123");

			spinner1 = (Spinner) header.findViewById(R.id.spinner1);
			adapterSpinner1 = new AdapterSpinner1(
					this, spinnerArray);

			spinner1.setAdapter(adapterSpinner1);
		} else {
			spinner1 = (Spinner) header.findViewById(R.id.spinner1);
			spinner1.setVisibility(View.INVISIBLE);
		}
		
		// The alarm icon reflects the server's push_alarm flag for this title.
		if (content.push_alarm == true) {

			ImageView alarm = (ImageView) findViewById(R.id.alarm);
			alarm.setImageResource(R.drawable.icon_alarm_on);
		} else {
			ImageView alarm = (ImageView) findViewById(R.id.alarm);
			alarm.setImageResource(R.drawable.icon_alarm);
		}

		// The cover (thumbnailB) and the background (thumbnailD) are downloaded into the header,
		// each with the size its ImageViewTag recorded in onCreate.
		if (content.thumbnailB != null) {
			
			ImageView imageViewCover = (ImageView) header.findViewById(R.id.imageMain);

			String imageUrl = content.thumbnailB;
			ImageViewTag imageViewTag = (ImageViewTag) imageViewCover.getTag();
			imageViewTag.setLoadUrl(imageUrl);
			imageViewCover.setVisibility(View.INVISIBLE);
			DownloadManager.doDownload(handler, imageUrl, imageViewCover, false);
		}
		
		if (content.thumbnailD != null) {
			
			ImageView image_bg = (ImageView) header.findViewById(R.id.image_bg);
						
			String imageUrl = content.thumbnailD;
			ImageViewTag imageViewTag = (ImageViewTag) image_bg.getTag();
			
			ImageViewTag imageViewTag2 = (ImageViewTag) image_bg.getTag();
			
			imageViewTag2.setLoadUrl(imageUrl);
			image_bg.setVisibility(View.INVISIBLE);
			DownloadManager.doDownload(handler, imageUrl, image_bg, false);
		}
		
		TextView textTitle = (TextView) this.header.findViewById(R.id.Title);
		textTitle.setText(content.contentTitle);

		TextView textAuthor = (TextView) this.header.findViewById(R.id.Author);
		textAuthor.setText(content.writer + " / " + content.artist);
	}

	void contentMovieCheck() {
		
		// Opens the full-screen promotion list only when there is at least one promotion.
		if (promotionItems.size() > 0) {
			PromotionCustomDialog customDialog = new PromotionCustomDialog(context);
			customDialog.show();
		}
	}

	void setupPromotion() {

		// Runs after each promotion load: rewires the promo button, highlights it when promotions
		// exist and refreshes the list dialog if it has been opened.
		ImageView promo = (ImageView) header.findViewById(R.id.button_promo);
		promo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				contentMovieCheck();
			}
		});
		
		if (promotionItems.size() > 0) {

			ImageView button = (ImageView) header
					.findViewById(R.id.button_promo);
			button.setImageResource(R.drawable.lnb_03_on);
		}
		
		if( promoListView != null){
			promotionAdapter.notifyDataSetChanged();
		}
	}

	// Loads the normal episodes; on success the package episodes follow in doLoadContent2.
	void doLoadContent(final int contentId){

		// Returns silently while another guarded request runs, so a concurrent call is dropped
		// rather than queued.
		if (progressAPI) return;

		boolean use_cipher = true;
		apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", true);

		// The cookie is sent only when logged in; logged-out users still receive the episode list.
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
				// progressAPI stays true here; doLoadContent2 sets it again and clears it in its
				// own onComplete, so the two requests are guarded as a pair.
				cover_count--;
				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if (!exception) {
					// The package load starts only when this request finished without an
					// exception.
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
						// Each successful load also refreshes the stored push-alarm tag, which
						// replaces the apiThread reference.
						doAlarmData();

						if (!jsonObject.isNull("Contents")) {
							JSONArray array = jsonObject.getJSONArray("Contents");
							if (array != null) {
								// Only the first element of Contents is read.
								JSONObject contentsObj = array.getJSONObject(0);

								if (!contentsObj.isNull("schema_Comics")) {
									JSONObject obj = contentsObj.getJSONObject("schema_Comics");
									content = D2Util.contentParse(obj);

									// On the first load an unread title switches to oldest first;
									// sort_read is then false for every later load, which keeps
									// the user's order.
									if (!content.isRead && sort_read) {
										sort_recent = false;
										sort_read = false;
									}
									else sort_read = false;
									// The server's contentsType replaces the intent value and
									// drives the viewer choice and the ticket UI from here on.
									contentsType = content.contentsType;
								}

								if (!contentsObj.isNull("schema_Episode")) {
									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									// The list is cleared only when schema_Episode is present, so
									// a reply without it keeps the previous normal episodes.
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
				// A failed request empties the normal list; doLoadContent2 still runs from
				// onComplete when no exception was reported.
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
						cover_count--;
						doLoadContent2(contentId);
					}
				});
				alert.show();
			}
			@Override
			public void onComplete(boolean exception, String message) {
				// Clears the guard that doLoadContent set, ending the two-request load.
				progressAPI = false;
				cover_count--;
				if (cover_count <= 0) {
					cover_count = 0;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
				}

				if (!exception) {
					// Logged-in users with a waiting-ticket title (contentsType above 0) get the
					// ticket state loaded; others get the login hint text.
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
					if (sort_recent) {
						checkbox.setImageResource(R.drawable.lnb_01);
					} else {
						checkbox.setImageResource(R.drawable.lnb_01_on);
					}

					View btn = (View) header.findViewById(R.id.btn_sort);
					// The sort button reverses both lists rather than sorting again, recomputes
					// prev/next because every index has changed, and rebuilds listItems with
					// packages first. The listener is set again on every full load.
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

							Collections.reverse(normalItems);
							Collections.reverse(packageItems);
							setPrevNext(packageItems);
							setPrevNext(normalItems);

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
					// Sorting descending and then reversing gives oldest first; for example 1, 3,
					// 2 sorts to 3, 2, 1 and reverses to 1, 2, 3.
					Collections.sort(normalItems, episodeComparator);
					Collections.sort(packageItems, episodeComparator);

					if (!sort_recent) {
						Collections.reverse(normalItems);
						Collections.reverse(packageItems);
					}
					// prev/next must be recomputed after any change of order, because they are
					// indices into these lists.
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

					// Content may come from either request; the header is filled only when one of
					// them parsed it.
					if(content != null){
						setupContent();
					}
					// A reservation from before login takes priority and returns early, which
					// leaves epidx for a later load.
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
					// epidx opens its episode through check once and is then cleared; a number
					// with no matching row is cleared too.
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
								// The package reply fills content only when the normal reply did
								// not.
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
				// A failed package request empties the package list; the merge in onComplete still
				// runs when no exception was reported.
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

		// A local thread: it is not stored in apiThread, does not touch cover_count and ignores
		// progressAPI.
		D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/My/ConsecutiveView", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String message) {
				// A network problem does not stop the screen from loading; the title loads without
				// the last-read episode.
				doLoadContent(contentId);
			}

			@Override
			public void onComplete(boolean exception, String message) {
				// The title loads after success and after failure alike, because onComplete runs
				// in both cases.
				doLoadContent(contentId);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				try{
					JSONObject jsonObject = new JSONObject(body);

					// A reply without nextEpisode sets last_episode to -1, so viewContinue asks
					// the server again later.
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

    void doBuyContent(final int contentId, final Episode episode, final boolean use_free_coupon) {
        // Buys one episode with coins. use_free_coupon picks the rent form (isRent "true") or the
        // purchase form ("false"); checkBuy passes false.
        if (progressAPI == true)
            return;
        
        boolean use_cipher = true;
        apiThread = new D2Thread(DetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        if (use_free_coupon == true)
            apiThread.addParameter("isRent", "true");
        else
            apiThread.addParameter("isRent", "false");
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cover_count--;
                        doBuyContent(contentId, episode, use_free_coupon);
                    }
                });
                alert.show();
            }
            
            @Override
            public void onComplete(boolean exception, String exceptionString) {
                progressAPI = false;
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                // Dismisses the last dialog stored in buyDialog once the request has finished.
                buyDialog.dismiss();
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
                }
            }
            
            @Override
            public void onSuccess(int httpStatusCode, String reason, String entity, HttpResponse response) {
                if (entity != null) {
                    try {
                        final JSONObject jsonObject;
                        jsonObject = new JSONObject(entity);
                        if (jsonObject.isNull("Coin") == false) {
                            int Coin = jsonObject.optInt("Coin", 0);
                            ((D2App) getApplicationContext()).setCoin(Coin);
                        }
                        if (jsonObject.isNull("eventCoin") == false) {
                            int eventCoin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(eventCoin);
                        }
                        if (jsonObject.isNull("Point") == false) {
                            int Point = jsonObject.optInt("Point", 0);
                            ((D2App) getApplicationContext()).setPoint(Point);
                        }
                    } catch ( JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
                
                // The episode is marked owned locally without reloading, and view() opens it from
                // its list.
                episode.got = true;
                // When the user has not used a ticket (ticketCheck 0) and freeTime is exactly 30
                // minutes, this first paid purchase also asks for a 14-day ticket; the episode
                // opens after the grant alert or directly if no ticket is granted.
                if (freeTime == (30 * 60 * 1000L) && ticketCheck == 0) {
                    doFreeTicket14Days(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                            alert2.setTitle("알림");
                            alert2.setMessage("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");
                            alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    view(contentId, episode);
                                    dialog.dismiss();
                                }
                            });
                            alert2.show();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            view(contentId, episode);
                        }
                    });
                } else {
                    view(contentId, episode);
                }
            }
            
            @Override
            public void onFail(int returnCode, String reason, String header) {
                String strErr;
                // Fail codes: 38 starts login, 39 shows not enough coins, 52 shows an age message,
                // 53 is ignored, 11 shows the missing-cookie alert, 37 shows that the purchase was
                // not completed, and 47 opens the episode when showAlert returns false.
                switch (returnCode) {
                    case 38:
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 39:
                        AlertDialog.Builder alertCoin = new AlertDialog.Builder(context);
                        alertCoin.setTitle("코인 확인");
                        alertCoin.setMessage("코인이 부족합니다.");
                        alertCoin.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertCoin.show();
                        break;
                    case 52:
                        // 19세, 15세 관람가 결제 불가
                        if (episode.age >= 19) {
                            boolean _access19 = ((D2App) getApplicationContext()).isAceess19();
                            if (_access19 == false) {
                                AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                                alert2.setTitle("알림");
                                alert2.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                                alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert2.show();
                                break;
                            }
                        }
                        // A 19+ episode whose user has 19+ access falls through to the 15+ check
                        // and then to the general age message.
                        if (episode.age >= 15) {
                            boolean _access15 = ((D2App) getApplicationContext()).isAceess15();
                            if (_access15 == false) {
                                AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                                alert2.setTitle("알림");
                                alert2.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                                alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert2.show();
                                break;
                            }
                        }
                        AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                        alert3.setTitle("확인");
                        alert3.setMessage("해당 컨텐츠를 이용할 수 있는 연령이 아닙니다.");
                        alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert3.show();
                        break;
                    case 53:
                        break;
                    case 11:
                        strErr = "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.";
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", strErr);
                        break;
                    case 37:
                        AlertDialog.Builder alert4 = new AlertDialog.Builder(context);
                        alert4.setTitle("구매 확인");
                        alert4.setMessage("구매를 완료하지 못했습니다.");
                        alert4.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert4.show();
                        break;
                    case 47:
                        if (((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.") == false) {
                            view(contentId, episode);
                        }
                        break;
                    default:
                        if (header != null) {
                            reason += "\n" + header;
                        }
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", reason);
                }
            }
        });
        progressAPI = true;
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }

    void doPurchaseBatch(final int contentId) {
        // Buys every remaining paid episode of the title at once. The balances come from the
        // nested userBalance object, the gauge is refreshed after success, and the title reloads
        // in onComplete whether or not the request succeeded.
        if (progressAPI == true)
            return;
        
        boolean use_cipher = true;
        apiThread = new D2Thread(DetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/PurchaseBatch", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cover_count--;
                        doPurchaseBatch(contentId);
                    }
                });
                alert.show();
            }
            
            @Override
            public void onComplete(boolean exception, String exceptionString) {
                progressAPI = false;
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                doLoadContent(contentId);
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
                }
            }
            
            @Override
            public void onSuccess(int httpStatusCode, String reason, String entity, HttpResponse response) {
                if (entity != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(entity);
                        if (jsonObject.isNull("userBalance") == false) {
                            JSONObject jsonObjectUserBalance = jsonObject.getJSONObject("userBalance");
                            if (jsonObjectUserBalance != null) {
                                if (jsonObject.isNull("userBalance") == false) {
                                    int Coin = jsonObjectUserBalance.optInt("Coin", 0);
                                    int eventCoin = jsonObjectUserBalance.optInt("eventCoin", 0);
                                    int Point = jsonObjectUserBalance.optInt("Point", 0);
                                    ((D2App) getApplicationContext()).setCoin(Coin);
                                    ((D2App) getApplicationContext()).setEventCoin(eventCoin);
                                    ((D2App) getApplicationContext()).setPoint(Point);
                                }
                            }
                        }
                    } catch ( JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
                
                doGetPurchaseEpisodeCount();
            }
            
            @Override
            public void onFail(int returnCode, String reason, String header) {
                String strErr;
                // Codes 52 and 53 are ignored, 38 starts login, 39 shows not enough coins, 11
                // shows the missing-cookie alert, 37 shows that the purchase was not completed,
                // and 47 reloads the title when showAlert returns false.
                switch (returnCode) {
                    case 53:
                    case 52:
                        break;
                    case 38:
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 39:
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("코인 확인");
                        alert.setMessage("코인이 부족합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    default:
                        if (header != null) {
                            reason += "\n" + header;
                        }
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", reason);
                        break;
                    case 11:
                        strErr = "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.";
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", strErr);
                        break;
                    case 37:
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                        alert2.setTitle("구매 확인");
                        alert2.setMessage("구매를 완료하지 못했습니다.");
                        alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert2.show();
                        break;
                    case 47:
                        if (((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.") == false) {
                            doLoadContent(contentId);
                        }
                        break;
                }
            }
        });
        progressAPI = true;
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }

    void doAlarmData() {
        boolean use_cipher = true;
        // Reads the user's alarm settings with a new Handler on the calling thread; it is counted
        // in cover_count like the other requests.
        apiThread = new D2Thread(DetailActivity.this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/My/Setting", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.addParameter("serverType", Integer.toString(1));
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cover_count--;
                        doAlarmData();
                    }
                });
                alert.show();
            }
            
            @Override
            public void onComplete(boolean exception, String exceptionString) {
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
                }
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
            }
            
            @Override
            public void onSuccess(int httpStatusCode, String reason, String entity, HttpResponse response) {
                if (entity != null) {
                    try {
                        boolean comicAlarm = false;
                        JSONObject jsonObject = new JSONObject(entity);
                        // A missing comicAlarm counts as true, which stores the "alarm_push" tag
                        // the alarm button checks.
                        comicAlarm = jsonObject.optBoolean("comicAlarm", true);
                        if(comicAlarm == true) {
                            D2Util.storeBelnoVexAlarmTag("alarm_push");
                        } else if (comicAlarm == false) {
                            D2Util.storeBelnoVexAlarmTag("disable_alarm");
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }
            
            @Override
            public void onFail(int returnCode, String reason, String header) {
                if (header != null) {
                    reason += "\n" + header;
                }
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", reason);
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    void doAlarmContentData() {
        // Toggles this title's alarm on the server; on success onAlarm flips the local flag and
        // the push tag. The reply body is parsed only to report malformed JSON.
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/Alarm", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cover_count--;
                        doAlarmContentData();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                if (e) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        JSONObject j = new JSONObject(response);
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
                onAlarm(contentId);
                D2Util.debug("성공" + msg);
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });
        apiThread.start();
        cover_count++;

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    void onAlarm(int index) {
        // Flips push_alarm, updates the icon, and adds or removes the tag "Alarm_" plus the title
        // index, so a push topic exists only while the alarm is on; both tag results are only
        // logged.
        content.push_alarm  = !content.push_alarm;
        ImageView btn = (ImageView)findViewById(R.id.alarm);
        if( content.push_alarm ) {
            btn.setImageResource(R.drawable.icon_alarm_on);
        } else {
            btn.setImageResource(R.drawable.icon_alarm);
        }
        if( content.push_alarm ) {
            BelnoVexManager.getInstance(this).setTag("Alarm_" + index, new NetworkUtility.ObjectListener() {

                @Override
                public void onError(String code, String message) {
                    D2Util.debug("setTag onError : code : " + code + ", message : " + message);

                }

                @Override
                public void onComplete(String code, String message, JSONObject json) {
                    D2Util.debug("setTag onComplete : code : " + code + ", message : " + message);
                }
            });
        }
        else {
            BelnoVexManager.getInstance(this).removeTag("Alarm_" + index, new NetworkUtility.ObjectListener() {

                @Override
                public void onError(String code, String message) {
                    D2Util.debug("removeTag onError : code : " + code + ", message : " + message);

                }

                @Override
                public void onComplete(String code, String message, JSONObject json) {
                    D2Util.debug("removeTag onComplete : code : " + code + ", message : " + message);
                }
            });
        }

    }

    void onFacebook() {
        // Posts the title, description and thumbnail through the SNS manager and reports the
        // outcome with the shared post alerts.
        if (content == null) return;
        String msg =  content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
        String href = "caption-site.example";
        String desc = content.desc;
        String imageUrl = content.thumbnail;

        D2Util.debug("===================> imageUrl :" + imageUrl);

        snsManager.postFacebook(0, content.index, msg, href, desc,imageUrl, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }

            @Override
            public void onError(final String message) {
                _onErrorPost(message);
            }
        });
    }

    void onTwitter() {
        if (content == null) return;
        // The Twitter post carries only the title text; no result alert is shown.
        String msg = content.contentTitle;
        snsManager.postTwitter(msg);
    }

    void onKakao() {
        if (content == null) return;
        // The message is "writer/artist 작가의 title 감상하러 가기!", with the artist part left out when
        // artist is null.
        String message = content.writer;
        if( content.artist != null )
            message += "/" + content.artist;
        message += " 작가의 " + content.contentTitle + " 감상하러 가기!";
        // The large cover (thumbnailB) is shared when present, otherwise the plain thumbnail, each
        // with its own fixed size; with neither, nothing is posted.
        if( content.thumbnailB != null )
            snsManager.postKakao(message, content.thumbnailB, 210, 306);
        else
        if( content.thumbnail != null )
            snsManager.postKakao(message, content.thumbnail, 486, 706);
    }

    void getAppKeyHash() {
        // Logs, for each signing certificate of the installed package, the Base64 of its SHA
        // digest; any failure is logged under "name not found".
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), 0));
                D2Util.debug("Hash key:" + something);
            }

        } catch (Exception e) {
            Log.e("name not found", e.toString());
        }
    }

    void onKakaoStory() {
        if (content == null) return;
        // The story post needs the cover bitmap currently shown in the header; when the image is
        // not a BitmapDrawable, or there is none, the post error alert shows instead.
        ImageView iv = (ImageView)header.findViewById(R.id.imageMain);
        Drawable drawable = iv.getDrawable();
        if( drawable != null ) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                String msg = content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
                String desc = content.desc;
                snsManager.postKakaoStroy(msg, desc, bitmap, new SNSManager.SNSCallback() {
                    @Override
                    public void onComplete() {
                        _onCompletePost();
                    }

                    @Override
                    public void onError(String message) {
                        _onErrorPost(message);
                    }
                });
            } else {
                _onErrorPost("header 이미지에서 비트맵 추출에 실패!");
            }
        } else {
            _onErrorPost("header 이미지에서 비트맵 추출에 실패!");
        }
    }

    void _onCompletePost() {
        // Confirms a finished post with a one-button alert.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하였습니다.");
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    void _onErrorPost(String message) {
        // Reports a failed post with the message appended under a fixed first line.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하지 못햇습니다.\n" + message);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // Loads the normal episodes, then the package episodes through doReloadContent2
    void doReloadContent(final Runnable runnable) {
        // The list is emptied before the request, so a failed reload leaves no normal episodes.
        // This path does not touch cover_count or progressAPI and logs failures rather than
        // alerting.
        normalItems.clear();
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", "0");
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                // The package reload is chained whatever the outcome, so the caller's runnable is
                // posted even after an error.
                doReloadContent2(runnable);
                if (e) {
                    D2Util.debug("error doReloadContent-----" + message);
                }
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        JSONObject j = new JSONObject(response);
                        if( !j.isNull("Contents") ) {
                            JSONArray array = j.getJSONArray("Contents");
                            if (array != null) {
                                JSONObject o = array.getJSONObject(0);
                                if (!o.isNull("schema_Episode")) {
                                    JSONArray _array = o.getJSONArray("schema_Episode");
                                    for (int i = 0; i < _array.length(); i++) {
                                        JSONObject _o = _array.getJSONObject(i);

                                        Episode episode = D2Util.episodeParse(_o, contentId);
                                        normalItems.add(episode);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doReloadContent-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                D2Util.debug("error doReloadContent-----" + message);
            }
        });
        apiThread.start();
    }

    void doReloadContent2(final Runnable runnable) {
        // Reloads the package episodes and then rebuilds listItems in the current sort order
        // exactly as doLoadContent2 does, but without the header, ticket or auto-open steps; the
        // caller's runnable is posted to the handler at the end.
        packageItems.clear();
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", "1");
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                if (e) {
                    D2Util.debug("error doReloadContent2-----" + message);
                }

                // The sort, reverse and prev/next steps must match doLoadContent2 so the rows keep
                // the user's order after a reload.
                Collections.sort(normalItems, episodeComparator);
                Collections.sort(packageItems, episodeComparator);
                if( !sort_recent ) {
                    Collections.reverse(normalItems);
                    Collections.reverse(packageItems);
                }
                setPrevNext(packageItems);
                setPrevNext(normalItems);

                listItems.clear();
                for( int i = 0; i < packageItems.size(); i++ ) {
                    listItems.add(packageItems.get(i));
                }
                for( int i = 0; i < normalItems.size(); i++ ) {
                    listItems.add(normalItems.get(i));
                }

                handler.post(runnable);
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        JSONObject j = new JSONObject(response);
                        if( !j.isNull("Contents") ) {
                            JSONArray array = j.getJSONArray("Contents");
                            if (array != null) {
                                JSONObject o = array.getJSONObject(0);
                                if (!o.isNull("schema_Episode")) {
                                    JSONArray _array = o.getJSONArray("schema_Episode");
                                    for (int i = 0; i < _array.length(); i++) {
                                        JSONObject _o = _array.getJSONObject(i);
                                        Episode item = D2Util.episodeParse(_o, contentId);
                                        packageItems.add(item);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doReloadContent2-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                D2Util.debug("error doReloadContent2-----" + message);
            }
        });
        apiThread.start();
    }

    void doPromotionListLoad() {
        promotionItems.clear();
        // A local thread that is counted in cover_count but not stored in apiThread; the list is
        // cleared before each request, so a failure leaves it empty.
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/ComicsPromotionList", true);
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsidx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cover_count--;
                        doPromotionListLoad();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (e) {
                    D2Util.debug("error doPromotionListLoad-----" + message);
                }
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        // The reply is a top-level JSON array, one promotion per element.
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject _o = array.getJSONObject(i);
                            Promotion promotion = D2Util.promotionParse(_o);
                            promotionItems.add(promotion);
                        }

                        // setupPromotion runs only after a successful parse, which highlights the
                        // button and refreshes any open list.
                        setupPromotion();
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doPromotionListLoad-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                D2Util.debug("error doPromotionListLoad-----" + message);
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

	// 구매한 회차 수를 가져와 구매 게이지 표시.
	void doGetPurchaseEpisodeCount() {
		// A local thread counted in cover_count; it runs on screen start, on every resume and
		// after each batch purchase.
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				handler,
				true,
				D2Thread.HttpMethod.GET,
				"/api/ComicsList/PurchaseEpisodeCount",
				true);

		if(((D2App) context.getApplicationContext()).isLogined()) thread.setCookie(((D2App) getApplicationContext()).getCookie());

		thread.addParameter("comicIdx", Integer.toString(contentId));
		thread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response) {
				try {
					if (responseText != null) {
						JSONObject result = new JSONObject(responseText);

						// Missing counts default to 0.
						int purchaseCount = result.optInt("PurchaseCount", 0);
						int totalPayingEpisodeCount =  result.optInt("TotalPayingEpisodeCount", 0);


						try {
							// The ratio is rounded to two decimals through String.format and
							// parsed back, for example 3 of 8 paid episodes gives 0.375, then
							// "0.38" and 0.38. A NumberFormatException from that parse leaves the
							// gauge unchanged.
							float gauge_p = Float.parseFloat(String.format("%.2f", (double) purchaseCount / (double) totalPayingEpisodeCount));

							RelativeLayout layout = (RelativeLayout) header.findViewById(R.id.gauge);
							LinearLayout gauge_left = (LinearLayout) header.findViewById(R.id.gauge_left);
							LinearLayout gauge_right = (LinearLayout) header.findViewById(R.id.gauge_right);
							TextView gauge_text = (TextView) header.findViewById(R.id.gauge_text);

							LinearLayout.LayoutParams gauge_left_params = (LinearLayout.LayoutParams) gauge_left.getLayoutParams();
							LinearLayout.LayoutParams gauge_right_params = (LinearLayout.LayoutParams) gauge_right.getLayoutParams();

							String gauge_format;
							// With no paid episodes the division gives NaN, which is shown as "0
							// %"; a full ratio shows "100 %".
							if (gauge_p == 0 || Double.isNaN(gauge_p) || gauge_p == 1) {
								if (gauge_p == 1)
									gauge_text.setText("100 %");
								else
									gauge_text.setText("0 %");
							} else {
								gauge_format = String.format("%.2f", (double) purchaseCount / (double) totalPayingEpisodeCount);

								// The percent is the text after "0.", with a leading zero dropped:
								// "0.38" shows "38 %" and "0.05" shows "5 %".
								if (gauge_format.substring(2).substring(0, 1).equalsIgnoreCase("0")) {
									gauge_text.setText(gauge_format.substring(3) + " %");
								} else {
									gauge_text.setText(gauge_format.substring(2) + " %");
								}
							}

							// The left and right weights split the bar by the ratio, for example
							// 0.38 and 0.62.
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
						cover_count--;
						doGetPurchaseEpisodeCount();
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
					D2Util.debug("error doGetPurchaseEpisodeCount-----" + exceptionString);
				}
			}
		});
		thread.start();

		cover_count++;
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 즐겨찾기 여부 가져오기.
	void doFavoriteCheck() {
		// A local thread counted in cover_count; it runs on every resume for logged-in users.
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

							// The flag is reset before the scan, so a title removed from
							// favourites elsewhere shows as off after the next resume.
							favo_check = false;
							for(int i= 0; i < result.length(); i++) {
								JSONObject obj = result.getJSONObject(i);
								Comic comic = D2Util.comicParse(obj);
								// The favourite list holds every favourite of the user; a match on
								// this title's index turns the button on.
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
				// Code 37 is not logged; other failures are only logged.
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
		// Toggles the favourite on the server and flips favo_check and the icon locally on success
		// without reloading the list.
		D2Thread thread = new D2Thread(
				DetailActivity.this,
				new Handler(),
				true,
				D2Thread.HttpMethod.PATCH,
				"/api/My/Favorite",
				true);

		thread.addParameter("comicsIdx", Integer.toString(contentId));
		thread.setCookie(((D2App) getApplicationContext()).getCookie());
		thread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int resultCode, String message, String responseText, HttpResponse response ) {
				if (responseText != null) {
					try {
						JSONObject result = new JSONObject(responseText);

					} catch (JSONException e) {
						((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}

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
				// The progress bar and cover are hidden directly on failure as well, before
				// onComplete lowers the count.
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
		// A local thread counted in cover_count; it loads the title's CT count and the user's own
		// CT count.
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
						// Missing values default to 0, so the CT button hides only when the server
						// sends -1 explicitly.
						ct_cnt = result.optInt("CT_CNT", 0);
						user_ct = result.optInt("USER_CT", 0);

						RelativeLayout ct_ctn_btn = (RelativeLayout) header.findViewById(R.id.ct_ctn_btn);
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
							// The user's own count is shown only when logged in.
							if(((D2App) context.getApplicationContext()).isLogined()) {
								userTextView.setVisibility(View.VISIBLE);
							} else {
								userTextView.setVisibility(View.INVISIBLE);
							}

							// The CT button, panel and vote listeners are set again on every
							// refresh.
							ct_ctn_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									RelativeLayout ct_con = (RelativeLayout) header.findViewById(R.id.ct_con);
									// The CT panel opens only for contentsType 3 titles; tapping
									// the panel closes it.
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

							// Voting needs login; otherwise the login alert opens.
							ImageView ct_vote_btn = (ImageView) header.findViewById(R.id.ct_vote_btn);
							ct_vote_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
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
		// Sends one CT vote. Success shows "투표하셨습니다." and the count is refreshed after success or
		// failure.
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

				doComicsCTCnt();
			}

			@Override
			public void onFail(int resultCode, String message, String responseText) {
				//39  응모권이 부족할 경우
				if(resultCode == 39) {
					// Code 39 shows that there are not enough entry tickets; code 43 shows that
					// the title cannot be voted on; other codes are silent.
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

	void doPurchaseBatchCheck() {
		// Asks the server for the price and number of the remaining paid episodes before any batch
		// purchase.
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
						// The retry here calls doFavoriteCheck, as its own comment says; the batch
						// check itself is not repeated.
						doFavoriteCheck();	// 또다시 즐겨찾기 판단
					}
				});

				// The retry alert is shown only while the activity is alive.
				if (context != null && !isFinishing()) {
					alert.show();
				}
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

						// Both the total price and the episode count must be non-zero for the
						// batch dialog to open; otherwise an alert says there is nothing paid to
						// buy.
						if(TotalPrice != 0 && EpisodeCount != 0) {
							//얼마짜린지 보여주는 Dialog
							PurchaseBatchInfoCustomDialog pbicd = new PurchaseBatchInfoCustomDialog(context,EpisodeCount,TotalPrice);

							// The dialog's confirm button goes on to doGetBuyEpisodeCnt, which
							// picks the plain or the free-day batch purchase.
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

	void doSettingWaitingFreeTicket(final Runnable positive, final Runnable negative) {
		// Reads whether the user has used a waiting ticket (TICKET_IS_USE) and the stored ticket
		// time (TICKET_TIME), then chains doShowFreeDay, which sets freeTime and runs positive or
		// negative.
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
					if (data != null) {
						JSONObject json = new JSONObject(data);
						if(!json.isNull("TICKET_IS_USE")) {
							String check = json.optString("TICKET_IS_USE");

							// Values other than "0" and "1" leave ticketCheck as it was.
							if (check.equalsIgnoreCase("0")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
								ticketCheck = 0;
							} else if (check.equalsIgnoreCase("1")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
								ticketCheck = 1;
							}
						}

						// A missing TICKET_TIME resets ticketTime to -1.
						if(!json.isNull("TICKET_TIME")) {
							ticketTime = json.optInt("TICKET_TIME", -1);
						}else{
							ticketTime = -1;
						}

						// doShowFreeDay runs only after both fields have been read; a null body
						// runs neither callback.
						doShowFreeDay(positive, negative);
					}
				} catch (JSONException e) {
					D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
					// Bad JSON or a failed request posts negative, which in _check falls back to
					// the coin purchase.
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

		int i;
		// Maps a percent to a gauge image in steps of five. For example 0..5 give waiting_005, 47
		// gives index 10 (waiting_050), 86..92 give waiting_090, 93..99 give waiting_095; 100 and
		// any value outside 0..100 give waiting_100.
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

	void setShowFreeDay(long currentTime){
		Calendar gapDate = Calendar.getInstance();
		// Updates the waiting-ticket header from freeTime; the myTicket image shows the largest
		// ticket earned so far.
		ImageView myTicket = (ImageView) header.findViewById(R.id.waiting_myTicket);

		// freeTime is placed in a band between two secTime thresholds. For example 5,400,000 ms
		// (90 minutes) falls in 3,600,000..10,800,000, giving showType 2 and the earned 1-hour
		// image; below 30 minutes gives showType 0 and the 30-minute "off" image.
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
			// An unknown freeTime (-1) also lands on showType 0 here, without changing the ticket
			// image.
			showType = 0;
		}

		D2Util.debug("freeTime"+freeTime);

		// showType 9 means every ticket has been collected; other types show the time and progress
		// toward the next one.
		if(showType != 9) {

			//남은시간 출력
			gapDate.setTimeInMillis(secTime[showType] - freeTime);//남은 시간 계산
			// The remaining time to the next threshold is read from the day, hour, minute and
			// second fields of a Calendar set to that many milliseconds; days beyond the first are
			// folded into the hour count.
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
			// Past the first threshold, progress is measured between the previous and the next
			// threshold. For 5,400,000 ms and showType 2 this gives (5.4M - 3.6M) / (10.8M - 3.6M)
			// = 25%, the waiting_025 image, with the label freeTicket[3] "3시간".
			if(freeTime > secTime[0]) {
				textView.setText(freeTicket[showType+1] + " 티켓 획득까지");
				gaugeBar.setImageResource(waitingGauge((int)(((double)freeTime-secTime[showType-1])/((double)secTime[showType]-secTime[showType-1]) * 100)));
			}else{
				textView.setText(freeTicket[showType+1] + " 티켓 획득까지");
				// Below the first threshold, progress is freeTime over 30 minutes; 900,000 ms
				// gives 50%.
				gaugeBar.setImageResource(waitingGauge((int)(((double)freeTime/secTime[showType])*100)));
			}

			textView =(TextView) header.findViewById(R.id.show_free_day_text2);

			// Under an hour only minutes are shown ("5분"); below ten hours one digit is used for
			// hours ("2시간 7분"); beyond that two or three digits are used ("13시간 45분").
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

			// Under 30 minutes the hours are dropped and only minutes are shown.
			if (freeTime >= 0L && freeTime < 1800000L) {
				if (mMin > 9) {
					textView.setText(String.format("%02d", mMin) + "분");
				} else {
					textView.setText(String.format("%01d", mMin) + "분");
				}
			}

			// With an unknown freeTime or an unused ticket (ticketCheck 0) the gauge is full and
			// the upper text hidden; the lower text reads that the 30-minute ticket can be used
			// only when freeTime is exactly 30 minutes, and is empty otherwise.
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
			// With every ticket collected both texts are hidden, except for an unused ticket at
			// exactly 14 days, which shows that the 14-day ticket can be used.
			textView.setVisibility(View.INVISIBLE);

			if (ticketCheck == 0 && freeTime == 1209600000L) {
				textView.setVisibility(View.VISIBLE);
				textView.setText("14일 티켓을 사용할 수 있습니다.");
			}
			textView = (TextView) header.findViewById(R.id.show_free_day_text2);
			textView.setVisibility(View.INVISIBLE);

			ImageView gaugeBar = (ImageView) header.findViewById(R.id.waiting_gauge);
			gaugeBar.setImageResource(waitingGauge(100));
		}

		// The visible rows are redrawn because their ticket icons compare each episode's waiting
		// time with the new freeTime.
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

    void doShowFreeDay(final Runnable positive, final Runnable nagative) {
        // A local thread counted in cover_count that turns the server's ticket data into freeTime;
        // setShowFreeDay then runs from onComplete.
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/ShowFreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode, String URL, String data, HttpResponse response) {
                D2Util.debug("onSuccess doShowFreeDay-----" + statusCode + "/" + URL + "/" + data+"/");

                // With an unused ticket (ticketCheck 0) freeTime is the stored ticket time, so
                // 1800 s becomes 1,800,000 ms.
                if(ticketCheck==0) {
                    freeTime = ticketTime*1000;
                    handler.post(positive);
                }
                else if(ticketCheck==1) {
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(data);

                            // With a used ticket (ticketCheck 1) freeTime is the time between the
                            // server's start and current timestamps; a start of 10:00:00 and a
                            // current time of 11:30:00 on the same day give 5,400,000 ms. A parse
                            // failure keeps the previous freeTime, and positive is still posted.
                            if (!obj.isNull("COMICS_START_DATE") && !obj.isNull("CURRENT_DATETIME")) {
                                SimpleDateFormat sdFormat;
                                try {
                                    String d1 = obj.optString("COMICS_START_DATE");
                                    String d2 = obj.optString("CURRENT_DATETIME");
                                    d1 = d1.replace("T", " ");
                                    d2 = d2.replace("T", " ");
                                    sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date comicsStartDate = sdFormat.parse(d1);
                                    Date currentDateTime = sdFormat.parse(d2);

                                    freeTime = currentDateTime.getTime() - comicsStartDate.getTime();

                                    D2Util.debug("doShowFreeDay1 기다무시작시간 - " + sdFormat.format(comicsStartDate) + "/" + ((currentDateTime.getTime() - comicsStartDate.getTime()) / 1000));
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }

                            }
                            handler.post(positive);
                        } catch (JSONException e) {
                            D2Util.debug("json Exception doShowFreeDay-----" + e.toString());
                            handler.post(nagative);
                        }
                    }

                }else{
                    // An unknown ticketCheck posts negative without changing freeTime.
                    handler.post(nagative);
                }
            }
            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                // The header is redrawn from freeTime only when the request finished without an
                // exception.
                if (!isError) {
                    setShowFreeDay(freeTime);
                } else {
                    D2Util.debug("error doShowFreeDay-----" + error);
                }
            }
            @Override
            public void onFail(int statusCode, String URL, String data) {
                // Only code 39 is logged; negative is posted for every failure.
                if (statusCode==39) {
                    String msg = statusCode == 0 ? "HTTP Status=0" : URL;
                    if (data!=null)
                        msg = msg + "\n" + data;
                    D2Util.debug("error doShowFreeDay-----" + msg);
                }
                handler.post(nagative);
            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doShowFreeDay(positive,nagative);
                    }
                });
                alert.show();
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    void doUseWaitingFreeTicket(final Handler handler, final int contentId, final Episode episode, final Runnable positive, final Runnable nagative) {
        // Spends a waiting ticket on one episode. A RESULT of "UseFreeTicketOK" posts positive and
        // any other RESULT posts negative; a missing RESULT or bad JSON posts neither.
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("episodeIdx", Integer.toString(episode.no));
        if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode, String URL, String data, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + statusCode + "/" + URL + "/" + data+"/");

                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        if (!obj.isNull("RESULT")) {
                            String d1 = obj.optString("RESULT");
                            if(d1.equalsIgnoreCase("UseFreeTicketOK")){
                                handler.post(positive);
                            }
                            else{
                                handler.post(nagative);
                            }
                        }
                    }catch (JSONException e) {
                        D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                    }
                }
            }
            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onFail(int statusCode, String URL, String data) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + statusCode + "/" + URL + "/" + data+"/");
                handler.post(nagative);
            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doUseWaitingFreeTicket(handler,contentId,episode,positive,nagative);
                    }
                });
                alert.show();
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    void doFreeTicket14Days(final Runnable positive,final Runnable nagative) {
        // Asks for the 14-day ticket granted after a first purchase. A RESULT of "14" posts
        // positive; any other RESULT, a missing RESULT, bad JSON, no body or a failed request
        // posts negative.
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/FreeTicket14Days", true);
        apiThread.addParameter("comicsIdx" , Integer.toString(contentId));
        if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode, String URL, String data, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days-----" + statusCode + "/" + URL + "/" + data+"/");

                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        if (!obj.isNull("RESULT")) {

                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            if(d1.equalsIgnoreCase("14")) {
                                handler.post(positive);
                            } else {
                                handler.post(nagative);
                            }
                        }else{
                            handler.post(nagative);

                        }
                    }catch (JSONException e) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + e.toString());
                        handler.post(nagative);
                    }
                }else{
                    handler.post(nagative);
                }

            }
            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (isError)
                    D2Util.debug("error doFreeTicket14Days-----" + error);
            }
            @Override
            public void onFail(int statusCode, String URL, String data) {
                if (statusCode==39) {
                    String msg = statusCode == 0 ? "HTTP Status=0" : URL;
                    if (data != null)
                        msg = msg + "\n" + data;
                    D2Util.debug("error doFreeTicket14Days-----" + msg);
                }
                handler.post(nagative);

            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doFreeTicket14Days(positive,nagative);
                    }
                });
                alert.show();
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    void doPurchaseBatch_FreeDay(final int contentId) {
        // Batch purchase for titles that may also grant a 14-day ticket. It has no progressAPI
        // check, updates the balances, asks for the batch 14-day ticket and refreshes the gauge;
        // onComplete reloads the title whether or not the purchase succeeded.
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/PurchaseBatch_FreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode , String URL, String data, HttpResponse response) {
                if (data != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // The userBalance object is optional; the balances stay as they were when
                        // it is missing.
                        if (!jsonObject.isNull("userBalance")) {
                            JSONObject userBalance = jsonObject.getJSONObject("userBalance");
                            if (userBalance != null && !jsonObject.isNull("userBalance")) {
                                int coin = userBalance.optInt("Coin", 0);
                                int event_coin = userBalance.optInt("eventCoin", 0);
                                int point = userBalance.optInt("Point", 0);
                                ((D2App) getApplicationContext()).setCoin(coin);
                                ((D2App) getApplicationContext()).setEventCoin(event_coin);
                                ((D2App) getApplicationContext()).setPoint(point);
                            }
                        }
                        // A granted ticket shows the first-purchase alert; the empty negative
                        // runnable means no message when none is granted.
                        doFreeTicket14Days_Batch(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("알림");
                                alert.setMessage("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                        doGetPurchaseEpisodeCount();
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }

                }

                doGetPurchaseEpisodeCount();
            }

            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                doLoadContent(contentId);
                if (isError)
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", error);
            }

            @Override
            public void onFail(int statusCode, String URL, String data) {
                AlertDialog.Builder alert;


                // Codes 52 and 53 are ignored, 47 reloads the title when showAlert returns false,
                // 39 shows not enough coins, 37 shows that the purchase was not completed, 38
                // starts login and 11 shows the missing-cookie alert; any other code shows the
                // reply.
                switch (statusCode) {
                    case 52: case 53:
                        break;
                    case 47:
                        if(!((D2App)context.getApplicationContext()).showAlert(context,"개발자에게 물어보세요!","이미 구매한 항목이라고 합니다.")) {
                            doLoadContent(contentId);
                        }
                        break;
                    case 39:
                        alert= new AlertDialog.Builder(context);
                        alert.setTitle("코인 확인");
                        alert.setMessage("코인이 부족합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    case 37:
                        alert= new AlertDialog.Builder(context);
                        alert.setTitle("구매 확인");
                        alert.setMessage("구매를 완료하지 못했습니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    case 38: // 세션 만료
                        ((D2App)context.getApplicationContext()).showAlert(context, "알림", "세션 만료");

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 11:
                        ((D2App)context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        break;
                    default:
                        String msg = data != null ? URL + "\n" + data : URL;
                        ((D2App)context.getApplicationContext()).showAlert(context, "에러", msg);
                }
            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doPurchaseBatch_FreeDay(contentId);
                    }
                });
                alert.show();
            }
        });

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }

    /**
     * Asks for the number of bought episodes of contentId. positive is posted only when RESULT is
     * "0". nagative is posted when RESULT is missing or null, when the body is not JSON, or when
     * there is no body. The purchase that runs reloads the content when it completes.
     */
    void doGetBuyEpisodeCnt(final int contentId, final Runnable positive , final Runnable nagative)
    {

        // Stored in apiThread, so leaving the screen stops this request as well.
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/GetBuyEpisodeCnt", true);

        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType );

        apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String functionName) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doGetBuyEpisodeCnt(contentId,positive,nagative);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String functionName) {
                cover_count--;
                if(cover_count<=0) {
                    cover_count=0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (error) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", functionName);
                }
            }

            @Override
            public void onSuccess(int code, String functionName, String message, HttpResponse response) {
                if(message!=null) {
                    try {
                        JSONObject obj = new JSONObject(message);
                        if (!obj.isNull("RESULT")) {
                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            // Only a RESULT of "0" posts positive, which the batch dialog maps to
                            // the free-day purchase; another non-null RESULT posts neither
                            // runnable, so no purchase starts.
                            if (d1.equalsIgnoreCase("0")) {
                                handler.post(positive);
                            }
                        }
                        else
                            handler.post(nagative);
                    }
                    catch (JSONException err) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + err.toString());
                        handler.post(nagative);
                    }

                }else
                    handler.post(nagative);
            }

            @Override
            public void onFail(int code, String functionName, String message) {
                // Code 47 reloads the title when showAlert returns false; codes 11, 37, 38, 39, 52
                // and 53 are silent; any other code shows the reply.
                switch (code) {
                    case 11:
                        break;
                    case 47:
                        if(!((D2App)context.getApplicationContext()).showAlert(context,"개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다."))
                        {
                            doLoadContent(contentId);
                        }
                        break;
                    case 52:
                        break;
                    case 53:
                        break;
                    case 37:
                    case 38:
                    case 39:
                        break;
                    default:
                        String m = functionName;
                        if (message != null)
                            m += "\n" + message;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", m);
                        break;
                }


            }
        });
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();

    }

    void doFreeTicket14Days_Batch(final Runnable positive , final Runnable nagative)
    {
        // A local thread counted in cover_count. A RESULT of "14" posts positive, another non-null
        // RESULT posts nothing, and a missing RESULT, bad JSON, no body or a failed request posts
        // negative.
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/FreeTicket14Days_Batch", true);

        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if(((D2App)context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType );

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String functionName) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doFreeTicket14Days_Batch(positive,nagative);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String functionName) {
                cover_count--;
                if(cover_count<=0)
                {
                    cover_count=0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (error) {
                    D2Util.debug("error doFreeTicket14Days_Batch-----" + functionName);
                }
            }

            @Override
            public void onSuccess(int code, String functionName, String message, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days_Batch-----" + code+"/"+functionName+"/"+message+"/");
                if(message!=null) {
                    try {
                        JSONObject obj = new JSONObject(message);
                        if (!obj.isNull("RESULT")) {
                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            if (d1.equalsIgnoreCase("14")) {
                                handler.post(positive);
                            }
                        }
                        else
                            handler.post(nagative);
                    }
                    catch (JSONException err) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + err.toString());
                        handler.post(nagative);
                    }

                }else
                    handler.post(nagative);
            }

            @Override
            public void onFail(int code, String functionName, String message) {
                // Only code 39 is logged; negative is posted for every failure.
                switch (code) {
                    case 39:
                        String m = functionName;
                        if (message != null)
                            m += "\n" + message;
                        D2Util.debug("error doFreeTicket14Days-----" + m);
                        break;
                }
                handler.post(nagative);
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Draws listItems, which it holds by reference, so notifyDataSetChanged after the loaders
     * refill the list is enough to update the rows.
     */
    private class EpisodeAdapter extends BaseAdapter {
        private Context context;

        private List<Episode> items;

        public EpisodeAdapter(Context context, List<Episode> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewTypeHolder viewTypeHolder;
            // The first time a row is inflated its holder, thumbnail tag (70 x 102dp) and image
            // view are set up, and the image view is added to imageViewList so view() and
            // onDestroy can release its bitmap later.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.detail_list_item4, null);
                viewTypeHolder = new ViewTypeHolder();
                viewTypeHolder.imageTitle = (ImageView) view.findViewById(R.id.imageTitle);
                viewTypeHolder.tag_container = (LinearLayout)view.findViewById(R.id.tag_container);
                viewTypeHolder.title = (TextView) view.findViewById(R.id.Title);
                viewTypeHolder.desc = (TextView) view.findViewById(R.id.episode_desc);
                viewTypeHolder.date = (TextView) view.findViewById(R.id.date);
                viewTypeHolder.coin_package = (TextView) view.findViewById(R.id.coin_package);
                view.setTag(viewTypeHolder);
                final ImageView imageView = viewTypeHolder.imageTitle;
                final ImageViewTag imageViewTag = new ImageViewTag();
                imageView.setTag(imageViewTag);
                imageViewTag.width = (int)D2Util.dipToPixels(context,70);
                imageViewTag.height = (int)D2Util.dipToPixels(context,102);
                imageViewList.add(imageView);
            } else {
                viewTypeHolder = (ViewTypeHolder) view.getTag();
            }

            // The holder records the ListView position (headers plus index) so the row-refresh
            // loops can map the row back to listItems.
            viewTypeHolder.index = listView.getHeaderViewsCount() + index;
            // The tag strip is emptied because a recycled row still holds the tags of its previous
            // episode.
            viewTypeHolder.tag_container.removeAllViews();

            if (sort_recent || index != items.size() - 1) {}
            // reg_date is parsed as a day at midnight; the "up" tag shows from that moment for 48
            // hours. An episode registered on day D shows it at noon of D+1 but not just after
            // midnight starting D+2. A parse failure is only printed.
            if(items.get(index).reg_date != null) {
                Calendar rightNow = Calendar.getInstance();
                Calendar res_time_start = Calendar.getInstance();
                Calendar res_time_end = Calendar.getInstance();
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // "up" tag for 48 hours after the registration date
                    res_time_start.setTime(sdFormat.parse(items.get(index).reg_date));
                    res_time_start.add(Calendar.HOUR_OF_DAY, (24 * 2));

                    res_time_end.setTime(sdFormat.parse(items.get(index).reg_date));
                    if((res_time_start.compareTo(rightNow)>=0)&&(rightNow.compareTo(res_time_end)>=0)) {
                        ImageView tag_up = new ImageView(context);
                        tag_up.setImageResource(R.drawable.tag_up);
                        viewTypeHolder.tag_container.addView(tag_up);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (items.get(index).isPackage) {
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                ImageView tag_sale = new ImageView(context);
                layoutparams.setMargins((int) D2Util.dipToPixels(context, 2), 0, 0, 0);
                tag_sale.setLayoutParams(layoutparams);
                // The sale tag index is discountRate / 5 clamped to 0..20; a rate of 37 gives 7
                // (tag_sale_35), and 150 is clamped to 20.
                int res = items.get(index).discountRate/5;
                if(res<0)
                    res = 0;
                if(res>20)
                    res = 20;
                tag_sale.setImageResource(discount_res[res]);

                viewTypeHolder.tag_container.addView(tag_sale);
            }
            viewTypeHolder.coin_package.setText(String.valueOf(items.get(index).priceCoin));
            viewTypeHolder.title.setText(items.get(index).episodeTitle);
            viewTypeHolder.desc.setText(items.get(index).subTitle);
            viewTypeHolder.date.setText(items.get(index).reg_date);
            // The badges are set after the texts, through the same method the refresh loops use.
            setupItemView(view,index);

            final ImageView imageView = viewTypeHolder.imageTitle;
            final ImageViewTag imageViewTag = (ImageViewTag) imageView.getTag();
            imageViewTag.position = index;

            D2Util.debug("item count:"+items.size());

            // A thumbnail is downloaded only when the episode has one; the view stays hidden until
            // the download sets it.
            if(items.get(index).thumbnail!=null) {
                // 다운로드코드
                final String imageUrl = items.get(index).thumbnail;
                imageViewTag.setLoadUrl(imageUrl);
                imageView.setVisibility(View.INVISIBLE);
                D2Util.debug("position:"+index+"  call :"+imageUrl);
                DownloadManager.doDownload(handler, imageUrl, imageView,false);

            }

            return view;
        }
    }

    /**
     * Draws promotions with four layouts that repeat every four rows. A new view is inflated on
     * each call, without reuse.
     */
    private class PromotionAdapter extends BaseAdapter{
        ListView promoListView;
        private Context context;
        private List<Promotion> items;

        public PromotionAdapter(Context context, List<Promotion> items, ListView lv) {
            super();
            this.context = context;
            this.promoListView = lv;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }
        @Override
        public int getViewTypeCount() {
            // Count of different layouts
            return 4;
        }
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;

            final PromotionViewTypeHolder viewTypeHolder;

            D2Util.debug("갯수" +index);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewTypeHolder = new PromotionViewTypeHolder();
            // (index + 1) / 4 minus its whole part picks the layout: index 0 gives 0.25 (item1), 1
            // gives 0.5 (item2), 2 gives 0.75 (item3), 3 gives 0 (item4), and index 5 gives 1.5,
            // so 0.5 (item2).
            double calcPosition = (double)(index+1)/(double)4;
            double calcRemainder = calcPosition - (int)calcPosition;
            D2Util.debug(calcRemainder+"갯수");

            if(Double.compare(calcRemainder, 0.75) == 0) {
                view = vi.inflate(R.layout.promotion_list_item3, null);

            }else if(Double.compare(calcRemainder, 0.25) == 0){
                view = vi.inflate(R.layout.promotion_list_item1, null);


            }else if(Double.compare(calcRemainder, 0.5) == 0){
                view = vi.inflate(R.layout.promotion_list_item2, null);


            }else if(Double.compare(calcRemainder, 0) == 0){
                view = vi.inflate(R.layout.promotion_list_item4, null);


            }


            viewTypeHolder.container = (LinearLayout) view.findViewById(R.id.container);
            viewTypeHolder.imageTitle = (ImageView) view.findViewById(R.id.imageTitle);
            viewTypeHolder.rock_bg = (ImageView) view.findViewById(R.id.rock_bg);

            viewTypeHolder.promotion_title = (TextView) view.findViewById(R.id.promotion_title);
            viewTypeHolder.promotion_subtitle = (TextView) view.findViewById(R.id.promotion_subtitle);


            final ImageView imageView = viewTypeHolder.imageTitle;
            final ImageViewTag imageViewTag = new ImageViewTag();
            imageView.setTag(imageViewTag);

            // The promotion list has no header, so this index equals the adapter index.
            viewTypeHolder.index = this.promoListView.getHeaderViewsCount() + index;
            viewTypeHolder.promotion_title.setText(items.get(index).promotion_title);
            viewTypeHolder.promotion_subtitle.setText(items.get(index).promotion_subtitle);

            final ImageView imageView1 = viewTypeHolder.imageTitle;
            final ImageViewTag imageViewTag1 = (ImageViewTag) imageView1.getTag();
            imageViewTag1.position = index;

            D2Util.debug("item count:"+items.size());

            // The lock overlay is hidden for logged-in users when either condition flag equals 1,
            // the same test proCheck uses to open the content.
            if(((items.get(index).condition1_check == 1) || (items.get(index).condition2_check == 1))
                    && ((D2App)context.getApplicationContext()).isLogined()){
                viewTypeHolder.rock_bg.setVisibility(View.INVISIBLE);
            }

            if(items.get(index).thumbnailpath!=null) {
                // 다운로드코드
                final String imageUrl = items.get(index).thumbnailpath;
                imageViewTag1.setLoadUrl(imageUrl);
                imageView1.setVisibility(View.INVISIBLE);
                D2Util.debug("position:" + index + "  call :" + imageUrl);
                DownloadManager.doDownload(handler, imageUrl, imageView1, false);

            }

            return view;
        }
    }

    public class PromotionViewTypeHolder {
        public int index;
        public LinearLayout container;
        public ImageView imageTitle;
        public ImageView rock_bg;

        public TextView promotion_title;
        public TextView promotion_subtitle;


    }

    /**
     * Share sheet with Facebook, Twitter and KakaoTalk buttons over a dimmed background, plus a
     * preview of the title's background image.
     */
    private class ShareCustomDialog extends Dialog {
        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            // The window dims what lies behind it to 80%.
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.8f;
            getWindow().setAttributes(lpWindow);
            setContentView(R.layout.dialog_share);
            ImageView share_rectangle = (ImageView)findViewById(R.id.facebook_share);
            share_rectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebook();
                }
            });
            ImageView share_rectangle1 = (ImageView)findViewById(R.id.twitter_share);
            share_rectangle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTwitter();
                }
            });
            ImageView share_rectangle2 = (ImageView)findViewById(R.id.kakaotalk_share);
            share_rectangle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKakao();
                }
            });
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.share_end);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The preview uses the same size as the header background: screen width less 20dp, and
            // 47.5% of the full screen width as its height.
            int width = ((D2App)getApplicationContext()).screenWidth;
            int height = (int)(width*0.475f);
            int width_m = (int)D2Util.dipToPixels(context,20);
            width = width - width_m;
            ImageView view = (ImageView)header.findViewById(R.id.image_bg);
            ImageView info_image = (ImageView)findViewById(R.id.info_image);


            final ImageView imageView = info_image;

            final ImageViewTag imageViewTag = new ImageViewTag();
            imageView.setTag(imageViewTag);
            imageViewTag.width = width;
            imageViewTag.height = height;
            // The preview reads content.thumbnailD, so the dialog needs a loaded title.
            final String imageUrl = content.thumbnailD;
            imageViewTag.setLoadUrl(imageUrl);
            imageView.setVisibility(View.INVISIBLE);


            DownloadManager.doDownload(handler, imageUrl, imageView,false);




        }


        public ShareCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context,
                                      String title, String content,
                                      android.view.View.OnClickListener leftListener,
                                      android.view.View.OnClickListener rightListener) {

            //다이얼로그의 배경을 투명으로 만듭니다.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }
        public ShareCustomDialog(Context context, String title,android.view.View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            mLeftClickListener = singleListener;
        }

        private void setLayout() {


        }

        private void setContent(String description) {


        }

        private void setClickListener(View.OnClickListener leftListener, final android.view.View.OnClickListener rightListener) {

        }
    }

    /**
     * Full-screen promotion list. It sets the activity's promoListView and promotionAdapter, so
     * later promotion loads refresh the open list through setupPromotion.
     */
    private class PromotionCustomDialog extends Dialog {
        Context context;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_promotion_list);
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ImageView cancul = (ImageView)findViewById(R.id.NaviBack);
            cancul.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            promoListView = (ListView) findViewById(R.id.promoion_listview);
            promotionAdapter = new PromotionAdapter(context, promotionItems, promoListView);
            promoListView.setAdapter(promotionAdapter);

            promoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opening a promotion needs login; the promotion list has no header, so
                    // position indexes promotionItems directly.
                    if((((D2App)context.getApplicationContext()).isLogined()) ) {
                        Promotion vh = promotionItems.get(position);

                        proCheck(vh);
                    }
                    else
                    {
                        showLoginAlert();
                    }
                }
            });
        }






        private void setLayout() {


        }

        private void setContent(String description) {


        }

        private void setClickListener(View.OnClickListener leftListener, final android.view.View.OnClickListener rightListener) {

        }

        public PromotionCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.context = context;

        }

        public PromotionCustomDialog(Context context,
                                 String title, String content,
                                 android.view.View.OnClickListener leftListener,
                                 android.view.View.OnClickListener rightListener) {

            //다이얼로그의 배경을 투명으로 만듭니다.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }
        public PromotionCustomDialog(Context context, String title,android.view.View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }
    }

	/**
	 * Adapter for the header spinner that is present only when the title has a movie; its closed
	 * view is a fixed layout and its dropdown row carries the promo and movie buttons.
	 */
	public class AdapterSpinner1 extends BaseAdapter {
		Context context;
		List<String> data;
		LayoutInflater inflater;

		public AdapterSpinner1(Context context, List<String> data) {
			this.context = context;
			this.data = data;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return this.data != null ? this.data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.spinner_spinner1_normal, parent, false);
			}
			
			if (data != null) {
				String obj = data.get(position);
			}

			return view;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.spinner_spinner1_dropdown, parent, false);
			}
			
			String obj = data.get(position);

			ImageView btn_promo = (ImageView)view.findViewById(R.id.btn_promo);
			btn_promo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					contentMovieCheck();
				}
			});
			if(promotionItems.size() > 0) {
				btn_promo.setImageResource(R.drawable.lnb_03_on);
			}

			ImageView btn = (ImageView)view.findViewById(R.id.btn_movie);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(content != null && content.movie_url != null && content.movie_url.length() > 0) {
						startActivity(new Intent("android.intent.action.VIEW", Uri.parse(content.movie_url)));
					}
				}
			});

			return view;
		}
	}

	/**
	 * Full-screen promotion content: one large image that can be dragged in both directions, and
	 * an info button when the promotion has text.
	 */
	private class PromotionContentCustomDialog extends Dialog {
		Context context;
		Promotion promotion;
		public PromotionContentCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.context = context;
		}
		public PromotionContentCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionContentCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		/**
		 * The constructor used by proCheck; the other constructors leave promotion null, which
		 * onCreate reads.
		 */
		public PromotionContentCustomDialog(Context context, Promotion promotion) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.context = context;
			this.promotion = promotion;
		}
		
		public ScrollView scroll_vertical;
		public HorizontalScrollView scroll_horizontal;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_promotion_content);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			ImageView close = (ImageView)findViewById(R.id.close_content);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromotionContentCustomDialog.this.dismiss();
				}
			});
			
			final ImageView popup_info = (ImageView)findViewById(R.id.popup_info);
			// The info button is hidden when the promotion has no text, and the click handler
			// opens the info dialog only while the button is visible.
			if(promotion.content_text == null) {
				popup_info.setVisibility(View.INVISIBLE);
			} else if(promotion.content_text.length() < 0 || promotion.content_text.isEmpty()) {
				popup_info.setVisibility(View.INVISIBLE);
			}
			popup_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					D2Util.debug("/" + promotion.content_text+ "/" + promotion.content_text.length());
					if(popup_info.getVisibility() == View.VISIBLE) {
						PromotionInfoCustomDialog dialog = new PromotionInfoCustomDialog(context, promotion);
						dialog.show();
					}
				}
			});
			

			scroll_vertical = (ScrollView)findViewById(R.id.promo_scrollview);
			scroll_horizontal = (HorizontalScrollView)findViewById(R.id.promo_horizontal_scrollview);
			// The same touch handler is set on both scroll views, so one drag scrolls horizontally
			// and vertically at once.
			scroll_horizontal.setOnTouchListener(touchHandler);
			scroll_vertical.setOnTouchListener(touchHandler);

			ImageView imageView = (ImageView)findViewById(R.id.promo_image);

			String imageUrl = promotion.webimagepath;
			ImageViewTag imageViewTag = new ImageViewTag();
			imageView.setTag(imageViewTag);
			imageViewTag.setLoadUrl(imageUrl);
			
			imageView.setVisibility(View.INVISIBLE);

			// On non-xlarge screens the status bar height is subtracted from the target image height
			int screenStatusbar = 0;
			int screenLayoutSize = getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
				if(resourceId > 0){
					screenStatusbar = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
				}
			}
			
			// The image is downloaded sized to the screen width and to the screen height less the
			// status bar.
			DownloadManager.doDownload3(handler, imageUrl, imageView, ((D2App)getApplicationContext()).screenWidth
					, ((D2App)getApplicationContext()).screenHeight-screenStatusbar, false);
		}
		
		/**
		 * Last raw touch position, used to compute the distance of each drag step.
		 */
		protected int currentX = 0;
		protected int currentY = 0;

		/**
		 * Moves the horizontal view by x and the vertical view by y; each ignores the other axis.
		 */
		public void scrollBy(int x, int y) {
			scroll_horizontal.scrollBy(x, 0);
			scroll_vertical.scrollBy(0, y);
		}
		
		View.OnTouchListener touchHandler = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN records the start point; each ACTION_MOVE scrolls by the distance
				// since the last point. A finger moving from x=300 to x=280 scrolls the horizontal
				// view by +20 px.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// scroll이동을 시작한다.
					currentX = (int)event.getRawX();
					currentY = (int)event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// 움직이는 중에는 움직이는 방향에 따라서 스크롤이동
					int moveX = (int)event.getRawX();
					int moveY = (int)event.getRawY();

					scrollBy(currentX - moveX, currentY - moveY);

					currentX = moveX;
					currentY = moveY;
					break;

				case MotionEvent.ACTION_UP:
					// 스크롤이동을 종료한다.
					break;
				}

				// The position is recorded again after every action, so the next move is measured
				// from here.
				currentX = (int)event.getRawX();
				currentY = (int)event.getRawY();

				// Returning false leaves the event to the scroll views as well.
				return false;
			}
		};

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
		
	}

	/**
	 * Full-screen text view of a promotion's content_text, opened from the content dialog's info
	 * button.
	 */
	private class PromotionInfoCustomDialog extends Dialog {
		Promotion promotion;
		
		public PromotionInfoCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionInfoCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionInfoCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PromotionInfoCustomDialog(Context context, Promotion promo) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.promotion = promo;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_promotion_info);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			ImageView close = (ImageView)findViewById(R.id.close_promo_info);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromotionInfoCustomDialog.this.dismiss();
				}
			});
			
			TextView textView = (TextView)findViewById(R.id.promo_info_content);
			// Only the constructor taking a Promotion sets the field that this line reads.
			String content = promotion.content_text;
			textView.setText(content);
		}

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
	}

	/**
	 * Confirmation dialog for buying every remaining paid episode, showing the episode count and
	 * total coins given by doPurchaseBatchCheck.
	 */
	private class PurchaseBatchInfoCustomDialog extends Dialog {
		int episodeCount;
		int totalPrice;
		
		public PurchaseBatchInfoCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PurchaseBatchInfoCustomDialog(Context context, int episodeCount, int totalPrice) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.episodeCount = episodeCount;
			this.totalPrice = totalPrice;
		}
		public PurchaseBatchInfoCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public PurchaseBatchInfoCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// The window dims what lies behind it to 60%.
			lpWindow.dimAmount = 0.60f;
			getWindow().setAttributes(lpWindow);
			
			setContentView(R.layout.dialog_purchase_batch_info);
			
			ImageView close = (ImageView)findViewById(R.id.close_content);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PurchaseBatchInfoCustomDialog.this.dismiss();
				}
			});
			
			TextView check_button = (TextView)findViewById(R.id.close);
			check_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PurchaseBatchInfoCustomDialog.this.dismiss();
				}
			});

			TextView check_button1 = (TextView)findViewById(R.id.check);
			check_button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// r is the plain batch purchase and r1 the free-day batch purchase;
					// doGetBuyEpisodeCnt runs r1 when RESULT is "0" and r when RESULT is missing.
					final Runnable r = new Runnable() {
						public void run() {
							doPurchaseBatch(contentId);
						}
					};
					final  Runnable r1 = new Runnable() {
						public void run() {
							doPurchaseBatch_FreeDay(contentId);
						}
					};
					// The dialog closes right away; the purchase continues in the background under
					// the cover.
					doGetBuyEpisodeCnt(contentId, r1, r);

					PurchaseBatchInfoCustomDialog.this.dismiss();
				}
			});

			TextView check_button2 = (TextView)findViewById(R.id.purchase_episode_count);
			check_button2.setText("남은 유료화수 "+episodeCount+" 화를 한 번에 구매합니다.");

			TextView check_button3 = (TextView)findViewById(R.id.purchase_total_price);
			check_button3.setText("총 "+totalPrice+" 코인이 소모됩니다. 구매하시겠습니까? ");

		}

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
		
	}

	/**
	 * Full-screen title info: update-day tags, description, category, author and title, all read
	 * from the activity's content.
	 */
	private class InfoCustomDialog extends Dialog {
		
		public InfoCustomDialog(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		public InfoCustomDialog(Context context, String title, View.OnClickListener singleListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.mLeftClickListener = singleListener;
		}
		public InfoCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
		}
		
		private View.OnClickListener mLeftClickListener;
		private View.OnClickListener mRightClickListener;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_info);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			ImageView close = (ImageView)findViewById(R.id.close_info);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InfoCustomDialog.this.dismiss();
				}
			});
			
			// Large weekday tags with Sunday at index 1 and Saturday at 7, so an update-day value
			// indexes the array directly; index 0 is a placeholder.
			int[] day_res = new int[] {
					0,
					R.drawable.tag_sun2,
					R.drawable.tag_mon2,
					R.drawable.tag_tue2,
					R.drawable.tag_wed2,
					R.drawable.tag_thu2,
					R.drawable.tag_fri2,
					R.drawable.tag_sat2};
			// Small weekday tags with the same indices as day_res.
			int[] day_res2 = new int[] {
					0,
					R.drawable.tag_sun1,
					R.drawable.tag_mon1,
					R.drawable.tag_tue1,
					R.drawable.tag_wed1,
					R.drawable.tag_thu1,
					R.drawable.tag_fri1,
					R.drawable.tag_sat1};
			// Tags for update-day values 10..19, indexed by value minus 10.
			int[] day_res3 = new int[] {
					R.drawable.tag_ten_1,
					R.drawable.tag_ten_2,
					R.drawable.tag_ten_3,
					R.drawable.tag_ten_4,
					R.drawable.tag_ten_5,
					R.drawable.tag_ten_6,
					R.drawable.tag_ten_7,
					R.drawable.tag_ten_8,
					R.drawable.tag_ten_9,
					R.drawable.tag_ten_10
					};
			
			// Index 0 is a placeholder so update_day1..update_day7 sit at 1..7, which the loop
			// reads.
			int[] content_days = new int[] {
					0,
					content.update_day1,
					content.update_day2,
					content.update_day3,
					content.update_day4,
					content.update_day5,
					content.update_day6,
					content.update_day7
			};

			ImageView infoShare = (ImageView)findViewById(R.id.info_share2);
			infoShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareCustomDialog shareDialog = new ShareCustomDialog(context);
					shareDialog.show();
				}
			});

			LinearLayout day_container = (LinearLayout)findViewById(R.id.info_day_container);
			day_container.removeAllViews();

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int)D2Util.dipToPixels(context, 73),
					(int)D2Util.dipToPixels(context, 30));
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					(int)D2Util.dipToPixels(context, 27),
					(int)D2Util.dipToPixels(context, 26));
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
					(int)D2Util.dipToPixels(context, 187),
					(int)D2Util.dipToPixels(context, 26));

			// A day value of 99 means the content is updated every day; 1..7 are weekdays starting with Sunday
			int checkDateTemp = 0;
			ImageView objDayview = new ImageView(context);
			// Each weekday value 1..7 adds a small tag; 99 adds the every-day tag and stops the
			// loop. For days 3 and 5, Tuesday and Thursday small tags are added.
			for(int i=1; i<content_days.length; i++){
				if(content_days[i] == 99) {
					ImageView everydayView = new ImageView(context);
					everydayView.setImageResource(R.drawable.tagbg_everyday1);
					lp.setMargins(0,0,(int)D2Util.dipToPixels(context, 6),0);
					everydayView.setLayoutParams(lp);
					
					day_container.addView(everydayView);

					break;
				} else if(content_days[i] > 0 && content_days[i] < 8) {
					objDayview = new ImageView(context);
					objDayview.setImageResource(day_res2[content_days[i]]);
					lp2.setMargins(0,0, (int)D2Util.dipToPixels(context, 6), 0);
					objDayview.setLayoutParams(lp2);
					
					day_container.addView(objDayview);
					
					checkDateTemp = content_days[i];
				}
			}
			
			// The last weekday tag added is turned into its large form with the 73 x 30dp size; in
			// the example the Thursday tag becomes tag_thu2.
			if(checkDateTemp > 0 && checkDateTemp < 8){
				objDayview.setImageResource(day_res[checkDateTemp]);
				lp.setMargins(0,(int)D2Util.dipToPixels(context, -2),0,0);
				objDayview.setLayoutParams(lp);
			}
			
			// A first update-day value of 10..19 adds its wide tag; 12 gives tag_ten_3.
			if(content_days[1] < 20 && content_days[1] > 9) {
				ImageView objDayview2 = new ImageView(context);
				objDayview2.setImageResource(day_res3[(content_days[1]-10)]);
				lp.setMargins(0,0, (int)D2Util.dipToPixels(context, 6), 0);
				objDayview2.setLayoutParams(lp3);

				day_container.addView(objDayview2);
			}
			
			// A finished title replaces every day tag with the complete tag.
			if(content.complete) {
				day_container.removeAllViews();
				ImageView tagComplete = new ImageView(context);
				tagComplete.setImageResource(R.drawable.tagbg_complete01);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						(int) D2Util.dipToPixels(context, 73),
						(int) D2Util.dipToPixels(context, 30));
				layoutparams.setMargins((int) D2Util.dipToPixels(context, 2), 0, 0, 0);
				tagComplete.setLayoutParams(layoutparams);

				day_container.addView(tagComplete);
			}
			
			TextView textView = (TextView)findViewById(R.id.info_content);
			String content2 = content.desc;
			textView.setText(content2);

			TextView textView4 = (TextView)findViewById(R.id.info_category);

			// Category names are indexed by content.category; the array has 17 entries, and
			// indices 10..16 all show "액션".
			String[] category = new String[] {"액션" ,"판타지" ,"드라마" ,"학원물" ,"로맨스" ,"코믹" ,"히어로" ,"호러" ,"SF" ,"러브 코미디", "액션",
			"액션", "액션", "액션", "액션", "액션", "액션"};
			textView4.setText(category[content.category]);

			TextView textView2 = (TextView)findViewById(R.id.info_author);
			textView2.setText(content.writer+" / "+content.artist);

			TextView textView3 = (TextView)findViewById(R.id.info_title);
			textView3.setText(content.contentTitle+"");
		}

		private void setContent(String content) {
		}

		private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		}

		private void setLayout() {
		}
	}

}
