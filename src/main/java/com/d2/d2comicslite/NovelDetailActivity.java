/*
 * Shows the detail screen for one serialized work. The screen has a header with cover, background,
 * title, author line, age and weekday tags, and below it a list of the work's episodes loaded from
 * the server. doLoadContent fetches the work and its episodes into listItems, then sorts them and
 * refreshes the header and EpisodeAdapter. check decides whether an episode is free or needs
 * login, certification or coins, and view hands the whole episode list to the viewer through
 * fields on the application object. Guarded server calls run on a D2Thread kept in apiThread, and
 * progressAPI stops a second guarded call from starting while one is running; the sharing buttons
 * and lifecycle callbacks forward to SNSManager.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovelDetailActivity extends Activity {
	private Context context;
    /**
     * The request in flight. Each new call replaces it, and back, finish and destroy stop it.
     */
    private D2Thread apiThread;
    private EpisodeAdapter episodeAdapter;
    private Handler handler;
    
    private ImageView _cover;
    private ProgressBar progressBar;
    
    private SNSManager snsManager;
    
    private ListView listView;
    private View header;  
    
    /**
     * Episodes in display order. The same list object is held by EpisodeAdapter and handed to the
     * application object when the viewer opens, so reordering it in place reorders it everywhere.
     */
    private List<Episode> listItems;
    /**
     * Orders episodes by descending number. Comparing no 3 with no 5 returns 1, so 5 sorts before
     * 3, which gives the newest-first order used when sort_recent is true.
     */
    static private final Comparator<Episode> episodeComparator = new Comparator<Episode>() {
		@Override
		public int compare(Episode object1, Episode object2) {
			return (object1.no > object2.no ? -1 : (object1.no < object2.no ? 1:0));
		}
	};
	/**
	 * Request code for the login screen started from check; onActivityResult reloads content when
	 * it returns. Request code 0 is used for the viewer.
	 */
	final int loginRequestCode = 77;
    /**
     * True while a guarded request runs. doLoadContent, doGetContinue and doBuyContent do nothing
     * while it is set, and their listeners' onComplete clears it.
     */
    private boolean progressAPI;
    int contentId;
    /**
     * True lists newest first, false lists oldest first. The adapter's up marker, the
     * first-episode button and the sort button all read it.
     */
    boolean sort_recent = true;
    /**
     * Work metadata parsed by the last successful load. It stays null until then, and most actions
     * return early while it is null.
     */
    private Content content;
    
    /**
     * Kept so the purchase request's onComplete can dismiss the confirmation dialog.
     */
    AlertDialog buyDialog;
    boolean show_sns;
    
    RelativeLayout main_container;
    RelativeLayout guideView;
    RelativeLayout sns_container;
    /**
     * Set by doBuyContent's failure handler for return code 53. Its onComplete reads it to show
     * the birthday popup instead of closing the buy dialog.
     */
    boolean need_birthday;
    
    /**
     * Episode chosen before the user was sent to login. After login reloads the list, it is
     * matched by number, checked again, then cleared.
     */
    Episode reservation_episode;     
    
    /**
     * Sets the price, lock, free/bought and bookmark markers of a row view for listItems[index].
     * Both getView and onActivityResult call it; onActivityResult uses it to redraw visible rows
     * after returning from the viewer.
     */
    void setupItemView(View view, int index) {
	    Episode episode = listItems.get(index);
	    
	    RelativeLayout rock_container = (RelativeLayout)view.findViewById(R.id.rock_container);
		RelativeLayout coin_container = (RelativeLayout)view.findViewById(R.id.coin_container);
		// The coin price shows only for unowned paid episodes that have no countdown or still have
		// days left. For example, got false, priceCoin 3 and set_dday false shows "3". set_dday
		// true with dday 0 hides it, since check then treats the episode as free.
		if (episode.got == false && episode.priceCoin > 0 && (episode.set_dday == false || (episode.set_dday && episode.dday > 0))) {
			coin_container.setVisibility(View.VISIBLE);
			TextView textView;
			textView = (TextView)view.findViewById(R.id.coin);
			textView.setText(String.valueOf(episode.priceCoin));
		} else {
			coin_container.setVisibility(View.INVISIBLE);				    					
		}
		// The lock with a D-n countdown shows only while an unowned episode still has days before
		// it opens; dday 2 shows "D-2".
		if (episode.got == false && episode.set_dday == true && episode.dday > 0) {
			rock_container.setVisibility(View.VISIBLE);
			NanumBarunGothicTextView _dday;				    			
			_dday = (NanumBarunGothicTextView)view.findViewById(R.id.text_dday);
			_dday.setText("D-"+episode.dday);					
		} else {
			rock_container.setVisibility(View.INVISIBLE);                        						
		}
		
		// A zero price takes the free tag even when the episode is also owned.
		if (episode.priceCoin == 0) {
			((ImageView)view.findViewById(R.id.free_or_buy)).setImageResource(R.drawable.tag_free);
		} else if (episode.got == true) {
			((ImageView)view.findViewById(R.id.free_or_buy)).setImageResource(R.drawable.tag_buy);
		}
		
		ImageView tag_bookmark = (ImageView)view.findViewById(R.id.bookmark);
		if (episode.bookmark == true) {
			tag_bookmark.setVisibility(View.VISIBLE);
		} else {
			tag_bookmark.setVisibility(View.INVISIBLE);
		}    			    			
	}    
    
    /**
     * Tag on the header and on each row, holding its ListView position. The single header gets 0
     * and rows get header count plus adapter position, so onActivityResult can map visible child
     * views back to listItems indexes.
     */
    public class ViewTypeHolder {
     	public int index;
    }    
    
    /**
     * Wraps the same list object as listItems. Clearing, sorting or reversing listItems and then
     * calling notifyDataSetChanged is enough to refresh the rows.
     */
    private class EpisodeAdapter extends BaseAdapter {
    	private Context context;
    	private List<Episode> items;
        public EpisodeAdapter(Context context, List<Episode> list) {
            this.context = context;
            this.items = list;
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, so they change when the list is reversed.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses a recycled row when given one. The holder is created only on inflate, and its
            // index is refreshed on every call because a recycled view may now show another
            // position.
            View view = v;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.detail_novel_list_item, null);
                ViewTypeHolder viewTypeHolder = new ViewTypeHolder();
                viewTypeHolder.index = listView.getHeaderViewsCount() + position;
            	view.setTag(viewTypeHolder);
            }
            ViewTypeHolder viewTypeHolder = (ViewTypeHolder)view.getTag();
            viewTypeHolder.index = listView.getHeaderViewsCount() + position;
                        
            //up marker
            ImageView tag_up = (ImageView)view.findViewById(R.id.tag_up);
            // Reset first so a recycled row does not keep the marker from its previous episode.
            tag_up.setVisibility(View.INVISIBLE);
            
            boolean check_up_tag = false;
            // Only the newest episode can get the up marker: the first row when listed newest
            // first, the last row otherwise.
            if (sort_recent) { //최근등록순
        		if (position== 0) {
        			check_up_tag = true;
        		}        		
        	} else {
        		if (position == items.size()-1) {
            		check_up_tag = true;
            	}
        	}
            
        	if (check_up_tag) {	        
		        if (items.get(position).reg_date != null) {
			        Calendar rightNow = Calendar.getInstance();
			        Calendar calendar = Calendar.getInstance(); // 현재 날짜/시간 등의 각종 정보 얻기
			        Calendar calendar2 = Calendar.getInstance(); // 현재 날짜/시간 등의 각종 정보 얻기
			        // reg_date is parsed as a yyyy-MM-dd day, so it resolves to midnight at the
			        // start of that day in the default time zone.
			        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
			        try {				                				            	
			        
			        	//marker show: 등록일로부터 48시간 이내
			            calendar.setTime(sdFormat.parse(items.get(position).reg_date));
			            calendar.add(Calendar.HOUR_OF_DAY, 48); // 48시간 추가                
			            
			            calendar2.setTime(sdFormat.parse(items.get(position).reg_date));
			            
			            // Shows the marker while now lies between the registration midnight and 48
			            // hours after it. For a day registered at 00:00, the marker stays until
			            // 00:00 two days later, and it stays hidden for a future date. A date that
			            // fails to parse also leaves it hidden.
			            if (calendar.compareTo(rightNow) >= 0 && rightNow.compareTo(calendar2) >= 0 ) {
			            	tag_up.setVisibility(View.VISIBLE);
			            }            
			        } catch (ParseException ex) { // 예외 발생시
			            ex.printStackTrace();
			        }
		        }
        	}
        	TextView textView;
			textView = (TextView) view.findViewById(R.id.Title);
			textView.setText(items.get(position).episodeTitle);
			
			textView = (TextView)view.findViewById(R.id.date);
			textView.setText(items.get(position).reg_date);  

			//coin
			NovelDetailActivity.this.setupItemView(view, position);      	
            return view;
        }
    }    
	
	/**
	 * Forwards state saving to SNSManager; onCreate hands the saved bundle back through
	 * snsManager.onCreate.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	snsManager.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		snsManager.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		snsManager.onPause();		
	}
	
	/**
	 * Stops any running request and releases the two header bitmaps. If onCreate finished early
	 * because the image cache was missing, snsManager and header were never set. The catch lets
	 * the method still reach super.onDestroy in that case.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (apiThread != null) {
	    		apiThread.doStop();
	    	}
			snsManager.onDestroy();
     		ImageView imageView;
     		imageView = (ImageView)header.findViewById(R.id.imageMain);
     		Drawable drawable = imageView.getDrawable();
     		if (drawable != null && drawable instanceof BitmapDrawable) {
    			// The image is detached before its bitmap is recycled, so the view never draws a
    			// recycled bitmap.
    			imageView.setImageBitmap(null);
    			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
    			if (bitmap != null) {
    				bitmap.recycle();
    			}
    			D2Util.debug("NovelDetailActivity : header bitmap1 release");
    		}
     		
     		imageView = (ImageView)header.findViewById(R.id.image_bg);
     		drawable = imageView.getDrawable();
     		if (drawable != null && drawable instanceof BitmapDrawable) {
    			imageView.setImageBitmap(null);
    			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
    			if (bitmap != null) {
    				bitmap.recycle();
    			}
    			D2Util.debug("NovelDetailActivity : header bitmap2 release");
    		}
		} catch(Exception e) {
			
		}
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		if (apiThread != null) {
    		apiThread.doStop();
    	}
		super.finish();
	    overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}	
	
	@Override
	public void onBackPressed() {    	
    	if (apiThread != null) {
    		apiThread.doStop();
    	}
    	super.onBackPressed();
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	D2Util.debug("NovelDetailActivity - onActivityResult");
    	
    	if (requestCode == 0) {
	    	//update visible items & header images
	    	int offset = listView.getFirstVisiblePosition();
	    	// Walks the visible children; child i - offset is the view at list position i. Holder
	    	// index 0 marks the header and is skipped. A row at index 1 with one header maps to
	    	// listItems[0].
	    	for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {			                            		
	            View view = listView.getChildAt(i - offset);
	            ViewTypeHolder viewTypeHolder = (ViewTypeHolder)view.getTag();
                if (viewTypeHolder.index > 0) {
                	int index = viewTypeHolder.index - listView.getHeaderViewsCount();
	            	setupItemView(view,index);
                }
	        }
	    	    	
	        ImageView imageView = (ImageView)header.findViewById(R.id.imageMain);
	        ImageViewTag tag = (ImageViewTag)imageView.getTag();
			// getCurrentUrl gives the address last loaded into the view. The image is fetched
			// again because view recycled its bitmap before opening the viewer; the view is hidden
			// and the download started.
			if (!tag.getCurrentUrl().equals("no_image")) {
				String imageUrl = tag.getCurrentUrl();
				tag.setLoadUrl(imageUrl);
				imageView.setVisibility(View.INVISIBLE);
				//do download2 image
				DownloadManager.doDownload(handler, imageUrl, imageView, false);
				D2Util.debug("NovelDetailActivity onActivityResult download header image - "+imageUrl);	                            							
			}
			
			imageView = (ImageView)header.findViewById(R.id.image_bg);
	        tag = (ImageViewTag)imageView.getTag();
			if (!tag.getCurrentUrl().equals("no_image")) {
				String imageUrl = tag.getCurrentUrl();
				tag.setLoadUrl(imageUrl);
				imageView.setVisibility(View.INVISIBLE);
				//do download2 image
				DownloadManager.doDownload(handler, imageUrl, imageView, false);
				D2Util.debug("NovelDetailActivity onActivityResult download header image - "+imageUrl);	                            							
			}
    	} else if (requestCode == loginRequestCode) {
    		// The fresh load also resolves reservation_episode, so the episode picked before login
    		// is offered again.
    		if (resultCode == RESULT_OK && ((D2App)getApplicationContext()).isLogined()) {
    			doLoadContent(contentId);
    		}
    	} else {
    		// Other request codes belong to sharing flows started by SNSManager. Its callback
    		// reports the result with the same dialogs used for direct posts.
    		snsManager.onActivityResult(requestCode, resultCode, data, new SNSManager.SNSCallback() {
    			@Override
    			public void onComplete() {
    				_onCompletePost();
    			}
    			@Override
    			public void onError(String message) {
    				_onErrorPost(message);
    			}
    		});
    	}
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DownloadManager.getImageCache() == null) {
    		finish();
    		overridePendingTransition(0,0);
    	} else {
    		snsManager = new SNSManager(this);
    		snsManager.onCreate(savedInstanceState);
    		
		    setContentView(R.layout.activity_novel_detail);
		    context = this;
		    handler = new Handler();
			listItems = new ArrayList<Episode>();
			
			Bundle b = getIntent().getExtras();
			// The caller passes the work's id as the int extra contentId, and every request below
			// uses it.
			contentId = b.getInt("contentId");            	            
		    	    
	        TextView title = (TextView)findViewById(R.id.TopTitle);
	        title.setText("");
	        title.setVisibility(View.INVISIBLE);
	        
			ImageView back = (ImageView)findViewById(R.id.NaviBack);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});	
			
			ImageView btn;
			btn = (ImageView)findViewById(R.id.youtube);                
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					D2Util.debug("movie_url:"+content.movie_url);
					if(content != null && content.movie_url != null && content.movie_url.length() > 0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.movie_url)));
					}
				}
			});
			// The video button stays hidden until a loaded work has a non-empty movie_url.
			btn.setVisibility(View.INVISIBLE);
			
			show_sns = false;
			sns_container = (RelativeLayout)findViewById(R.id.sns_container);
			sns_container.setVisibility(View.INVISIBLE);
			
			ImageView btnShare = (ImageView)findViewById(R.id.share);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the panel that holds the four sharing buttons.
					show_sns = !show_sns;
					if (show_sns) {
						sns_container.setVisibility(View.VISIBLE);
					} else {
						sns_container.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			btn = (ImageView)findViewById(R.id.facebook);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFacebook();
				}
			});
			
			btn = (ImageView)findViewById(R.id.twitter);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTwitter();
				}
			});
			
			btn = (ImageView)findViewById(R.id.kakaotalk);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onKakao();
				}
			});
			
			btn = (ImageView)findViewById(R.id.kakaostory);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onKakaoStory();
				}
			});
			
			_cover = (ImageView)findViewById(R.id.UserNotAction);
        	progressBar = (ProgressBar)findViewById(R.id.loading);
			
			btn = (ImageView)findViewById(R.id.btn_top);                
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NovelDetailActivity.this.listView.setSelection(0);
				}
			});
			
			listView = (ListView)findViewById(R.id.listView);
			
			LayoutInflater layoutInflater = getLayoutInflater();
			header = layoutInflater.inflate(R.layout.detail_list_item_header, null, false);
			
			// The header's holder index is 0, which onActivityResult uses to skip it.
			ViewTypeHolder viewTypeHolder = new ViewTypeHolder();
			viewTypeHolder.index = 0;
			header.setTag(viewTypeHolder);
			
			// Header height is 0.475 of the screen width, so a 1080-pixel screen gives a 513-pixel
			// band. The background image's target width is the screen width minus 20dp, and the
			// cover is requested at 70 by 102dp.
			float ratio = 0.475f;
			int width = ((D2App)getApplicationContext()).screenWidth;		
			int height = (int)(width*ratio);
			width = width - (int)D2Util.dipToPixels(context, 20);
			
			RelativeLayout bg_top = (RelativeLayout)header.findViewById(R.id.bg_top);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);	    	
			bg_top.setLayoutParams(layoutParams);
			
			ImageView imageView = (ImageView)header.findViewById(R.id.image_bg);
			ImageViewTag tag = new ImageViewTag();
	   		imageView.setTag(tag);
	   		tag.width = width;
	   		tag.height = height;
	   		
			imageView = (ImageView)header.findViewById(R.id.imageMain);
			tag = new ImageViewTag();
	   		imageView.setTag(tag);
	   		tag.width = (int)D2Util.dipToPixels(context, 70);
	   		tag.height = (int)D2Util.dipToPixels(context, 102);
	   		
			// The header becomes list position 0, so every row position is one more than its
			// listItems index.
			listView.addHeaderView(header);
			
			View btn_first = header.findViewById(R.id.button_first);
			btn_first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the earliest episode: the last item when listed newest first, the
					// first item otherwise. Nothing happens before episodes load.
					if (listItems.size() == 0) {
						return;
					}
					Episode episode;
					if (NovelDetailActivity.this.sort_recent) { //최근등록순
		        		episode = listItems.get(listItems.size()-1);
		        	} else {
		        		episode = listItems.get(0);
		        	}
					check(episode);
				}
			});
			
			View btn_con = header.findViewById(R.id.button_continue);
			btn_con.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewContinue();
				}
			});
			
			ImageView imageView2 = (ImageView)header.findViewById(R.id.detail);
			imageView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewContentDesc();
				}
			});
			
			TextView textView = (TextView)header.findViewById(R.id.Title);
			textView.setText("");
			
			textView = (NanumBarunGothicTextView)header.findViewById(R.id.Author);
			textView.setText("");			
			
			LinearLayout day_container = (LinearLayout)header.findViewById(R.id.day_container);
			day_container.removeAllViews();
			
			textView = (NanumBarunGothicTextView)header.findViewById(R.id.desc);
			textView.setText("");
							
			// The adapter and listItems share one list object.
			episodeAdapter = new EpisodeAdapter(this, listItems);
			listView.setAdapter(episodeAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 3 maps to listItems[2].
					if (position > 0) {
						Episode episode = listItems.get(position-1); //헤더가 하나이므로.            	
						check(episode);
					}
				}
			});
	        
	        // The guide appears one second after creation, while the content load starts right
	        // away.
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					guide();
				}
			},1000);
		    doLoadContent(contentId);
		}	
	}
	
	/**
	 * Shows the first-use overlay unless the "detail_guide_novel" preference in the "Guide" file
	 * is false. The checkbox starts checked. Closing fades the overlay out over 500 ms, then saves
	 * false when checked (so the guide stays hidden later) or true otherwise, and removes it from
	 * main_container.
	 */
	void guide() {
		SharedPreferences prefs;
		prefs = getSharedPreferences("Guide", MODE_PRIVATE);
		boolean visible = prefs.getBoolean("detail_guide_novel", true);
		if (visible == true) {
			next_invisible_checked = true;
			LayoutInflater li = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			guideView = (RelativeLayout)li.inflate(R.layout.guide_detail, null, false);
			ImageView g2 = (ImageView)guideView.findViewById(R.id.g2);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int width = ((D2App)getApplicationContext()).screenWidth;					
			float ratio = 0.475f;
			// Places the guide arrow below the header band at 52dp plus 0.475 of the screen width.
			// On a 1080-pixel screen that is 52dp plus 513 pixels, matching the header height set
			// in onCreate.
			int top = (int)D2Util.dipToPixels(context, 52) + (int)(width*ratio);
			lp.setMargins(0,top,0,0);		
			g2.setLayoutParams(lp);

			ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next_invisible_checked = !next_invisible_checked;
					ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
					if (next_invisible_checked) {
						check.setImageResource(R.drawable.checkboxon);
					} else {
						check.setImageResource(R.drawable.checkboxoff);
					}
				}
			});
			
			ImageView btnClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation ani = new AlphaAnimation(1.0f,0.0f);
					ani.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The removal is posted rather than done inside onAnimationEnd, so the
							// view is not detached from its parent while the animation callback is
							// still running.
							handler.post(new Runnable() {
								@Override
								public void run() {
									SharedPreferences prefs;
									prefs = getSharedPreferences("Guide", MODE_PRIVATE);
									SharedPreferences.Editor edit = prefs.edit();
									if (next_invisible_checked) {
										edit.putBoolean("detail_guide_novel", false);
									} else {
										edit.putBoolean("detail_guide_novel", true);
									}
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
			
			Animation ani = new AlphaAnimation(0.0f,1.0f);
			ani.setDuration(500);
			guideView.startAnimation(ani);
		}
	}
	
	/**
	 * Guide checkbox state; true means the guide will not show again.
	 */
	boolean next_invisible_checked;
	
	/**
	 * Passes the work to the description screen through a static field of ContentsDescActivity
	 * rather than the intent. Does nothing before content loads.
	 */
	void viewContentDesc() {
		if (content != null) {
			ContentsDescActivity.content = content;
			Intent intent = new Intent(getApplicationContext(), ContentsDescActivity.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}
	}
	
	/**
	 * Continue-reading needs a session. A logged-out user gets a dialog that opens LoginActivity
	 * without a request code, so no reload follows the login.
	 */
	void viewContinue() {    	
		if (((D2App)getApplicationContext()).isLogined()) {
			if (listItems.size() > 0) {
				doGetContinue(contentId);
			}			
		} else {
			//need login
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle("로그인 확인")
	        .setMessage("서비스를 이용하려면 로그인이 필요합니다.")
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
			    	dialog.dismiss();					    	
			    	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			        startActivity(intent);
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
			    	dialog.cancel();
			    }
			});
	        AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Asks the server for the next episode to read in this work, returned as the number
	 * nextEpisode. If that episode is in listItems, it is opened through check. The request sends
	 * the login cookie and shows the progress cover until onComplete.
	 */
	void doGetContinue(final int contentId) {
		if (!progressAPI) {
			boolean use_cipher = true;
	    	apiThread = new D2Thread(NovelDetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/My/ConsecutiveView", true);	    	
		    apiThread.addParameter("comicsIdx",Integer.toString(contentId));
		    apiThread.setCookie(((D2App)getApplicationContext()).getCookie());		
		    apiThread.setListener(new D2Thread.OnD2APIListener() {				
				@Override
				public void onNetworkCheck(String message) {
					AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
					alert.setTitle("알림");					
					alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The retry starts only if progressAPI has been cleared by then.
							doGetContinue(contentId);
						}
					});
					alert.show();
				}
				@Override
				public void onComplete(boolean exception, String message) {
					// Clears the guard and hides progress whatever the outcome; an exception adds
					// an alert.
					progressAPI = false;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
					if (exception) {
						((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "Exception", message);
					}
				}
				
				@Override
				public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
					//success
					try {
						JSONObject json = new JSONObject(body);
						// A missing nextEpisode counts as -1, which shows the nothing-to-continue
						// dialog. Other negative values, and numbers not found in listItems, do
						// nothing.
						int next_no = json.optInt("nextEpisode",-1);
						//현재 리스트에서 아이템 선택후 뷰어로 갈것
						if (next_no >= 0) { //success
							for (int i=0;i<NovelDetailActivity.this.listItems.size();i++) {
							    final Episode episode = NovelDetailActivity.this.listItems.get(i);
							    if (episode.no == next_no) {
							    	NovelDetailActivity.this.check(episode);
							    	return;
							    }
							}
						} else if (next_no == -1) { //no data
							AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
							alert.setTitle("확인");					
							alert.setMessage("이어볼 컨텐츠가 없습니다.");
							alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alert.show();
						}
					} catch (JSONException e) {
						((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "json Exception", e.toString());
					}
				}
				
				@Override
				public void onFail(int returnCode, String message, String body) {
					//fail
					if (body != null) {
						message += "\n" + body;
					} 
					((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "에러", message);
				}
			});
		    // The guard is set before the thread starts, then the progress bar and cover are
		    // shown; onComplete hides them.
		    progressAPI = true;
		    apiThread.start();
			progressBar.setVisibility(View.VISIBLE);
			_cover.setVisibility(View.VISIBLE);
		}    	
	}
	
	/**
	 * Routes an episode. Free episodes under age 15 go straight to view. For a logged-in user:
	 * missing birthday on 15+ content opens certification, an unowned paid episode asks to spend
	 * its priceCoin, and anything else goes to view. A logged-out user is asked to log in, with
	 * the episode reserved. Nothing happens before content loads.
	 */
	void check(Episode episode) {    	
    	if (content != null) {
    		 // Free means the countdown has run out (set_dday with dday 0 or less) or the price is
    		 // 0. Age 15 or above always takes the logged-in path so the birthday can be checked.
    		 if (((episode.set_dday == true && episode.dday <= 0) || episode.priceCoin == 0) && episode.age < 15) { //free
    			 view(contentId, episode);
	    	 } else if (((D2App)getApplicationContext()).isLogined()) {
	    		 if (episode.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
	    			Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
	    			Bundle b = new Bundle();        			
					b.putInt("access_age", episode.age);
					intent.putExtras(b);
	    			startActivity(intent);
				} else if (episode.got == false && episode.priceCoin != 0) {					    	
			    	//need coin -- using dialog
			    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setTitle("구매 확인")
					        .setMessage(episode.priceCoin + "코인을 차감합니다.")
					        .setCancelable(false)
					        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {    
					            	//do purchase
					            	NovelDetailActivity.this.doBuyContent(NovelDetailActivity.this.contentId,episode);				                    	           
					            }
					        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {    
					            	// Cancel closes the dialog only while no request is running.
					            	if (!progressAPI) {
					            		dialog.cancel();
					            	}				               
					            }
					        });
			        buyDialog = builder.create();
			        buyDialog.show();
				} else {							    	
			    	view(contentId,episode);
				}
	    	 } else { //need login
	    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 	        builder.setTitle("로그인 확인")
	 	        .setMessage("서비스를 이용하려면 로그인이 필요합니다.")
	 			.setCancelable(false)
	 			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int whichButton) {
	 			    	dialog.dismiss();
	 			    	// Stored so that after login the reloaded list can find this episode by
	 			    	// number and run check again.
	 			    	NovelDetailActivity.this.reservation_episode = episode;
	 			    	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
	 			    	int index = listItems.indexOf(episode);
	 					Bundle b = new Bundle();        			
	 					b.putInt("episode_index", index);
	 					b.putInt("access_age", episode.age);
	 					intent.putExtras(b);
	 					// Started for a result so onActivityResult can reload the content when
	 					// login succeeds.
	 					startActivityForResult(intent, loginRequestCode);
	 				}
	 			})
	 			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int whichButton) {
	 			    	dialog.cancel();		      		    	
	 			    }
	 			});
	 	        AlertDialog dialog = builder.create();
	 			dialog.show();
	    	 }        	 
    	}
    }
	
	/**
	 * Checks age access first, testing 19 before 15, so a 19+ episode needs isAceess19. Then it
	 * checks the network policy and opens NovelViewActivity. The viewer gets the content, id, this
	 * episode's index and the whole listItems through the application object rather than the
	 * intent.
	 */
	void view(int id,Episode episode) {
		if (episode.age >= 19 && ((D2App)getApplicationContext()).isAceess19() == false) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("알림");    					
			alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
    	} else if (episode.age >= 15 && ((D2App)getApplicationContext()).isAceess15() == false) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("알림");    					
			alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
    	} else {    	
	    		ConnectivityManager manager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));			
	    	    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
	    	    // No active network counts as not Wi-Fi.
	    	    String netname = activeNetwork != null ? activeNetwork.getTypeName() : "";
	    	    
	    	    ((D2App)context.getApplicationContext()).content = content;
		    	((D2App)context.getApplicationContext()).contentId = id;
		    	((D2App)context.getApplicationContext()).index = listItems.indexOf(episode); //Array<Episode> base
		    	((D2App)context.getApplicationContext()).episodes = listItems;
		    	
		    	SharedPreferences prefs;
		    	
		    	boolean enable_3G = true;
		    	prefs = getSharedPreferences("IdPw", MODE_PRIVATE);	    	
				enable_3G = prefs.getBoolean("enable_3G", true);
				
	    	    // Opens the viewer on Wi-Fi, when the enable_3G setting in "IdPw" is on (its
	    	    // default), or when logged out. Only a logged-in user on mobile data with the
	    	    // setting off gets the settings prompt.
	    	    if (netname.equals("WIFI") || enable_3G == true || ((D2App)getApplicationContext()).isLogined() == false) {	    	    	
		    	    Intent intent = new Intent(getApplicationContext(), NovelViewActivity.class);
			        Bundle b = new Bundle();        			
					b.putString("caller", "Detail");
					intent.putExtras(b); //Optional parameters
					// Request code 0 makes onActivityResult redraw rows and reload the header
					// images on return.
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
					
	    	    	D2Util.debug("=========DetailActivity : 뷰 액티비티로 가기 때문에 메모리를 아껴야 한다. 그래서 ...==============");
	    	    	// Both header bitmaps are released before the viewer runs; onActivityResult
	    	    	// downloads them again.
	    	    	ImageView imageView;
					imageView = (ImageView)header.findViewById(R.id.imageMain);
					Drawable drawable = imageView.getDrawable();
		    		if (drawable != null && drawable instanceof BitmapDrawable) {
		    			imageView.setImageBitmap(null);
		    			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		    			if (bitmap != null) {
		    				bitmap.recycle();
		    			}
		    			D2Util.debug("NovelDetailActivity - view : header bitmap1 release");
		    		}
					imageView = (ImageView)header.findViewById(R.id.image_bg);
					drawable = imageView.getDrawable();
		    		if (drawable != null && drawable instanceof BitmapDrawable) {
		    			imageView.setImageBitmap(null);
		    			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		    			if (bitmap != null) {
		    				bitmap.recycle();
		    			}
		    			D2Util.debug("NovelDetailActivity - view : header bitmap2 release");
		    		}
		    		
					System.gc();
					D2Util.debug("==================================================");
	    	    	
	    	    } else {
	    	    	String msg = "3G/LTE로 감상을 원하시면 설정에서 ON으로 설정바랍니다. Wi-Fi로 연결되지 않았습니다.\n";
	    			msg += "3G/LTE 네트워크 이동 환경에서는 데이터 요금이 부과될 수 있사오니 단말 자체 3G/LTE 설정 OFF바랍니다.";
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("알림").setMessage(msg)
				    .setCancelable(false)        		
				    .setPositiveButton("설정", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
	
				            	dialog.dismiss();
				            	Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
								Bundle b = new Bundle(); 
								b.putString("redirect", "NovelViewActivity");
								intent.putExtras(b);
								startActivity(intent);
								overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				            }
				        })
				        .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                dialog.cancel();
				            }
				        }); 
					AlertDialog alert = builder.create();
					alert.show();
				}		    	
	    	}    		
	}
	
	/**
	 * Loads the work and its episodes. onSuccess only parses: content comes from the first
	 * Contents entry's schema_Comics, and listItems is rebuilt from its schema_Episode. onComplete
	 * does all view work: it wires the sort button, sorts, fills the header and resolves any
	 * reserved episode. The cookie is sent only when logged in.
	 */
	void doLoadContent(final int contentId) {
		if (!progressAPI) {
			boolean use_cipher = true;
	    	apiThread = new D2Thread(NovelDetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
	    	if (((D2App)getApplicationContext()).isLogined() == true) {
	    		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
	    	}
		    apiThread.addParameter("comicsIdx",Integer.toString(contentId));	    	
		    apiThread.setListener(new D2Thread.OnD2APIListener() {				
				@Override
				public void onNetworkCheck(String message) {
					AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
					alert.setTitle("알림");					
					alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The retry of the same load runs only if the previous call has
							// cleared progressAPI.
							doLoadContent(contentId);
						}
					});
					alert.show();
					
				}
				@Override
				public void onComplete(boolean exception, String message) {
					progressAPI = false;
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
					if (!exception) {	
						//정렬버튼활성화
						View btn;
						// The sort button gets its listener only after a successful load.
						btn = header.findViewById(R.id.button_sort);
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ImageView checkbox = (ImageView)header.findViewById(R.id.checkbox);
								
								sort_recent = !sort_recent;
								
								if (sort_recent) {
									checkbox.setImageResource(R.drawable.checkboxon);
								} else {
									checkbox.setImageResource(R.drawable.checkboxoff);
								}
								// Reversing switches between newest-first and oldest-first without
								// re-sorting. prev and next hold list indexes, so they must be
								// recomputed afterwards.
								Collections.reverse(listItems);
						        setPrevNext();	                	                
								episodeAdapter.notifyDataSetChanged();
							}
							
						});						
				        // Sorts newest first by number, then reverses when oldest-first is
				        // selected, so the order matches whichever way the toggle was left.
				        Collections.sort(listItems, episodeComparator);
				        if (sort_recent == false) {
				        	Collections.reverse(listItems);
				        }
				        setPrevNext();                
						episodeAdapter.notifyDataSetChanged();
						
						if (content != null) {
							//update title, thumbnail & bg
							TextView title = (TextView)findViewById(R.id.TopTitle);
				            title.setText(content.contentTitle);
				            
				            ImageView youtube = (ImageView)findViewById(R.id.youtube);
				            // Shows the video button only for a non-empty movie_url.
				            if (content.movie_url != null && content.movie_url.length() > 0) {
				            	youtube.setVisibility(View.VISIBLE);
				            }
				            
							ImageView imageView;
							// The cover uses thumbnailB and the background uses thumbnailD. Each
							// is skipped when null, and the view keeps whatever image it had.
							if (content.thumbnailB != null) {
								imageView = (ImageView)header.findViewById(R.id.imageMain);
								String imageUrl = content.thumbnailB;
								ImageViewTag tag = (ImageViewTag)imageView.getTag();
								tag.setLoadUrl(imageUrl);
								imageView.setVisibility(View.INVISIBLE);
								//do download2 image
								DownloadManager.doDownload(handler, imageUrl, imageView, false);	                            							
							}
							
							if (content.thumbnailD != null) {
								imageView = (ImageView)header.findViewById(R.id.image_bg);
								String imageUrl = content.thumbnailD;
								ImageViewTag tag = (ImageViewTag)imageView.getTag();
								tag = (ImageViewTag)imageView.getTag();
								tag.setLoadUrl(imageUrl);
								imageView.setVisibility(View.INVISIBLE);
								//do download2 image
								DownloadManager.doDownload(handler, imageUrl, imageView, false);	                            							
							}
				            
				            //header
				            TextView textView = (TextView)header.findViewById(R.id.Title);
				            textView.setText(content.contentTitle);
				            
				            textView = (NanumBarunGothicTextView)header.findViewById(R.id.Author);
				            textView.setText("원작 "+content.writer + " | " + "작화 "+content.artist);
				            
				            //marker
					        imageView = (ImageView)header.findViewById(R.id.event);
					        if (content.event == 1) {
					        	imageView.setVisibility(View.VISIBLE);
					        } else {
					        	imageView.setVisibility(View.INVISIBLE);
					        }
					        
					        //marker - age
					        imageView = (ImageView)header.findViewById(R.id.tag15);
					        if (content.age >= 15) {
					        	imageView.setVisibility(View.VISIBLE);
					        	// Ages 19 and up show the 19 tag, ages 15 to 18 the 15 tag, and
					        	// younger ages hide it.
					        	if (content.age >= 19) {
					        		imageView.setImageResource(R.drawable.tag_age19);
					        	} else {
					        		imageView.setImageResource(R.drawable.tag_age15);
					        	}
					        } else {
					        	imageView.setVisibility(View.INVISIBLE);
					        }
					        // index 1..7 = 일..토
					        final int[] day_res = new int[] {
					        		0,
					        		R.drawable.tag_sun,
					        		R.drawable.tag_mon,
					        		R.drawable.tag_tue,
					        		R.drawable.tag_wed,
					        		R.drawable.tag_thu,
					        		R.drawable.tag_fri,
					        		R.drawable.tag_sat};
					        LinearLayout day_container = (LinearLayout)header.findViewById(R.id.day_container);
				            day_container.removeAllViews();	
				            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				            // An update day from 1 to 7 picks day_res[day]; index 0 is a
				            // placeholder so the day number can index the array directly. A day1
				            // of 99 adds the every-day tag instead. A second update day is added
				            // with a 1dp left margin, then a completion tag with 2dp.
				            if (content.update_day1 > 0 && content.update_day1 < 8) {
				            	ImageView ud1 = new ImageView(context); 
				            	ud1.setImageResource(day_res[content.update_day1]);	            				            	
				            	layoutparams.setMargins(0, 0, 0, 0);
				            	ud1.setLayoutParams(layoutparams);
				            	day_container.addView(ud1);	            			
			            	}
				            if (content.update_day1 == 99) {
				            	ImageView ud1 = new ImageView(context); 
				            	ud1.setImageResource(R.drawable.tagbg_everyday);
				            	layoutparams.setMargins(0, 0, 0, 0);
				            	ud1.setLayoutParams(layoutparams);
				            	day_container.addView(ud1);	            			
			            	}
				            if (content.update_day2 > 0 && content.update_day2 < 8) {
				            	ImageView ud2 = new ImageView(context); 
				            	ud2.setImageResource(day_res[content.update_day2]);
				            	int margin = (int)D2Util.dipToPixels(context, 1);
				            	layoutparams.setMargins(margin, 0, 0, 0);
				            	ud2.setLayoutParams(layoutparams);
				            	day_container.addView(ud2);	            			
			            	}
			            	if (content.complete) {
					            ImageView tag_complete = new ImageView(context); 
				            	tag_complete.setImageResource(R.drawable.tagbg_complete02);               
				            	LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				            	int margin = (int)D2Util.dipToPixels(context, 2);
				            	layoutparams1.setMargins(margin, 0, 0, 0);
				            	tag_complete.setLayoutParams(layoutparams1);
				            	day_container.addView(tag_complete);	            			
			            	}
			            	
			            	textView = (NanumBarunGothicTextView)header.findViewById(R.id.desc);
				            String desc = content.desc;
				            // Descriptions longer than 118 characters are cut to 115 plus "...".
				            // For example, a 200-character text shows as 118 characters.
				            if (content.desc.length() > 118) {
				            	desc = content.desc.substring(0, 115) + "...";
				            }
				            textView.setText(desc);
						}
						//reservation episode
						if (NovelDetailActivity.this.reservation_episode != null) {							
						    Episode episode = null;
						    for (int i=0;i<NovelDetailActivity.this.listItems.size();i++) {
						    	if (NovelDetailActivity.this.listItems.get(i).no == NovelDetailActivity.this.reservation_episode.no) {
						    		episode = NovelDetailActivity.this.listItems.get(i);
						    		break;
						    	}
						    }
						    NovelDetailActivity.this.reservation_episode = null;
						    if (episode != null) {
						    	check(episode);
						    }							
						} //end reservation
					} else {
						((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "Exception", message);
					}
				}
				
				@Override
				public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
					// totalCount is only logged. The first Contents entry holds both the work and
					// the episodes. listItems is cleared only when schema_Episode is present, so
					// otherwise the previous episodes remain.
					if (body != null) {
						try {
							JSONObject jsonObject = new JSONObject(body);
							int count = jsonObject.optInt("totalCount",0);
							D2Util.debug("에피소드 수 : "+count+"개");
							if (jsonObject.isNull("Contents") == false) {
								JSONArray array = jsonObject.getJSONArray("Contents");                    		            				
								if (array != null) {	        				
									JSONObject contentsObj = array.getJSONObject(0);
									if (contentsObj.isNull("schema_Comics") == false) {
										JSONObject obj = contentsObj.getJSONObject("schema_Comics");
										content = D2Util.contentParse(obj);
									} 
					        		
					    			if (contentsObj.isNull("schema_Episode") == false) {
				                		JSONArray _array = contentsObj.getJSONArray("schema_Episode");
				                		listItems.clear();
					                    for(int i=0; i < _array.length(); i++) {
					                    	JSONObject obj = _array.getJSONObject(i);
											Episode episode = D2Util.episodeParse(obj, contentId);
											listItems.add(episode);
					                    }
				            		}
								}
							}
						} catch (JSONException e) {
							((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "json Exception", e.toString());
						}
					}
				}
				
				// Return code 38 logs the user out before the alert. Body text, when present, is
				// appended to the message.
				@Override
				public void onFail(int returnCode, String message, String body) {
					//fail
					if (returnCode == 38) {
						((D2App)getApplicationContext()).logout();
					}
					if (body != null) {
						message += "\n" + body;
					} 
					((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "Exception", message);
				}
			});
		    progressAPI = true;
		    apiThread.start();
			progressBar.setVisibility(View.VISIBLE);
			_cover.setVisibility(View.VISIBLE);
		}    	
	}	
	
	/**
	 * Stores each episode's neighbours as listItems indexes, detecting the order from the first
	 * two numbers. Ascending [1,2,3] gives index 0 next 1, index 1 prev 0 and next 2, index 2 prev
	 * 1. Descending [5,4,3] gives index 0 prev 1, index 1 next 0 and prev 2, index 2 next 1. Lists
	 * with fewer than two items are left unchanged.
	 */
	void setPrevNext() {
		//오름순일경우 .. 작은게 prev
		if (listItems.size() > 1) {
			int no_1 = listItems.get(0).no;
			int no_2 = listItems.get(1).no;
			if (no_1 < no_2) {//오름차순
				D2Util.debug("오름차순");
				listItems.get(0).next = 1;
				for (int i=1;i<listItems.size()-1;i++) {
					listItems.get(i).next = i+1;
					listItems.get(i).prev = i-1;
				}
				listItems.get(listItems.size()-1).prev = listItems.size()-2;
			} else { //내림차순
				D2Util.debug("내림차순");
				listItems.get(0).prev = 1;
				for (int i=1;i<listItems.size()-1;i++) {
					listItems.get(i).next = i-1;
					listItems.get(i).prev = i+1;
				}
				listItems.get(listItems.size()-1).next = listItems.size()-2;
			}
		}
		for (int i=0;i<listItems.size();i++) {
			D2Util.debug("index:"+i+"(no:"+listItems.get(i).no+")"+"----prev:"+listItems.get(i).prev+" next:"+listItems.get(i).next);
		}
	}
	
	/**
	 * Buys one episode with PATCH /api/Billing/Comics, sending the work id, the episode number and
	 * the app's requestType. Success marks the episode owned, deducts its price from the local
	 * coin count and opens it. Return code 53 means the birthday is missing: onComplete then shows
	 * the birthday popup, and a completed entry saves the birthday and retries this purchase.
	 */
	void doBuyContent(final int contentId, final Episode episode) {		
		if (!progressAPI) {
			// Reset on every attempt so a birthday prompt from an earlier failure does not
			// reappear.
			need_birthday = false;
			boolean use_cipher = true;
	    	apiThread = new D2Thread(NovelDetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", false);
		    apiThread.addParameter("comicsIdx",Integer.toString(contentId));
		    apiThread.addParameter("Episode",Integer.toString(episode.no));
		    apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
		    apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		    apiThread.setListener(new D2Thread.OnD2APIListener() {				
				@Override
				public void onNetworkCheck(String message) {
					AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
					alert.setTitle("알림");					
					alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The retry keeps the same work and episode.
							doBuyContent(contentId, episode);
						}
					});
					alert.show();
					
				}
				@Override
				public void onComplete(boolean exception, String message) {
					progressAPI = false;
					// Only the cover is hidden here, since this request never shows the progress
					// bar.
					NovelDetailActivity.this._cover.setVisibility(View.INVISIBLE);
					// onFail sets need_birthday for code 53. In that case the buy dialog stays
					// open and the popup collects a birthday.
					if (need_birthday) {
						NovelDetailActivity.this.main_container = (RelativeLayout)findViewById(R.id.main);
						LayoutInflater vi = (LayoutInflater) NovelDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);					
						D2Util.showBirthdayPopup(vi, main_container, new BirthdayInput.BirthdayInputListener() {								
							@Override
							public void onComplete(final View view,final String birthday) {
								AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
								alert.setTitle("알림");
								alert.setMessage("인증이 완료되었습니다.");
								alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										NovelDetailActivity.this.setBirthday(birthday,contentId,episode);
										main_container.removeView(view);
									}
								});
								alert.show();
							}
							@Override
							public void onCancel(View view) {
								main_container.removeView(view);
							}
						});	
					} else {
						// Any other outcome closes the confirmation dialog.
						buyDialog.dismiss();
					}
					if (exception) {
						((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "Exception", message);
					}
				}
				
				@Override
				public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
					//success
					episode.got = true;
					((D2App)getApplicationContext()).useCoin(episode.priceCoin);
					view(contentId,episode);
				}
				
				@Override
				public void onFail(int returnCode, String message, String body) {
						//fail
						switch(returnCode) {
							case 38:
								((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "알림", "세션 만료");
								Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			    		    	startActivity(intent);
								break;
							case 37:
								AlertDialog.Builder alert4 = new AlertDialog.Builder(NovelDetailActivity.this.context);
								alert4.setTitle("구매 확인");
								alert4.setMessage("구매를 완료하지 못했습니다.");
								alert4.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();				    						
									}
								});
								alert4.show();
								break;
							case 39:
								AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
								alert.setTitle("코인 확인");
								alert.setMessage("코인이 부족합니다.");
								alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();	
									}
								});
								alert.show();
								break;
							// The server reports the episode as already bought; when showAlert
							// returns false, the episode is opened directly.
							case 47:
								if (!((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다."))
									//view with episode
									view(contentId, episode);
								break;
							case 11:								
								((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context,"개발자 에러","개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
								break;
								
							case 52:
								AlertDialog.Builder alert3 = new AlertDialog.Builder(NovelDetailActivity.this.context);
								alert3.setTitle("확인");
								alert3.setMessage("해당 컨텐츠는 만 15세 이상만 이용가능합니다.");
								alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();				    						
									}
								});
								alert3.show();
								break;
							// Only flags the state; onComplete acts on it.
							case 53:
								//need_certification(birthday is null)
								need_birthday = true;
								break;
							default://단순한 에러.
								String err_msg = message;
								if (body != null) {
									err_msg += "\n" + body;
								} 
								((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "에러", err_msg);
								break;
						}
				}
			});
		    progressAPI = true;
			_cover.setVisibility(View.VISIBLE);
		    apiThread.start();
		}    	
	}
	
	/**
	 * Saves the birthday with PATCH /api/My/BirthDay and, on success, retries doBuyContent for the
	 * same episode. It uses its own Handler and does not check progressAPI before starting.
	 */
	void setBirthday(String birthday, final int contentId,final Episode episode) {    	
    	boolean use_cipher = true;
    	apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
    	// Kept so onComplete can tell whether apiThread still refers to this request.
    	final D2Thread birthdayThread = apiThread;
    	apiThread.addParameter("birthDay", birthday);
    	apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
    	apiThread.setListener(new D2Thread.OnD2APIListener() {				
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelDetailActivity.this.context);
				alert.setTitle("알림");					
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setBirthday(birthday,contentId,episode);
					}
				});
				alert.show();
			}
			@Override
			public void onComplete(boolean exception, String message) {
				// doBuyContent, started from onSuccess, may already have replaced apiThread with
				// the retried purchase. In that case progressAPI and the cover belong to the
				// purchase and are left as they are.
				if (apiThread == birthdayThread) {
					progressAPI = false;
					NovelDetailActivity.this._cover.setVisibility(View.INVISIBLE);
				}
				if (exception) {
					((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "Exception", message);
				}
			}
			
			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				//success: retry purchase
				progressAPI = false;
				doBuyContent(contentId,episode);
			}
			
			@Override
			public void onFail(int returnCode, String message, String body) {
				//fail
				String err_msg = message;
				if (body != null) {
					err_msg += "\n" + body;
				} 
				((D2App)NovelDetailActivity.this.context.getApplicationContext()).showAlert(NovelDetailActivity.this.context, "에러", err_msg);
			}
		});
    	
    	apiThread.start();
    	progressAPI = true;
		_cover.setVisibility(View.VISIBLE);
    }
	//SNS ---------------------------------------------------------------	
	void onFacebook() {
		if (content == null) return;
		String name;
		String caption;
		String description;
		String imageUrl;
		
		name = content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
		caption = "app.example";
		description = content.desc;
		imageUrl = content.thumbnail;
		snsManager.postFacebook(1, content.index, name, caption, description, imageUrl, new SNSManager.SNSCallback() {
			@Override
			public void onComplete() {
				_onCompletePost();
			}
			@Override
			public void onError(String message) {
				_onErrorPost(message);
			}
		});
	}
	
	/**
	 * Posts only the title, and no result dialog is shown.
	 */
	void onTwitter() {
		if (content == null) return;
		String msg = content.contentTitle;
		snsManager.postTwitter(msg);
	}
	
	/**
	 * Builds a message from the writer, the optional artist and the title. It shares the large
	 * thumbnail when present, otherwise the small one, each with its own fixed size pair. Nothing
	 * is posted when both are null.
	 */
	void onKakao() {
		if (content == null) return;
		String str = content.writer;
		if(content.artist != null) {
			str += "/"+content.artist; 
		}
		str += " 작가의 "+ content.contentTitle +" 감상하러 가기!";
        if (content.thumbnailB != null) {
        	snsManager.postKakao(str, content.thumbnailB, 210, 306);
        } else if (content.thumbnail != null) {
        	snsManager.postKakao(str, content.thumbnail, 486, 706);
        }
	}
	
	/**
	 * For each signing certificate of this package, logs the Base64 text of its SHA digest.
	 * Failures are only logged.
	 */
	void getAppKeyHash() {
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String something = new String(Base64.encode(md.digest(), 0));
	            D2Util.debug("Hash key:"+something);
	        }
	    } catch (Exception e) {
	        Log.e("name not found", e.toString());
	    }
	}
	
	/**
	 * Shares the cover bitmap currently shown in the header. When no bitmap is shown, for example
	 * while it is downloading or after view released it, the error dialog appears instead.
	 */
	void onKakaoStory() {
		if (content == null) return;
		ImageView imageView = (ImageView)header.findViewById(R.id.imageMain);
		Drawable drawable = imageView.getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			String name = content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
			String description = content.desc;
			snsManager.postKakaoStroy(name, description, bitmap, new SNSManager.SNSCallback() {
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
	}
	
	/**
	 * Common success dialog for the sharing paths that report a result.
	 */
	void _onCompletePost() {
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
	
	/**
	 * Common error dialog; it appends the message passed in.
	 */
	void _onErrorPost(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("확인");					
		alert.setMessage("포스트를 완료하지 못햇습니다.\n"+message);
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}
}
