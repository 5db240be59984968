package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Comparator;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
	private ListView listView; // 회차 리스트
	private View header; // 목록 헤더
	private ListView promoListView; // 프로모션 리스트
	private List<Promotion> promotionItems; // 프로모션 정보 리스트
	private List<Episode> listItems; // 회차 정보 리스트
	private List<Episode> normalItems; // 회차 정보 리스트
	private List<Episode> packageItems; // 회차 정보 리스트
	private Content content;
	private EpisodeAdapter episodeAdapter;
	private PromotionAdapter promotionAdapter;
	private D2Thread apiThread;
	private boolean progressAPI;
	private SNSManager snsManager;
	int epidx;
	int contentId;
	int last_episode = -1;
	Episode reservation_episode;
	boolean sort_recent = true;
	boolean sort_read = true;
	boolean next_invisible_checked = false;
	boolean favo_check = false;
	private ProgressBar progressBar;
	AlertDialog buyDialog = null;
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
	final int loginRequestCode = 77;
	int ticketCheck;
	int cover_count;
	RelativeLayout main_container;
	/**
	 * Sorts by episode number, highest first. It compares instead of subtracting, so large numbers
	 * cannot overflow.
	 */
	private static final Comparator<Episode> episodeComparator = new Comparator<Episode>() {

		@Override
		public int compare(Episode object1, Episode object2) {
			return object1.no > object2.no ? -1 : (object1.no < object2.no ? 1 : 0);
		}

	};

	/**
	 * Index i maps to the i*5 percent tag for i from 1 to 20; index 0 reuses the 5 percent tag.
	 */
	private int[] discount_res = new int[] { R.drawable.tag_sale_05, R.drawable.tag_sale_05, R.drawable.tag_sale_10, R.drawable.tag_sale_15,
			R.drawable.tag_sale_20, R.drawable.tag_sale_25, R.drawable.tag_sale_30, R.drawable.tag_sale_35, R.drawable.tag_sale_40, R.drawable.tag_sale_45,
			R.drawable.tag_sale_50, R.drawable.tag_sale_55, R.drawable.tag_sale_60, R.drawable.tag_sale_65, R.drawable.tag_sale_70, R.drawable.tag_sale_75,
			R.drawable.tag_sale_80, R.drawable.tag_sale_85, R.drawable.tag_sale_90, R.drawable.tag_sale_95, R.drawable.tag_sale_100 };

	/**
	 * Holds one more entry than secTime, ticketOn and ticketOff. Index 0 is the "none" label, so
	 * label i+1 matches index i of those arrays.
	 */
	String[] freeTicket = new String[] { "없음", "30분", "1시간", "3시간", "12시간", "1일", "2일", "3일", "7일", "14일" };
	int showType = 0;
	/**
	 * Values are milliseconds despite the name: 30 * 60 * 1000 = 1,800,000. The largest, 14 days,
	 * is 1,209,600,000 and still fits in an int. A 30-day entry (2,592,000,000) would overflow
	 * unless computed with long arithmetic.
	 */
	int[] secTime = new int[] { 30 * 60 * 1000, 60 * 60 * 1000, 180 * 60 * 1000, 720 * 60 * 1000, 1440 * 60 * 1000, 2 * 1440 * 60 * 1000,
			3 * 1440 * 60 * 1000, 7 * 1440 * 60 * 1000, 14 * 1440 * 60 * 1000 };
	int[] ticketOn = new int[] { R.drawable.waiting_ticket_30m, R.drawable.waiting_ticket_1h, R.drawable.waiting_ticket_3h,
			R.drawable.waiting_ticket_12h, R.drawable.waiting_ticket_1d, R.drawable.waiting_ticket_2d, R.drawable.waiting_ticket_3d,
			R.drawable.waiting_ticket_7d, R.drawable.waiting_ticket_14d };
	int[] ticketOff = new int[] { R.drawable.waiting_ticket_30m_off, R.drawable.waiting_ticket_1h_off, R.drawable.waiting_ticket_3h_off,
			R.drawable.waiting_ticket_12h_off, R.drawable.waiting_ticket_1d_off, R.drawable.waiting_ticket_2d_off, R.drawable.waiting_ticket_3d_off,
			R.drawable.waiting_ticket_7d_off, R.drawable.waiting_ticket_14d_off };
	long freeTime;
	int ticketTime;
	int user_ct;
	int contentsType;

	void proCheck(Promotion promo_items) {
		// Only a flag equal to 1 opens the dialog; any other value is ignored.
		if (promo_items.condition1_check == 1 || promo_items.condition2_check == 1) {
			PromotionContentCustomDialog d = new PromotionContentCustomDialog(context, promo_items);
			d.show();
		}
	}

	/**
	 * Rows are recycled views, so every branch must set the visibility and image of each widget it
	 * touches, or the previous row's state shows through. position must be a valid index into
	 * listItems.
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
		rent_container.setVisibility(View.INVISIBLE);
		View rent = v.findViewById(R.id.coupon);
		rent.setVisibility(View.INVISIBLE);

		RelativeLayout rock_container = (RelativeLayout) v.findViewById(R.id.rock_container);
		ImageView rock_img = (ImageView) v.findViewById(R.id.rock_img);
		ImageView rock_bg = (ImageView) v.findViewById(R.id.rock_bg);
		RelativeLayout coin_container = (RelativeLayout) v.findViewById(R.id.coin_container); // 남은시간 회색 코인
		RelativeLayout coin_container2 = (RelativeLayout) v.findViewById(R.id.coin_container2); // 노란색 코인

		ImageView ticket_image = (ImageView) v.findViewById(R.id.ticket_image); // 티켓 비표시
		ticket_image.setVisibility(View.INVISIBLE);
		ImageView free_buy = (ImageView) v.findViewById(R.id.free_or_buy);
		ImageView tag_package = (ImageView) v.findViewById(R.id.tag_package);
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.container);

		View package_coin_container = v.findViewById(R.id.package_coin_container);

		if (item.isPackage) { // 패키지 일때
			linearLayout.setBackgroundColor(Color.parseColor("#f1f1ef")); // 패키지 배경
			tag_package.setVisibility(View.VISIBLE); // 패키지 명시 태그 표시

			package_coin_container.setVisibility(View.VISIBLE); // 패키지 가격 표시 컨테이너
			rock_container.setVisibility(View.INVISIBLE);
			coin_container.setVisibility(View.INVISIBLE); // 남은시간 회색 코인 비표시
			coin_container2.setVisibility(View.INVISIBLE); // 노란색 코인 비표시
			free_buy.setVisibility(View.INVISIBLE); // 구매 상태 태그 비표시

			// && binds tighter than ||, so the row is locked when it is unowned and priced, or
			// when a d-day countdown is still running. The two checks below run afterwards and
			// override this, so their order matters.
			if (!item.got && item.priceCoin > 0 || item.set_dday && item.dday > 0) { // 잠금 표시 조건
				rock_img.setVisibility(View.VISIBLE);
				rock_bg.setVisibility(View.VISIBLE);
			} else {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			if (item.set_dday && item.dday <= 0) {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			if (item.priceCoin == 0) {
				rock_img.setVisibility(View.INVISIBLE);
				rock_bg.setVisibility(View.INVISIBLE);
			}

			ImageView package_coin_bg = (ImageView) v.findViewById(R.id.package_coin_bg); // 패키지 코인 태그 배경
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

				rent.setVisibility(View.VISIBLE);
				package_coin_container.setVisibility(View.INVISIBLE);

			} else {

				/* 패키지 아이템 중 구매한 경우가 아니고 계산해야되는 부분 */
				rent.setVisibility(View.INVISIBLE);
				package_coin_bg.setImageResource(R.drawable.tagbg_coin_package02);
				TextView coin_package = (TextView) v.findViewById(R.id.coin_package); // 패키지 코인 숫자
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) coin_package.getLayoutParams();
				param.rightMargin = (int) D2Util.dipToPixels(context, 13);
				coin_package.setLayoutParams(param);
				// Single-digit prices get a 20dp right margin instead of 13dp. The margin is set
				// back to 13dp first on every bind, so a recycled row does not keep the 20dp
				// margin.
				if (item.priceCoin < 10) {
					param.rightMargin = (int) D2Util.dipToPixels(context, 20);
					coin_package.setText(String.valueOf(item.priceCoin));
					coin_package.setLayoutParams(param);
				} else
					coin_package.setText(String.valueOf(item.priceCoin));

			}

		}

		else { // 패키지 아닌 일반 일때

			linearLayout.setBackgroundColor(Color.parseColor("#ffffff")); // 일반 배경
			tag_package.setVisibility(View.INVISIBLE); // 패키지 명시 태그 비표시
			package_coin_container.setVisibility(View.INVISIBLE); // 패키지 가격 컨테이너 비표시

			free_buy.setVisibility(View.VISIBLE); // 구매 상태 태그 표시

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

			if (!item.got && item.set_dday && item.dday > 0) {
				rock_container.setVisibility(View.INVISIBLE);

				TextView text_dday = (TextView) v.findViewById(R.id.text_dday);
				text_dday.setText(item.dday + "");
				// The 15dp bottom padding leaves room for the d-day number; other rows get 38dp.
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

			// This is the same lock rule as the package branch. The d-day and owned checks below
			// override it, so keep them after this.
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

				if (item.episode_remain_time > 0) {
					ticket_image.setVisibility(View.VISIBLE);
					// 대기 시간별 티켓 이미지: 남은 무료 시간(초)이 충분하면 on, 아니면 off
					long r_t = freeTime / 1000;
					// freeTime is in milliseconds and the cases below are in seconds, e.g.
					// 3,600,000 ms gives 3600 and turns on the 1-hour ticket. Java integer
					// division turns -1 / 1000 into 0, so the sentinel is kept as -1 here. Either
					// way, every case below then shows the off image.
					if (freeTime == -1)
						r_t = -1;
					// Each case equals secTime[i] / 1000 and picks ticketOn[i] or ticketOff[i]
					// with the same i. Keep the arrays in the same order as these cases.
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

					// A rented episode without a coupon shows its coin price and the "on" waiting
					// ticket instead of the rent expiry.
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
				if (item.priceCoin == 0 || (item.set_dday && item.dday <= 0)) { // 무료회차
					free_buy.setImageResource(R.drawable.tag_free2); // free 표시

					rock_img.setVisibility(View.INVISIBLE); // 무료회차일때 잠금 비표시
					rock_bg.setVisibility(View.INVISIBLE);

					ticket_image.setVisibility(View.INVISIBLE);
				}

			}

		}

		ImageView tag_bookmark = (ImageView) v.findViewById(R.id.bookmark); // 북마크 설정되었으면 이미지 보임
		if (item.bookmark)
			tag_bookmark.setVisibility(View.VISIBLE);
		else
			tag_bookmark.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() normally calls finish(), which calls doStop() again, and
		// onDestroy() calls it a third time. doStop() must therefore tolerate repeated calls.
		if (apiThread != null)
			apiThread.doStop();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only onDestroy() checks snsManager for null; this method, onResume() and onPause()
		// assume it is already set.
		snsManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login state is read on every resume, so the header updates after returning from the
		// login screen.
		if (((D2App) context.getApplicationContext()).isLogined()) {
			doGetPurchaseEpisodeCount();
			doFavoriteCheck();
			gauge_con.setVisibility(View.VISIBLE);
			D2Util.debug("contentsType" + contentsType);
			if (contentsType > 0) {
				show_free_day_con.setVisibility(View.VISIBLE);
				// Both callbacks are empty, so neither success nor failure of the ticket setup
				// triggers further work here.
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
			// Header views persist across resumes, so the second line is cleared explicitly.
			TextView show_free_day_text = (TextView) header.findViewById(R.id.show_free_day_text1);
			show_free_day_text.setText("로그인 시 티켓을 사용할 수 있습니다.");
			TextView show_free_day_text2 = (TextView) header.findViewById(R.id.show_free_day_text2);
			show_free_day_text2.setText("");
		}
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
		// Every exception is swallowed so that super.onDestroy() always runs, e.g. when header or
		// imageViewList is null.
		try {

			if (apiThread != null)
				apiThread.doStop();
			if (snsManager != null)
				snsManager.onDestroy();

			// To prevent memory leaks
			ImageView im = (ImageView) header.findViewById(R.id.imageMain);
			Drawable drawable = im.getDrawable();
			// The view is detached from the bitmap before recycle(), so it never draws a recycled
			// bitmap.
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
			// Any use of imageViewList after this point throws NullPointerException.
			imageViewList = null;
		} catch (Exception e) {
		}

		super.onDestroy();

		System.gc();

	}

	@Override
	public void finish() {
		if (apiThread != null)
			apiThread.doStop();

		super.finish();

		// overridePendingTransition() only takes effect when it is called right after finish().
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);

	}

}
