package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

	private ListView listView;
	private ListView promoListView;
	private ImageView _cover;

	private View header;
	private Content content;

	Spinner spinner1;
	AdapterSpinner1 adapterSpinner1;
	
	Context context;

	private SNSManager snsManager;

	private List<Episode> normalItems;
	private List<Episode> packageItems;
	private List<Promotion> promotionItems;
	private EpisodeAdapter episodeAdapter;
	private PromotionAdapter promotionAdapter;
	private Handler handler;

	private List<ImageView> imageViewList;
	
	int last_episode;
	
	int contentId;
	int contentsType;

	View world_link;

	public class ViewTypeHolder{
		public ImageView imageTitle;
		public TextView date;
		public TextView title;
		public TextView desc;
		public LinearLayout tag_container;
		public TextView  coin_package;

		/**
		 * List position of the row, counting header views. onActivityResult subtracts
		 * getHeaderViewsCount() from it.
		 */
		public int index;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		D2Util.debug("DetailActivity - onActivityResult");
		if (requestCode == 0) {
			D2Util.debug("onActivityResult requestCode 0");
			int eindex = ((D2App) context.getApplicationContext()).index;
			Episode episode1 = ((D2App) context.getApplicationContext()).episodes.get(eindex);

			if(episode1 != null){
				last_episode = episode1.no;
			}
			
			// The flag is reset first so that a single return triggers only one reload. The cover
			// stays visible until the reload callback runs.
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
				for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {

					View view = listView.getChildAt(i - offset);
					ViewTypeHolder holder = (ViewTypeHolder) view.getTag();
					// Rows whose index is 0 or less are skipped. The index is stored including
					// header rows, so the header count is subtracted to get the data position.
					if (holder.index > 0) {

						ImageView imageView = (ImageView) view
								.findViewById(R.id.imageTitle);
						ImageViewTag imageViewTag = (ImageViewTag) imageView
								.getTag();
						// A current URL of "no_image" marks a view with no image to fetch. The
						// load URL is recorded on the tag before downloading.
						if (!imageViewTag.getCurrentUrl().equals("no_image")) {

							String imageUrl = imageViewTag.getCurrentUrl();
							imageViewTag.setLoadUrl(imageUrl);
							imageView.setVisibility(View.INVISIBLE);
							DownloadManager.doDownload(handler, imageUrl, imageView,
									 false);
							D2Util.debug("DetailActivity onActivityResult download image - " + imageUrl);
						}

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
				
				// Content and promotions are reloaded only when the login activity returns OK and
				// the app reports a logged-in user.
				if (resultCode == Activity.RESULT_OK) {
					D2Util.debug("로그인을 해서 다시 데이터 로딩=============================");

					if( ((D2App) getApplicationContext()).isLogined() == true ){	
								
						doLoadContent(contentId);
						doPromotionListLoad();
					}
				}
		
		} else {

			// All other request codes are passed on to SNSManager for the result of an SNS post.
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
		
		// The 19 check comes before the 15 check so that adult content gets the 19 message.
		// Content below 15, or a user with access, goes on to the network check.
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
			
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			String netname = activeNetwork.getTypeName();

			int eindex = 0;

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

			boolean enable_3G = getSharedPreferences("IdPw", 0).getBoolean(
					"enable_3G", true);
			// Playback is blocked only when all three hold: not on Wi-Fi, mobile data turned off
			// in settings (it defaults to on), and the user is logged in.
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
				
				Intent intent = new Intent(getApplicationContext(),
						WebToonViewActivity.class);
				
				// Type 1 opens the webtoon viewer, 3 the novel viewer and 4 the public viewer. Any
				// other type keeps the webtoon viewer created just above.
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
				
				last_episode = episode.no;
				
				Bundle b = new Bundle();
				b.putString("caller", "Detail");
				
				intent.putExtras(b);
				
				// Request code 0 is what routes the viewer's return into the image reload or
				// content reload branch of onActivityResult.
				startActivityForResult(intent, 0);
				
				overridePendingTransition(R.anim.out_to_left,R.anim.in_from_right);
				
				
				// bitmap release
				D2Util.debug("=========DetailActivity : 뷰 액티비티로 가기 때문에 메모리를 아껴야 한다. 그래서 ...==============");

				// Bitmaps are recycled only after the viewer has been started. Each view is
				// cleared first so it never draws a recycled bitmap. Because of this,
				// onActivityResult downloads these images again when the viewer returns.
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

	/**
	 * Links each episode to its neighbours by list index, not by episode number. The order is
	 * judged from the first two items only. Ascending numbers 1,2,3 give item0.next=1,
	 * item1.prev=0 and next=2, item2.prev=1. Descending 3,2,1 give item0.prev=1, item1.next=0 and
	 * prev=2, item2.next=1. A list of 0 or 1 items is left untouched.
	 */
	void setPrevNext(List<Episode> items) {
		if (items.size() > 1) {
			final int i1 = items.get(0).no;
			final int i2 = items.get(1).no;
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
		header.setVisibility(View.VISIBLE);
		
		// Only type 3 fetches the count for the ct_ctn_btn area. All other types hide that button.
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
		
		// All three age icons are hidden here and none are shown again in this method.
		age_all.setVisibility(View.GONE);
		age_15.setVisibility(View.GONE);
		age_19.setVisibility(View.GONE);

		if (content.relatedComicIdx_allVersion > 0) {
		}

		TextView title = (TextView) findViewById(R.id.TopTitle);
		title.setText(content.contentTitle);
		
		ImageView youtube = (ImageView) findViewById(R.id.youtube);

		// A non-empty movie URL gives the spinner a single fixed entry. Otherwise the spinner is
		// hidden.
		if(content.movie_url != null && content.movie_url.length() > 0)
		{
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
		
		if (content.push_alarm == true) {

			ImageView alarm = (ImageView) findViewById(R.id.alarm);
			alarm.setImageResource(R.drawable.icon_alarm_on);
		} else {
			ImageView alarm = (ImageView) findViewById(R.id.alarm);
			alarm.setImageResource(R.drawable.icon_alarm);
		}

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
		
		if (promotionItems.size() > 0) {
			PromotionCustomDialog customDialog = new PromotionCustomDialog(context);
			customDialog.show();
		}
	}

	void setupPromotion() {

		ImageView promo = (ImageView) header.findViewById(R.id.button_promo);
		promo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				contentMovieCheck();
			}
		});
		
		// The promo icon switches to its "on" image only when promotions exist. The click handler
		// opens the dialog only in that case too.
		if (promotionItems.size() > 0) {

			ImageView button = (ImageView) header
					.findViewById(R.id.button_promo);
			button.setImageResource(R.drawable.lnb_03_on);
		}
		
		// The promotion adapter is notified only when a promotion list view exists.
		if( promoListView != null){
			promotionAdapter.notifyDataSetChanged();
		}
	}
}
