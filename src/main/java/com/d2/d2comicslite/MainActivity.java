/*
 * Hosts the app's main screen: a fragment area swapped by the bottom menu buttons, a side drawer
 * of account and service commands, and the flow that fetches a title's episode list and opens the
 * matching viewer. Menu taps go through replaceFragment, which keeps cur_fragment and a back stack
 * at most one entry above HomeFragment, so onBackPressed either pops to home or arms the two-press
 * exit. Drawer taps only highlight a row; the command runs later from onDrawerClosed through
 * selectDrawerItem. Episode loading, advertising consent and balance refresh each build a D2Thread
 * request whose listener updates views, the D2App application object or stored preferences.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements MainStateListener {
	/**
	 * Empty: menu state notifications cause no change on this screen.
	 */
	public void onMenuStateChanged(int menuType, boolean visible) {
	}

	/**
	 * Request code for login screens started with startActivityForResult; onActivityResult matches
	 * it to resume a pending continue-reading or point-shop action once login returns RESULT_OK.
	 */
	final int loginRequestCode = 77;
	
	/**
	 * Fragment last placed in fragment_place by replaceFragment. Its simple class name drives the
	 * menu, back-key and point-shop branches, and null is handled like HomeFragment. back_fragment
	 * is copied into cur_fragment before each pop, and nothing in this class assigns it, so it
	 * stays null and a pop leaves cur_fragment null.
	 */
	Fragment cur_fragment = null;
	Fragment back_fragment = null;

	private ImageView _cover;
	private ProgressBar progressBar;

    /**
     * Reset by each doLoadContent call and set by the episode request's onSuccess once the JSON
     * parsed; onComplete opens a viewer only when it is true.
     */
    boolean load_success = false;
    private Handler handler=new Handler();

    private int current_fragment;
    /**
     * Cleared by isMenuTimer and set again 1200 ms later on the timer's thread; the update and
     * rank buttons ignore taps while it is false.
     */
    boolean isTimercheck = true;

	/**
	 * Deletes every file under dir, recursing into subdirectories; a null dir means the app cache
	 * directory. Directories themselves are left in place. If listFiles returns null,
	 * children.length throws and the empty catch ends that level silently, and any exception
	 * part-way through a level stops the remaining deletions in it.
	 */
	private void clearApplicationCache(File dir){
	    if(dir==null){
	        dir = getCacheDir();
	    }
	    if(dir==null){
	    	return;
	    }
	    File[] children = dir.listFiles();
	    try{
	        for(int i=0;i<children.length;i++){
	            if(children[i].isDirectory()){ 
	            	clearApplicationCache(children[i]);
	            } else{
	                children[i].delete();
	            }
	        }
	    }catch(Exception e){}
	}

	/**
	 * The activity itself, kept in a field so listeners and dialog builders inside anonymous
	 * classes can reach it where this would mean the anonymous object.
	 */
	Context context=this;
    @Override
	public void onDestroy() {
	    super.onDestroy();
	    // Runs on every destroy of this activity, so whatever is in the cache directory is wiped
	    // each time the main screen goes away.
	    clearApplicationCache(null);
	}
	
    /**
     * Row view highlighted by the last drawer tap and its list position. Non-null from the tap
     * until onDrawerClosed restores the row and runs the command; while it is set, further taps
     * only close the drawer.
     */
    private View selectedView = null;
    private int selectedPosition = -1;
    
    void doContinueView() {
	    // Resumes the title last viewed, read from the private continue preferences. Any of the
	    // three ids still at its -1 default means nothing was recorded, so an alert replaces the
	    // request; LastEpisodePackage defaults to false.
	    SharedPreferences preferences =getSharedPreferences("continue", MODE_PRIVATE );
	    int contentsId = preferences.getInt("LastContentsId", -1);
	    int contentsType = preferences.getInt("LastContentsType", -1);
	    int episodeId = preferences.getInt("LastEpisodeId", -1);
    	boolean isPackage = preferences.getBoolean("LastEpisodePackage", false);
    	
		if(contentsId == -1 || contentsType == -1 || episodeId == -1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
		    alert.setTitle("알림");
		    alert.setMessage("이어볼 콘텐츠가 없습니다.");
			alert.setPositiveButton("확인",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
			return;
		}
		
		D2Util.debug("contentsId:"+contentsId);
		doLoadContent(contentsId, episodeId, contentsType, isPackage);
    }
    
    /**
     * Requests the episode list for contentId, then opens the viewer for episodeId. listItems is
     * captured by the listener: onSuccess fills it, and onComplete links, selects and hands it on,
     * so onComplete relies on onSuccess having run first for the same response. The request is
     * held in the apiThread field, which onPause stops; each call replaces the reference to an
     * earlier request.
     */
    void doLoadContent(final int contentId, final int episodeId, final int contentsType, final boolean isPackage) {
		final List<Episode> listItems=new ArrayList<Episode>();
		load_success=false;
		{
			boolean use_cipher=true;
			apiThread = new D2Thread(this,handler,use_cipher,D2Thread.HttpMethod.GET,"/api/ComicsList/Episode",false);
			// A session cookie is attached only for a logged-in user; otherwise the request goes
			// without one. The package flag is sent as the string 1 or 0.
			if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
			apiThread.addParameter("comicsIdx",Integer.toString(contentId));
			apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
			if (isPackage) apiThread.addParameter("package","1");
			else apiThread.addParameter("package","0");

			apiThread.setListener(new D2Thread.OnD2APIListener() {
				public void onNetworkCheck(String msg) {
					// Confirming this alert re-issues the same request with the original
					// arguments, so a failed network check can be retried any number of times.
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("알림");
					alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doLoadContent(contentId, episodeId, contentsType, isPackage);
						}
					});
					alert.show();
				}

				// Cover and progress are hidden on every completion. A viewer opens only when
				// parsing succeeded with at least one episode and main_visible is still true, so
				// a response that arrives after onPause launches nothing.
				public void onComplete(boolean hasException,String msg) {
					_cover.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					if(load_success==true&&main_visible==true&&!listItems.isEmpty()) {
						// Links neighbours by list index so next points at the entry with the
						// larger episode number and prev at the smaller, whichever way the server
						// ordered them; order is judged from the first two entries only. Ascending
						// [3,4,5]: item0.next=1, item1 prev=0 next=2, item2.prev=1. Descending
						// [5,4,3]: item0.prev=1, item1 next=0 prev=2, item2.next=1. The outer ends
						// keep whatever the parser set there, and a single episode skips linking.
						if(listItems.size()>1) {
							int no_1=listItems.get(0).no;
							int no_2= listItems.get(1).no;
							if(no_1<no_2) {
								D2Util.debug("오름차순");
								listItems.get(0).next=1;
								for(int z=1; z<listItems.size()-1;z++) {
									listItems.get(z).next=z+1;
									listItems.get(z).prev=z-1;
								}
								listItems.get(listItems.size()-1).prev=listItems.size()-2;
							} else {
								D2Util.debug("내림차순");
								listItems.get(0).prev=1;
								for(int z=1; z<listItems.size()-1;z++) {
									listItems.get(z).next=z-1;
									listItems.get(z).prev=z+1;
								}
								listItems.get(listItems.size()-1).next=listItems.size()-2;
							}
						}
						
						// Selects the first entry whose number equals episodeId; if none matches,
						// index stays 0 and the first listed episode opens. The list, index and
						// contentId are stored on the D2App object, and the viewer Intents below
						// carry no extras.
						int index=0;
						for(int j=0; j<listItems.size();j++) {
							if(episodeId==listItems.get(j).no) {
								index=j;
								break;
							}
						}
						((D2App)context.getApplicationContext()).contentId=contentId;
						((D2App)context.getApplicationContext()).index=index;
						((D2App)context.getApplicationContext()).episodes=listItems;
						Episode episode=listItems.get(index);
						//연령 제한 회차
						if(episode.age >= 15) {
							// Episodes rated 15 or more open CertificationActivity with access_age
							// when D2App has no birthday stored; with a birthday, or under 15, the
							// viewer is chosen by contentsType.
							if(((D2App)getApplicationContext()).getBirthday()==null)
							{
								D2Util.debug("episodeId:" + episodeId);
								D2Util.debug("episodetitle:" + episode.episodeTitle);
								D2Util.debug("episodeage:" + episode.age);

								Intent intent;
								intent = new Intent(getApplicationContext(), CertificationActivity.class);

								Bundle b = new Bundle();
								b.putInt("access_age", episode.age); 					//해당 회차 접근 연령
								intent.putExtras(b); 									//번들을 넘겨줌
								startActivity(intent);
							} else {
								// Type 1 opens WebToonViewActivity, 3 NovelViewActivity and 4
								// PublicViewActivity, all with the same slide transition. Any
								// other type opens nothing, although the episode state was already
								// stored. The under-15 branch below repeats this mapping.
								switch(contentsType) {
								case 1:
									{
										Intent intent;
										intent = new Intent(getApplicationContext(), WebToonViewActivity.class);
										startActivity(intent);
										overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
									}
									break;
								case 3:
									{
										Intent intent;
										intent = new Intent(getApplicationContext(), NovelViewActivity.class);
										startActivity(intent);
										overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
									}
									break;
								case 4:
									{
										Intent intent;
										intent = new Intent(getApplicationContext(), PublicViewActivity.class);
										startActivity(intent);
										overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
									}
									break;
								}
							}
						} else {
							switch(contentsType) {
							case 1:
								{
									Intent intent;
									intent = new Intent(getApplicationContext(), WebToonViewActivity.class);
									startActivity(intent);
									overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
								}
								break;
							case 3:
								{
									Intent intent;
									intent = new Intent(getApplicationContext(), NovelViewActivity.class);
									startActivity(intent);
									overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
								}
								break;
							case 4:
								{
									Intent intent;
									intent = new Intent(getApplicationContext(), PublicViewActivity.class);
									startActivity(intent);
									overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
								}
								break;
							}
						}
					}
					// Checked after the launch decision, so an exceptional completion still hides
					// the loader before the alert appears.
					if(hasException) {
						((D2App)context.getApplicationContext()).showAlert(context,"Exception", msg);
					}
				}
				public void onSuccess(int responseCode,String msg,String data,HttpResponse response) {
					// Parses the root object: schema_Comics of the first Contents element becomes
					// D2App.content, and each schema_Episode entry becomes an Episode for
					// contentId. An empty Contents array makes getJSONObject(0) throw and ends in
					// the json alert. load_success is set whenever no JSONException occurs, even
					// when Contents is null, in which case listItems stays empty and onComplete
					// opens nothing. A null data leaves load_success false.
					if(data!=null) {
						try {
							JSONObject jsonRoot = new JSONObject(data);
							// totalCount is only logged, with 0 when absent; the episodes used
							// later come from the parsed array.
							int error_count = jsonRoot.optInt("totalCount", 0);
							D2Util.debug("에피소드 수 : " + error_count + "개");
							if(!jsonRoot.isNull("Contents"))
							{
								JSONArray jsonFiles = jsonRoot.getJSONArray("Contents");
								if(jsonFiles!=null)
								{
									JSONObject jsonFile= jsonFiles.getJSONObject(0);
									if(!jsonFile.isNull("schema_Comics"))
									{
										JSONObject jsonI= jsonFile.getJSONObject("schema_Comics");
										((D2App)context.getApplicationContext()).content=D2Util.contentParse(jsonI);	
									}
		
									if(!jsonFile.isNull("schema_Episode"))
									{
										JSONArray jsonPlanetItem2= jsonFile.getJSONArray("schema_Episode");
										// Cleared only when schema_Episode is present, right
										// before refilling it in array order.
										listItems.clear();
										for(int n=0; n<jsonPlanetItem2.length();n++)
										{
											JSONObject jsonI= jsonPlanetItem2.getJSONObject(n);
											Episode episode=D2Util.episodeParse(jsonI,contentId);
											listItems.add(episode);
										}
									}
								}
							}  
						    load_success=true;
						} catch (JSONException e) {
							((D2App)context.getApplicationContext()).showAlert(context,"json Exception", e.toString());
						}
					}
				}
				public void onFail(int errCode, String msg, String errMsg) {
					// Error code 38 also logs the user out before the alert; for every failure
					// errMsg is appended on a new line when present.
					if(errCode==38) {
						((D2App)getApplicationContext()).logout();
					}
					if(errMsg!=null) msg+="\n"+errMsg;
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", msg);
				}
			});
			apiThread.start();
			// Cover and spinner are shown right after start and hidden again in onComplete.
			progressBar.setVisibility(View.VISIBLE);
			_cover.setVisibility(View.VISIBLE);
		}
    }

    private CustomDrawerAdapter customDrawerAdapter;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawer;
    private ListView mDrawerList;
    private List<DrawerItem> drawerItems;
    
    /**
     * One drawer row: its display text, the command selectDrawerItem runs for it, and an item type
     * that is always ITEM_TYPE_ITEM here.
     */
    private class DrawerItem {
        public int itemType;
        public String text;
        public Command command;

        public DrawerItem(int itemType, String text, Command command) {
            this.itemType = itemType;
            this.text = text;
            this.command = command; 
        }
    }

    /**
     * Drawer actions. onCreate builds items only for Event, Shop, PointShop, Coupon, Code, Notice,
     * Faq, DirectQ, Guide, Setting and Continue; the rest have no case in selectDrawerItem or the
     * icon switches, so an item using one would do nothing when tapped.
     */
    enum Command {
        None,
        SignIn,      // 회원가입
        Login,       // 로그인
        Logout,
        Info,        // 회원정보
        Event,       // 이벤트 참여
        Shop,        // 코인샵 구매
        Coupon,		 // 쿠폰함
        Code,		 // 프로모션
        Notice,      // 공지사항
        Faq,         // FAQ
        DirectQ,     // 1:1 문의
        Guide,       // 서비스 가이드
        Setting,     // 설정
        PointShop,	 // 포인트구매
        Continue
    }

    enum DrawerState {
        Login,
        Logout
    }
    /**
     * Login state the drawer header was built for in onCreate; checkDrawer reads the login state
     * from D2App directly instead.
     */
    private DrawerState drawerState;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        // Without the DownloadManager image cache the activity finishes and asks D2App to restart,
        // and none of the view setup below runs.
        if (DownloadManager.getImageCache() == null) {
        	finish();
			((D2App)getApplicationContext()).reStart();
        } else {
			setContentView(R.layout.activity_main);

			((D2App)getApplicationContext()).launched=true;
			// Created before any listener so onBackPressed can hand presses to it.
			backPressCloseHandler = new BackPressCloseHandler(this);

			main_container=(RelativeLayout)findViewById(R.id.main);
			_cover = (ImageView) findViewById(R.id.UserNotAction);
			progressBar = (ProgressBar)findViewById(R.id.loading);
			// Cover and spinner start hidden; only doLoadContent and doSetAdvertiseDate show them.
			_cover.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);

			RelativeLayout m=(RelativeLayout)findViewById(R.id.m1);
			m.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// Returns from any non-home fragment by popping the back stack after copying
					// back_fragment into cur_fragment; on home, or before any fragment is placed,
					// the tap does nothing.
					if(cur_fragment!=null) {
						if(!cur_fragment.getClass().getSimpleName().trim().equals("HomeFragment")){
							cur_fragment= back_fragment;
							MainActivity.super.onBackPressed();
						}
					}
				}
			});
			RelativeLayout m1=(RelativeLayout)findViewById(R.id.m2);
			m1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// Taps within 1.2 s of an accepted tap are ignored, and a tap for the fragment
					// already shown replaces nothing.
					if(isTimercheck){
						isMenuTimer();
						if(cur_fragment!=null) {
							if(!cur_fragment.getClass().getSimpleName().trim().equals("UpdateFragment"))
								replaceFragment(new UpdateFragment(),false);
						} else {
							replaceFragment(new UpdateFragment(),false);
						} 
					}
				}
			});
			RelativeLayout m2=(RelativeLayout)findViewById(R.id.m3);
			m2.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					if(isTimercheck){
						isMenuTimer();
						if(cur_fragment!=null) {
							if(!cur_fragment.getClass().getSimpleName().trim().equals("RankFragment"))
								replaceFragment(new RankFragment(),false);
						} else {
							replaceFragment(new RankFragment(),false);
						} 
					}
				}
			});

			RelativeLayout m3=(RelativeLayout)findViewById(R.id.m4);
			m3.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					
					// The library needs login; otherwise LoginActivity is opened with the target's
					// simple name in the redirect extra, the same pattern the drawer's Shop,
					// Coupon, Code and Setting commands use.
					if (((D2App)getApplicationContext()).isLogined()) {    
						Intent intent = new Intent(getApplicationContext(), LibrarySectionActivity.class);
						startActivity(intent);
						overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
					} else {
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						Bundle b = new Bundle();
						b.putString("redirect","LibrarySectionActivity"); 			
						intent.putExtras(b); 										
						startActivity(intent);
						overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
					}
				}
			});	
			RelativeLayout m4=(RelativeLayout)findViewById(R.id.m5);
			m4.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// checkDrawer refreshes the header for the login state at the moment of
					// opening rather than the state seen in onCreate.
					checkDrawer();
					mDrawerLayout.openDrawer(mDrawer);
				}
			});
			current_fragment=0;
			// On recreation the FragmentManager restores the previous fragment itself, so
			// HomeFragment is added only on a fresh start; cur_fragment then starts null and is
			// treated as home.
			if (savedInstanceState == null) replaceFragment(new HomeFragment(), false);

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			mDrawerLayout.setDrawerListener(new CustomDrawerListener());
			mDrawer= (RelativeLayout) findViewById(R.id.whatYouWantInLeftDrawer);
			mDrawerList = (ListView) findViewById(R.id.right_drawer);
			mDrawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);

			drawerItems = new ArrayList<DrawerItem>();

			// Maps drawer_item_array strings to commands by exact text, keeping the array's order.
			// A string with no match gets no row, so renaming an entry in the resource drops it
			// from the drawer.
			String[] texts = getResources().getStringArray(R.array.drawer_item_array);
			for (int i = 0; i < texts.length; i++) {
				if (texts[i].equals("이벤트")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Event));
				} else if (texts[i].equals("코인샵")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Shop));
				} else if (texts[i].equals("포인트샵")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.PointShop));
				} else if (texts[i].equals("쿠폰함")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Coupon));
				} else if (texts[i].equals("프로모션 코드 등록")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Code));
				} else if (texts[i].equals("공지")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Notice));
				} else if (texts[i].equals("FAQ")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Faq));
				} else if (texts[i].equals("1:1 문의")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.DirectQ));
				} else if (texts[i].equals("서비스 가이드")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Guide));
				} else if (texts[i].equals("설정")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Setting));
				} else if (texts[i].equals("이어보기")) {
					drawerItems.add(new DrawerItem(ITEM_TYPE_ITEM, texts[i], Command.Continue));
				}

			}


			// Header and top buttons are set for the login state at creation; checkDrawer repeats
			// the same setup each time the menu button opens the drawer.
			if (((D2App)getApplicationContext()).isLogined()) {
				drawerState = DrawerState.Login;

				setUserInfo();

				ImageView iv = (ImageView)findViewById(R.id.top_button_image1);
				iv.setImageResource(R.drawable.btn_memberinfo);
				
				iv = (ImageView)findViewById(R.id.top_button_image2);
				iv.setImageResource(R.drawable.btn_logout);
			} else {
				drawerState = DrawerState.Logout;

				NanumBarunGothicTextView tv = (NanumBarunGothicTextView)findViewById(R.id.user_info);
				String text = "로그인을 하시면 보다 다양한 서비스를 이용 할 수 있습니다.";
				tv.setText(text);

				ImageView iv = (ImageView)findViewById(R.id.top_button_image1);
				iv.setImageResource(R.drawable.btn_memberjoin);
				
				iv = (ImageView)findViewById(R.id.top_button_image2);
				iv.setImageResource(R.drawable.btn_login);
			}

			// The adapter and the click listener index the same drawerItems list, so a clicked
			// position maps directly to its DrawerItem.
			customDrawerAdapter = new CustomDrawerAdapter(this, drawerItems);
			mDrawerList.setAdapter(customDrawerAdapter);
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
			
			ImageView drawer_closer=(ImageView)findViewById(R.id.drawer_closer);
			drawer_closer.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					mDrawerLayout.closeDrawer(mDrawer);
				}
			});
			
			RelativeLayout rl;
			rl = (RelativeLayout)findViewById(R.id.top_button1);
			rl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Logged in opens member info, otherwise sign-up; the drawer closes in both
                    // cases.
                    if (((D2App)getApplicationContext()).isLogined()) {
                        // 로그인 상태이면 회원정보 페이지 이동
                		Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        				startActivity(intent);
        				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );           
                    } else {
                        // 로그인 상태가 아니면 회원가입 페이지 이동
                		Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
        				startActivity(intent);
        				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right ); 
                    }
        	    	mDrawerLayout.closeDrawer(mDrawer);

                }
            });
			
			rl = (RelativeLayout)findViewById(R.id.top_button2);
			rl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Logged in asks for confirmation before logging out, then shows a toast 55 dp
                    // below the top; logged out opens login. The drawer closes at once, even while
                    // the dialog is still up.
                    if (((D2App)getApplicationContext()).isLogined()) {
                        // 로그아웃 확인 후 처리
                    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
               	    	builder.setTitle("확인").setMessage("로그아웃 하시겠습니까?")
                	       	   	.setCancelable(true).setPositiveButton("확인",new DialogInterface.OnClickListener(){
	               	           	public void onClick(DialogInterface dialog, int whichButton){
	               	           		dialog.dismiss();
	               	           		doLogout();
	               	          		Toast toast = Toast.makeText(getApplicationContext(), "로그아웃 되었습니다.", Toast.LENGTH_SHORT);
	               	          		toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context,55));
	               	          		toast.show();
	               	           	}
               	           	}).setNegativeButton("취소",new DialogInterface.OnClickListener(){
		               	    	public void onClick(DialogInterface dialog, int whichButton){
		               	    		dialog.cancel();
		               	        }
               	            });
               	    	AlertDialog dialog = builder.create();
               	    	dialog.show();	
                    } else {
                        // 로그인 처리로 이동
                		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        				startActivity(intent);
        				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                    }
        	    	mDrawerLayout.closeDrawer(mDrawer);
                }
            });

			// Any extras bundle on the launching Intent, push or not, is passed to
			// D2Util.doPushAction, with empty strings for missing keys.
			Bundle b = getIntent().getExtras();
			if(b!=null) {
				String push_type = b.getString("push_type", ""); 
				String push_param = b.getString("push_param", ""); 
				String webLink = b.getString("push_web_link", ""); 
				String message = b.getString("push_message", ""); 
				String push_idx = b.getString("push_idx", ""); 
				D2Util.debug("mainActivity push_type:"+push_type+"/push_param:"+push_param+"/weblink:"+webLink);
				D2Util.doPushAction(this, push_type, push_param, webLink, message, push_idx);
			}
			// Pending gifts on D2App show the coupon popup over main_container.
			if(((D2App)getApplicationContext()).gifts.size() > 0) {
				D2Util.showCouponPopup(context, main_container, false,null);
			}
        }
	}

	 /**
	  * Copies the email and the three balances from D2App into the drawer header. It fetches
	  * nothing, so the numbers are only as fresh as the last doCheckSession or other update of
	  * D2App.
	  */
	 void setUserInfo() {
			String text = ((D2App)getApplicationContext()).getEmail();
			String coin = Integer.toString(((D2App)getApplicationContext()).getCoin());
			String freecoin = Integer.toString(((D2App)getApplicationContext()).getEventCoin());
			String point = Integer.toString(((D2App)getApplicationContext()).getPoint());


			TextView tv = (TextView)findViewById(R.id.user_info);
			tv.setText(text);
	
			TextView tv1 = (TextView)findViewById(R.id.user_coin);
			tv1.setText(coin);
			
			TextView tv2 = (TextView)findViewById(R.id.user_freecoin);
			tv2.setText(freecoin);

			TextView tv3 = (TextView)findViewById(R.id.user_point);
			tv3.setText(point);
	 }

	// 메인 가이드 화면 표시
	void guide() {
		// The overlay shows while detail_guide_main is true, its default, so it appears until
		// dismissed with the box checked. The checkbox starts checked, so closing without touching
		// it stores false and hides the guide next time.
		boolean visible = getSharedPreferences("Guide", MODE_PRIVATE).getBoolean("detail_guide_main", true);
		if(visible) {
			next_invisible_checked = true;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			guideView = (RelativeLayout)inflater.inflate(R.layout.guide_main, null, false);
			ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
			check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					next_invisible_checked = !next_invisible_checked;
					ImageView checkView = (ImageView)guideView.findViewById(R.id.checkVisible);
					if(next_invisible_checked) {
						checkView.setImageResource(R.drawable.checkboxon);
					} else {
						checkView.setImageResource(R.drawable.checkboxoff);
					}
				}
			});
			ImageView btnClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
			btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Fades out over 500 ms; the preference write and view removal are posted to
					// handler so they run after the animation callback has returned.
					Animation ani = new AlphaAnimation(1.0f, 0.0f);
					ani.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}
						public void onAnimationRepeat(Animation animation) {
						}
						public void onAnimationEnd(Animation animation) {
							handler.post(new Runnable() {
								public void run() {
									SharedPreferences prefs = getSharedPreferences("Guide", MODE_PRIVATE);
									SharedPreferences.Editor edit = prefs.edit();
									if(next_invisible_checked) {
										edit.putBoolean("detail_guide_main", false);
									} else {
										edit.putBoolean("detail_guide_main", true);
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
			// Added on top of main_container and faded in over 500 ms; guideView stays set until
			// the close animation's posted task clears it.
			main_container.addView(guideView);
			Animation ani1 = new AlphaAnimation(0.0f, 1.0f);
			ani1.setDuration(500);
			guideView.startAnimation(ani1);
		}
	}

	/**
	 * Rebuilds the header for the current login state: logged in gets member-info and logout
	 * icons, wrap-content height and visible coin info filled by setUserInfo; logged out gets join
	 * and login icons, a fixed 60 dp header and hidden coin info.
	 */
	void checkDrawer() {
		if (((D2App)getApplicationContext()).isLogined()) {
			((ImageView)findViewById(R.id.top_button_image1)).setImageResource(R.drawable.btn_memberinfo);
			((ImageView)findViewById(R.id.top_button_image2)).setImageResource(R.drawable.btn_logout);
			View view = findViewById(R.id.info_container);
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			findViewById(R.id.coin_info).setVisibility(View.VISIBLE);
			setUserInfo();
		} else {
			((ImageView)findViewById(R.id.top_button_image1)).setImageResource(R.drawable.btn_memberjoin);
			((ImageView)findViewById(R.id.top_button_image2)).setImageResource(R.drawable.btn_login);
			View view = findViewById(R.id.info_container);
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)D2Util.dipToPixels(this, 60.0f)));
			findViewById(R.id.coin_info).setVisibility(View.INVISIBLE);
			NanumBarunGothicTextView tv = (NanumBarunGothicTextView)findViewById(R.id.user_info);
			String text = "로그인을 하시면 보다 다양한 서비스를 이용 할 수 있습니다.";
			tv.setText(text);
		}
	}

    // 드로어내 클릭 처리
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // A tap only highlights the row and records it; the drawer closes 100 ms later and
            // onDrawerClosed runs the command, so an action starts only after the drawer is shut.
            if (selectedView == null) {
            	handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					mDrawerLayout.closeDrawer(mDrawer);
    				}
    			}, 100);
            	ImageView iv = (ImageView)view.findViewById(R.id.ItemImageView);
                // The _on icon variant marks the tapped row; onDrawerClosed swaps back to the
                // plain icon using selectedPosition.
                final DrawerItem item = drawerItems.get(position);
                switch(item.command) {
                case Event:
                    iv.setImageResource(R.drawable.icon_event_on);
                    break;
                case Shop:
                    iv.setImageResource(R.drawable.icon_coin_on);
                    break;
                case PointShop:
                    iv.setImageResource(R.drawable.icon_coin_on);
                    break;
                case Coupon:
                    iv.setImageResource(R.drawable.icon_coupon_on);
                    break;
                case Code:
                    iv.setImageResource(R.drawable.icon_promo_on);
                    break;
                case Notice:
                    iv.setImageResource(R.drawable.icon_notice_on);
                    break;
                case Faq:
                    iv.setImageResource(R.drawable.icon_faq_on);
                    break;
                case DirectQ:
                    iv.setImageResource(R.drawable.icon_qna_on);
                    break;
                case Guide:
                    iv.setImageResource(R.drawable.icon_serviceguide_on);
                    break;
                case Setting:
                    iv.setImageResource(R.drawable.icon_setting_on);
                    break;
                case Continue:
                    iv.setImageResource(R.drawable.icon_continue_on);
                    break;
                }
                TextView tv = (TextView)view.findViewById(R.id.ItemText);
                tv.setTextColor(Color.WHITE);
                RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.container);
                // Opaque ARGB highlight with white text; onDrawerClosed resets the row to
                // 0xFFF1F1EF with black text.
                int hil_color= 0xFFEACB00;
                rl.setBackgroundColor(hil_color);
                selectedView = view;
                selectedPosition = position;
            } else {
                // 이미 클릭된 아이템이 있는 상태임으로, 슬라이딩 메뉴를 그냥 닫고 반응하지 않도록 한다.
            	mDrawerLayout.closeDrawer(mDrawer);
            }
        }
    }

    /**
     * Adapter over the list passed in, here drawerItems; item ids are simply positions and every
     * row is enabled.
     */
    private class CustomDrawerAdapter extends BaseAdapter {

        private Context mContext;

        private List<DrawerItem> items;

        public CustomDrawerAdapter(Context context, List<DrawerItem> items) {
            this.mContext = context;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            // Recycled rows are reused as given; text and icon are set on every call, overwriting
            // what a recycled view held. Each command onCreate produces has an icon case here.
            if (view == null) {
            	view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item2, null);
            }

            final TextView textView = (TextView) view.findViewById(R.id.ItemText);
            if(textView!=null) {
	            textView.setText(items.get(position).text);
            }
            ImageView iv = (ImageView)view.findViewById(R.id.ItemImageView);
            final DrawerItem item = items.get(position);
            switch(item.command) {
            case Event:
            	iv.setImageResource(R.drawable.icon_event);
            	break;
            case Shop:
            	iv.setImageResource(R.drawable.icon_coin);
            	break;
            case PointShop:
            	iv.setImageResource(R.drawable.icon_coin);
            	break;
            case Coupon:
            	iv.setImageResource(R.drawable.icon_coupon);
            	break;
            case Code:
            	iv.setImageResource(R.drawable.icon_promo);
            	break;
            case Notice:
            	iv.setImageResource(R.drawable.icon_notice);
            	break;
            case Faq:
            	iv.setImageResource(R.drawable.icon_faq);
            	break;
            case DirectQ:
            	iv.setImageResource(R.drawable.icon_qna);
            	break;
            case Guide:
            	iv.setImageResource(R.drawable.icon_serviceguide);
            	break;
            case Setting:
            	iv.setImageResource(R.drawable.icon_setting);
            	break;
            case Continue:
            	iv.setImageResource(R.drawable.icon_continue);
            	break;
            }


            return view;             
        }
    }

	/**
	 * Runs the chosen command once the drawer has closed. Login-gated commands differ: Shop and
	 * Setting send to LoginActivity with a redirect extra, Coupon and Code also set
	 * MemberActivity.cur_tab first, PointShop asks before opening login, and Continue opens login
	 * for a result so doContinueView runs after success.
	 */
	private void selectDrawerItem(int position) {
        final DrawerItem item = drawerItems.get(position);
        Intent intent = null;
        switch (item.command) {
            case Event:
                intent = new Intent(getApplicationContext(), EventActivity.class);
				startActivity(intent);
				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
            	break;
            case Shop:
                if (((D2App)getApplicationContext()).isLogined()) {
    				intent = new Intent(getApplicationContext(), ShopActivity.class);
    				startActivity(intent);
    				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
                else {
                	intent = new Intent(getApplicationContext(), LoginActivity.class);
					Bundle b = new Bundle();
					b.putString("redirect","ShopActivity"); 		
					intent.putExtras(b); 
					startActivity(intent);
					overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
                break;
            case PointShop:
                if (((D2App)getApplicationContext()).isLogined()) {
            		 // The argument depends on the fragment shown: 1 from UpdateFragment, 2 from
            		 // RankFragment, 0 otherwise, the same mapping as pointShop(). replaceFragment
            		 // then pops any non-home fragment before adding the shop.
            		 if(cur_fragment!=null) {
     					if(cur_fragment.getClass().getSimpleName().trim().equals("UpdateFragment")) {
     						replaceFragment(PointShopFragment.newInstance(1), false);
     					} else if(cur_fragment.getClass().getSimpleName().trim().equals("RankFragment")){
     						replaceFragment(PointShopFragment.newInstance(2), false);
     					} else {
     						replaceFragment(PointShopFragment.newInstance(0), false);
     					}
     		        } else {
     		        	replaceFragment(PointShopFragment.newInstance(0), false);
     		        } 
                }else {

        			// This path starts LoginActivity without a request code, so onActivityResult
        			// is not involved; pointShop() is the variant that sets need_pointshop and
        			// waits for the result.
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setTitle("알림")
        			       .setMessage("이용하려면 로그인이 필요합니다.")
        			       .setCancelable(false)
        			       .setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			           public void onClick(DialogInterface dialog, int whichButton){
        			                dialog.dismiss();
        							Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        							startActivity(loginIntent);
        	        				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
        			           }
        			       })
        			       .setNegativeButton("취소", new DialogInterface.OnClickListener(){
        			            public void onClick(DialogInterface dialog, int whichButton){
        			                dialog.cancel(); 
        			            }
        			       });
        			AlertDialog dialog = builder.create();
        			dialog.show();
                }
                break;
            case Coupon:
                if (((D2App)getApplicationContext()).isLogined()) {
                	// cur_tab is set in both branches, before either MemberActivity or the login
                	// screen opens; Coupon uses 3 and Code uses 4.
                	MemberActivity.cur_tab=3;
    				intent = new Intent(getApplicationContext(), MemberActivity.class);
    				startActivity(intent);
    				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
                else {
                	MemberActivity.cur_tab=3;
                	intent = new Intent(getApplicationContext(), LoginActivity.class);
					Bundle b = new Bundle();
					b.putString("redirect","MemberActivity");
					intent.putExtras(b); 					
					startActivity(intent);
    				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
            	break;
            case Code:
                if (((D2App)getApplicationContext()).isLogined()) {
                	MemberActivity.cur_tab= 4;
    				intent = new Intent(getApplicationContext(), MemberActivity.class);
    				startActivity(intent);
    				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
                else {
                	MemberActivity.cur_tab= 4;
                	intent = new Intent(getApplicationContext(), LoginActivity.class);
					Bundle b = new Bundle();
					b.putString("redirect","MemberActivity"); 			
					intent.putExtras(b); 										
					startActivity(intent);
    				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
            	break;
            case Notice:
            	intent = new Intent(getApplicationContext(), NoticeActivity.class);
				startActivity(intent);
				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
            	break;
            case Faq:
            	intent = new Intent(getApplicationContext(), FAQActivity.class);
				startActivity(intent);
				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
            	break;
            case DirectQ:
            	//	1:1 문의는 이메일
            	Uri u = Uri.parse("mailto:support@mail.example"); // 수신자 입력 
            	// ACTION_SENDTO with a mailto URI is handled only by email apps; startActivity
            	// throws ActivityNotFoundException if none is installed.
            	Intent it = new Intent(Intent.ACTION_SENDTO, u); 
            	startActivity(it);
            	
            	break;
            case Guide:
            	intent = new Intent(getApplicationContext(), FirstGuideActivity.class);
				startActivity(intent);
				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
            	break;
            case Setting:
                if (((D2App)getApplicationContext()).isLogined()) {
                	intent = new Intent(getApplicationContext(), SettingActivity.class);
                	startActivity(intent);
                	overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }else {
                	intent = new Intent(getApplicationContext(), LoginActivity.class);
					Bundle b = new Bundle();
					b.putString("redirect","SettingActivity"); 			
					intent.putExtras(b); 										
					startActivity(intent);
    				overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
                }
            	break;
            	
            case Continue:
                // need_continue is set only when the user confirms, so cancelling leaves no
                // pending action for onActivityResult.
                if (((D2App)getApplicationContext()).isLogined()) {
                	doContinueView();
                }else {
        			AlertDialog.Builder builder = new AlertDialog.Builder(context);
        			builder.setTitle("로그인 확인").setMessage("서비스를 이용하려면 로그인이 필요합니다.").setCancelable(false)
        					.setPositiveButton("확인",new DialogInterface.OnClickListener(){
        			           public void onClick(DialogInterface dialog, int whichButton){
        			            	dialog.dismiss();
        							need_continue = true;
        			           		Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
        			           		startActivityForResult(intent2,loginRequestCode);
        			           }
        			       })				
        			       .setNegativeButton("취소", new DialogInterface.OnClickListener(){
        			            public void onClick(DialogInterface dialog, int whichButton){
        			            	dialog.cancel();
        			       }});				
        				
        			AlertDialog dialog = builder.create();
        			dialog.show();
                }
            	break;
        }
    }

	void doLogout() {
		((D2App)getApplicationContext()).logout();
	}
	/**
	 * Set at the end of onResume and cleared in onPause.
	 */
	boolean main_visible=false;
	@Override
	protected void onRestart() {
    	D2Util.debug("onRestart");
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// While logged in with no advertise date stored, the consent prompt appears on every
		// resume. Either choice calls doSetAdvertiseDate, and only its success stores a date, so a
		// failed request brings the prompt back on a later resume. The dialog goes into the field
		// so onPause can dismiss it.
		if (((D2App)context.getApplicationContext()).isLogined())
		{
			D2Util.debug("로그인확인체크");
			if(D2Util.getBelnoVexAdvertiseDate().isEmpty()) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			builder.setTitle("이벤트 소식 알림서비스")
    			       .setMessage("앱전용 혜택, 실시간 세일정보 등의 유용한 정보를 받아보시겠습니까?")
    			       .setCancelable(false)
    			       .setPositiveButton("수신동의", new DialogInterface.OnClickListener(){
    			           public void onClick(DialogInterface dialog, int whichButton){
    			        	   advertise=true;
    		               	   doSetAdvertiseDate();
    			               dialog.dismiss();  
 			           }
    			       })
    			       .setNegativeButton("수신거부", new DialogInterface.OnClickListener(){
    			            public void onClick(DialogInterface dialog, int whichButton){
    			            	advertise=false;
    		               	   doSetAdvertiseDate();
    			                dialog.cancel(); 
    			            }
    			       });
    			dialog = builder.create();
    			dialog.show();
			}
		}	
		main_visible=true;
        D2Util.debug("activateApp");
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the consent dialog and stops only the episode request held in apiThread; the
		// other request methods use local threads, which keep running.
		main_visible=false;
		if(dialog!=null){
			dialog.dismiss();
		}
    	if(apiThread!=null) apiThread.doStop();
        D2Util.debug("deactivateApp");
	}
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        D2Util.debug("============================");
        D2Util.debug("onRestoreInstanceState");
        D2Util.debug("============================");
        super.onRestoreInstanceState(savedInstanceState);
        if (DownloadManager.getImageCache() == null) {
        }
    }
    /**
     * Root layout found in onCreate; the guide overlay and coupon popup are attached to it.
     */
    RelativeLayout main_container;

    boolean next_invisible_checked = false;
    RelativeLayout guideView;
    
    @Override
    public void setupDay(int currentDay) {
    	
    }
    
    /**
     * Five fixed pages built on demand: home, the day pager, then NovelPagerFragment with "1", "3"
     * and "4". Each created fragment is also stored in fragmentArray at its position, replacing
     * any earlier one there.
     */
    class CustomViewPagerAdapter extends FragmentPagerAdapter {
        
        private final static int NUM_TABS = 5;    // tabs count
        public Fragment[] fragmentArray = new Fragment[NUM_TABS];
        public CustomViewPagerAdapter() {
            super(getSupportFragmentManager());
        }
        
        @Override
        public int getCount() {
            return NUM_TABS;
        }
        
        @Override
        public Fragment getItem(int position) {
    		D2Util.debug("===============================CustomViewPagerAdapter getItem=============================");
            Fragment fragment = null;
            
            switch( position) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                    
                case 1:
                    fragment = new DayPagerFragment();
                    break;
                    
                case 2:
                    fragment = NovelPagerFragment.newInstance("1");
                    break;
                    
                case 3:
                	fragment = NovelPagerFragment.newInstance("3");
                    break;
                    
                case 4:
                	fragment = NovelPagerFragment.newInstance("4");
                	break;
            }
            
            fragmentArray[position] = fragment;
            
            return fragment;
        }
        
    }	

	/**
	 * Pending action after a login started for a result; set when the user confirms a login prompt
	 * and cleared when handled. Continue is checked first, so if both were set the point-shop flag
	 * stays pending.
	 */
	boolean need_continue=false;
	boolean need_pointshop=false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes reach only the 89 branch, which loads event_return_url into the
        // point shop when that fragment is showing and the URL is non-empty.
        if(requestCode==loginRequestCode) {
			if(resultCode == RESULT_OK) {
				if (need_continue==true) {
					need_continue=false;
					doContinueView();
				} else if(need_pointshop==true) {
					need_pointshop=false;
					pointShop();
				}
			}
		} else if(requestCode==89) {
	        if(resultCode == RESULT_OK){  
	        	if(cur_fragment!=null) {
					if(cur_fragment.getClass().getSimpleName().trim().equals("PointShopFragment")) {
					    String url = data.getExtras().getString("event_return_url", "");
					    if (!url.isEmpty()) {
	                        ((PointShopFragment)cur_fragment).loadUrl(url);
	                    }
					}
	        	}  
	        }
		}

    }    
    /**
     * true ends the VM with System.exit(0), false kills the process directly; neither returns
     * normally.
     */
    public void killApp(boolean killSafely) {
        if (killSafely) {
            System.exit(0);
        } else {
            // 현재 프로세스를 바로 종료
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    private BackPressCloseHandler backPressCloseHandler;
    
    @Override
    public void onBackPressed() {
    	D2Util.debug("cur_fragment"+(cur_fragment!=null ? cur_fragment.getClass().getSimpleName() : null));
    	// Home, null and any unlisted fragment go to the two-press exit handler; UpdateFragment,
    	// RankFragment, PointShopFragment and NovelListFragment pop back to home. A new fragment
    	// class that should pop has to be added to this chain.
    	if(cur_fragment!=null) {
    		
    		if(cur_fragment.getClass().getSimpleName().trim().equals("HomeFragment")){
    			backPressCloseHandler.onBackPressed();
			} else if(cur_fragment.getClass().getSimpleName().trim().equals("UpdateFragment")){
				cur_fragment= back_fragment;
				MainActivity.super.onBackPressed();
			} else if(cur_fragment.getClass().getSimpleName().trim().equals("RankFragment")){
				cur_fragment= back_fragment;
				MainActivity.super.onBackPressed();
			} else if(cur_fragment.getClass().getSimpleName().trim().equals("PointShopFragment")){
				cur_fragment= back_fragment;
				MainActivity.super.onBackPressed();
			} else if(cur_fragment.getClass().getSimpleName().trim().equals("NovelListFragment")){
				cur_fragment= back_fragment;
				MainActivity.super.onBackPressed();
			} else {
				backPressCloseHandler.onBackPressed();
			}
    	} else {
			backPressCloseHandler.onBackPressed();
    	}
    }

	/**
	 * Two presses within 2000 ms exit. backKeyPressedTime starts at 0, so the first press always
	 * shows the toast. Example: a press at t=10000 records 10000; a press at 11500 is within 12000
	 * and finishes the activity and process; a press at 12500 instead shows the toast again and
	 * records 12500.
	 */
	class BackPressCloseHandler {
	    private long backKeyPressedTime = 0;
	    private Toast toast;

	    private Activity activity;

	    public BackPressCloseHandler(Activity context) {
	        this.activity = context;
	    }

	    public void onBackPressed() {
	        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
	            backKeyPressedTime = System.currentTimeMillis();
	            showGuide();
	        } else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
	        	activity.finish();
	        	killApp(true);
	        	toast.cancel();
	        }
	    }

	    public void showGuide() {
	        toast = Toast.makeText(activity,"'뒤로'버튼을 한번 더 누르시면 종료됩니다.",Toast.LENGTH_SHORT);
	        toast.show();
	    }
	}

    /**
     * Opens the point shop for a logged-in user with the same argument mapping as the drawer;
     * otherwise asks, sets need_pointshop and starts login for a result so onActivityResult
     * reopens it after RESULT_OK.
     */
    public void pointShop() {
	    if (((D2App)getApplicationContext()).isLogined()) {
	    	if(cur_fragment!=null) {
  					if(cur_fragment.getClass().getSimpleName().trim().equals("UpdateFragment")) {
  						replaceFragment(PointShopFragment.newInstance(1), false);
  					} else if(cur_fragment.getClass().getSimpleName().trim().equals("RankFragment")){
  						replaceFragment(PointShopFragment.newInstance(2), false);
  					} else {
  						replaceFragment(PointShopFragment.newInstance(0), false);
  					}
  		        } else {
  		        	replaceFragment(PointShopFragment.newInstance(0), false);
  		        } 
	    }else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("알림").setMessage("이용하려면 로그인이 필요합니다.").setCancelable(false)
					.setPositiveButton("확인",new DialogInterface.OnClickListener(){
			           	public void onClick(DialogInterface dialog, int whichButton){
			           		dialog.dismiss();
			           		need_pointshop=true;
			           		Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
			           		startActivityForResult(intent2,loginRequestCode);
							overridePendingTransition( R.anim.out_to_left, R.anim.in_from_right );
			           }
			       })				
			       .setNegativeButton("취소", new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int whichButton){
			            	dialog.cancel();
			       }});				
			AlertDialog dialog = builder.create();
			dialog.show();
	    }
	}


    /**
     * Keeps at most one entry above the home fragment on the back stack. Moving from one non-home
     * fragment to another first pops the stack, and a transaction is added to the back stack only
     * when leaving HomeFragment. So back always lands on home. A null cur_fragment is treated
     * as HomeFragment.
     */
    public void replaceFragment(Fragment fragment,boolean backvisible) {
    		if(!fragment.getClass().getSimpleName().trim().equals("HomeFragment")){
    			if(cur_fragment!=null && !cur_fragment.getClass().getSimpleName().trim().equals("HomeFragment")){
    				// After the pop, back_fragment becomes cur_fragment and its class is checked
    				// below, so it has to name the fragment the pop returns to, or be null for home.
    				cur_fragment= back_fragment;
    				MainActivity.super.onBackPressed();
    			}
    		}

            //화면을 전환할 때 필요함
    		FragmentManager fm=getSupportFragmentManager();
    		String fragmentName=	fragment.getClass().getSimpleName();
        	FragmentTransaction fragmentTransaction = fm.beginTransaction();
        	if(backvisible) {
        		fragmentTransaction.setCustomAnimations(R.anim.out_to_right,R.anim.in_from_left);
        	} else {
        		fragmentTransaction.setCustomAnimations(R.anim.out_to_left,R.anim.in_from_right);
        	}
        	
        	fragmentTransaction.replace(R.id.fragment_place, fragment);
    		
    		// Worked path: home to Update adds the transaction to the back stack; Update to Rank
    		// first pops to home, leaving cur_fragment null, so this replace is added again and
    		// the stack stays one deep. Replacing with HomeFragment is never added.
    		if(!fragment.getClass().getSimpleName().trim().equals("HomeFragment")){
    			if(cur_fragment==null || cur_fragment.getClass().getSimpleName().trim().equals("HomeFragment")){
    				fragmentTransaction.addToBackStack(null);
    			}
    		}

    		
    		// commit() only schedules the transaction; cur_fragment is updated at once, before the
    		// fragment is attached.
    		fragmentTransaction.commit();
    		cur_fragment=fragment;
    }
	

    /**
     * The only item type given to drawer rows; nothing in this class reads itemType.
     */
    private static final int ITEM_TYPE_ITEM = 0x1;
    
    private class CustomDrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Only a drawer closed after a tap does anything: the row's icon and colours are
            // restored, selectedView is cleared so the drawer accepts taps again, and then the
            // command runs.
            if (selectedView != null) {
            	
                final ImageView iv = (ImageView)selectedView.findViewById(R.id.ItemImageView);
                final DrawerItem item = drawerItems.get(selectedPosition);
                switch(item.command) {
                case Event:
                    iv.setImageResource(R.drawable.icon_event);
                    break;
                case Shop:
                    iv.setImageResource(R.drawable.icon_coin);
                    break;
                case PointShop:
                    iv.setImageResource(R.drawable.icon_coin);
                    break;
                case Coupon:
                    iv.setImageResource(R.drawable.icon_coupon);
                    break;
                case Code:
                    iv.setImageResource(R.drawable.icon_promo);
                    break;
                case Notice:
                    iv.setImageResource(R.drawable.icon_notice);
                    break;
                case Faq:
                    iv.setImageResource(R.drawable.icon_faq);
                    break;
                case DirectQ:
                    iv.setImageResource(R.drawable.icon_qna);
                    break;
                case Guide:
                    iv.setImageResource(R.drawable.icon_serviceguide);
                    break;
                case Setting:
                    iv.setImageResource(R.drawable.icon_setting);
                    break;
                case Continue:
                    iv.setImageResource(R.drawable.icon_continue);
                    break;
                }
                
                TextView tv = (TextView)selectedView.findViewById(R.id.ItemText);
                tv.setTextColor(Color.BLACK);
                RelativeLayout rl = (RelativeLayout)selectedView.findViewById(R.id.container);
                int hil_color=0xFFF1F1EF;
                rl.setBackgroundColor(hil_color);
                selectedView=null;
            	selectDrawerItem(selectedPosition);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

    }
    /**
     * Choice from the consent dialog, read by doSetAdvertiseDate and passed on to
     * tagAdvertisePush.
     */
    boolean advertise=false;
    /**
     * Consent dialog tracked so onPause can dismiss it; dialogs elsewhere use locals of the same
     * name and are not tracked.
     */
    AlertDialog dialog=null;

	/**
	 * Sends the consent choice as totalAlarm True or False, with notice and comic alarms always
	 * True and pushKey set to today's date as yyyy-MM-dd in the Asia/Seoul zone. At 23:30 UTC that
	 * is already the next day's date, since Seoul is UTC+9. The thread is local, so onPause does
	 * not stop it.
	 */
	public void doSetAdvertiseDate() {
		final Date date=new Date();
		DateFormat df;
		df = new SimpleDateFormat("yyyy-MM-dd");
		TimeZone tz;
		tz = TimeZone.getTimeZone("Asia/Seoul");
		df.setTimeZone(tz);
		
		{
			String totalAlarm = "";
			boolean use_cipher=true;
			if(advertise)
			{
				totalAlarm = "True"; 
			}else
			{
				totalAlarm = "False";
			}
			D2Util.debug("서버알람 진입1");
			D2Thread apiThread = new D2Thread(this,new Handler(),use_cipher,D2Thread.HttpMethod.PATCH,"/api/My/Setting/Update",false);
			apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
			D2Util.debug(((D2App)getApplicationContext()).getCookie());
			apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
			apiThread.addParameter("totalAlarm", totalAlarm);
			apiThread.addParameter("noticeAlarm", "True");
			apiThread.addParameter("comicAlarm", "True");			
			apiThread.addParameter("pushKey", df.format(date));
			D2Util.debug("현재날짜"+df.format(date));
			
			apiThread.setListener(new D2Thread.OnD2APIListener() {
				public void onNetworkCheck(String msg) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("알림");
					alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doSetAdvertiseDate();
						}
					});
					alert.show();
				}
				public void onComplete(boolean hasException,String msg) {
					progressBar.setVisibility(View.INVISIBLE);
					_cover.setVisibility(View.INVISIBLE);
					D2Util.debug("서버알람 진입-onComplete");
					
					if(hasException) {
						((D2App)context.getApplicationContext()).showAlert(context,"Excetpion", msg);
					}
				}
				
				// Date storage and tagging happen only on success, so a failed request records
				// nothing locally.
				public void onSuccess(int responseCode, String msg, String data,HttpResponse response) {
		    		DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
		        	D2Util.storeBelnoVexAdvertiseDate(dfs.format(date));
		        	tagAdvertisePush(advertise,date);
				}
				
				public void onFail(int errCode, String msg, String errMsg) {
					if(errMsg!=null) msg+="\n"+errMsg;
					D2Util.debug("서버전송 실패"+msg+errCode);
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", msg);
				}
			});
			apiThread.start();
			progressBar.setVisibility(View.VISIBLE);
			_cover.setVisibility(View.VISIBLE);
		}
	}
	private D2Thread apiThread=null;
	/**
	 * Marks push as alive, then adds the advertise_push tag when flag is true or removes it when
	 * false. Only when that tag call completes are the stored tag value and the D2Util ad-push
	 * flag updated and a confirmation naming the date shown; errors are only logged.
	 */
	void tagAdvertisePush(final boolean flag,final Date date) {
		D2Util.debug("푸시알람진입");
		BelnoVexManager.getInstance(context).setPushAlive(true, new NetworkUtility.ObjectListener()
        {
            public void onComplete(String code, String msg, JSONObject response)
            {
                D2Util.debug("setPushAlive onComplete : " + "code : " + code + ", message : " + msg);
            }
            public void onError(String code, String errorMessage)
            {
                D2Util.debug("setPushAlive onError : " + "code : " + code + ", message : " + errorMessage);
            }
        });
		D2Util.getBelnoVexAdvertiseTag();
		
		if(flag) {
			BelnoVexManager.getInstance(context).setTag("advertise_push", new NetworkUtility.ObjectListener()
	        {
	            public void onComplete(String code, String msg, JSONObject response)
	            {
	                D2Util.debug("setTag onComplete : " + "code : " + code + ", message : " + msg);
	                D2Util.storeBelnoVexAdvertiseTag("advertise_push");
					D2Util.setFingerAdPush(true);
					DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
					String advertiseText = "동의";
					D2Util.debug("광고성 정보수신"+ advertiseText);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			builder.setMessage("코믹GT "+dfs.format(date)+"에 광고성 정보수신"+advertiseText+" 처리 되었습니다.")
	    			       .setCancelable(false)
	    			       .setPositiveButton("확인", new DialogInterface.OnClickListener(){
	    			           public void onClick(DialogInterface dialog, int whichButton){
	    			                dialog.cancel();
	    			            }}
	    			       );
	    			AlertDialog dialog = builder.create();
	    			dialog.show();
	                
	            }
	            public void onError(String code, String errorMessage)
	            {
	                D2Util.debug("setTag onError : " + "code : " + code + ", message : " + errorMessage);
	            }
	        });
			
		} else if(!flag){
			BelnoVexManager.getInstance(context).removeTag("advertise_push", new NetworkUtility.ObjectListener()
	        {
	            public void onComplete(String code, String msg, JSONObject response)
	            {
	                D2Util.debug("removeTag onComplete : " + "code : " + code + ", message : " + msg);
	                D2Util.storeBelnoVexAdvertiseTag("disable_advertise");
					D2Util.setFingerAdPush(false);
                	DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
					String advertiseText = "거부";
					D2Util.debug("광고성 정보수신"+ advertiseText);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			builder.setMessage("코믹GT "+dfs.format(date)+"에 광고성 정보수신"+advertiseText+" 처리 되었습니다.")
	    			       .setCancelable(false)
	    			       .setPositiveButton("확인", new DialogInterface.OnClickListener(){
	    			           public void onClick(DialogInterface dialog, int whichButton){
	    			                dialog.cancel();
	    			            }}
	    			       );
	    			AlertDialog dialog = builder.create();
	    			dialog.show();
	    			
	            }
	            public void onError(String code, String errorMessage)
	            {
	            	D2Util.debug("removeTag onError : " + "code : " + code + ", message : " + errorMessage);
	            }
	        });
		}
	}

	// 메뉴 연속 클릭 방지 타이머
	void isMenuTimer() {
		// A one-shot Timer thread restores isTimercheck after 1200 ms and cancels itself, ending
		// its thread. Callers invoke this only while the flag is true, so at most one such timer
		// is pending from those buttons.
		isTimercheck = false;
		final Timer aTimer = new Timer();
		aTimer.schedule(new TimerTask() {
			public void run() {
				isTimercheck = true;
				aTimer.cancel();
			}
		}, 1200);
	}
    
    void getCurrentDay() {
		boolean use_cipher=true;
		// Fetches /api/CheckState/Day without a cookie and reads dayNum, defaulting to 1; a
		// network problem offers a retry that calls this method again.
		D2Thread apiThread= new D2Thread(this,new Handler(),use_cipher,D2Thread.HttpMethod.GET,"/api/CheckState/Day",false);
		apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			public void onComplete(boolean hasException,String msg) {
 				if(hasException) {
					((D2App)getApplicationContext()).showAlert(context,"Exception", msg);
				}
			}
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getCurrentDay();
					}
				});
				alert.show();
			}
			public void onSuccess(int responseCode,String msg,String data,HttpResponse response) {
				if(data!=null){
					try {
						JSONObject jsonRoot = new JSONObject(data);
						int dayNum  = jsonRoot.optInt("dayNum",1);
					} catch (JSONException e) {
						((D2App)getApplicationContext()).showAlert(context,"json Exception", e.toString());
					}
				}
			}
	
			public void onFail(int errCode, String msg, String errMsg) {
				if(errMsg!=null) msg+="\n"+errMsg;
				((D2App)getApplicationContext()).showAlert(context, "에러", msg);
			}
		});
		apiThread.start();
	}
	/*************세션 유지*************/
	
    public void doCheckSession() {
		boolean use_cipher=true;
		// The request starts only if both checkServer and deviceID were accepted by addParameter;
		// the requestType result is not checked. On success Coin, eventCoin and Point, each 0 when
		// absent, are copied into D2App for setUserInfo to show. A response without userBalance
		// makes getJSONObject throw, reported as a JSON alert; the network and completion
		// callbacks do nothing and failures are only logged.
		boolean ready=true;
		D2Thread apiThread = new D2Thread(this,new Handler(),use_cipher,D2Thread.HttpMethod.GET,"/api/CheckState",true);	
		if(!apiThread.addParameter("checkServer","1")) ready=false;
		if(!apiThread.addParameter("deviceID",D2Util.getDeviceSerialNumber())) ready=false;
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			public void onNetworkCheck(String msg) {
			}
			public void onComplete(boolean hasException,String msg) {
			}
			public void onSuccess(int responseCode,String msg,String data,HttpResponse response) {
				try {
					JSONObject jsonRoot = new JSONObject(data);
					JSONObject userBalance = jsonRoot.getJSONObject("userBalance");
					boolean error_count =  jsonRoot.isNull("userBalance");
					if(userBalance!=null&&!error_count)
					{
						int coin = userBalance.optInt("Coin", 0);
						int event_coin = userBalance.optInt("eventCoin", 0);
						int point = userBalance.optInt("Point", 0);
						((D2App)getApplicationContext()).setCoin(coin);
						((D2App)getApplicationContext()).setEventCoin(event_coin);
						((D2App)getApplicationContext()).setPoint(point);
					}
				} catch (JSONException e) {
					((D2App)context.getApplicationContext()).showAlert(context,"json exception", "/api/CheckState\n"+e.toString());
				}
			}
			public void onFail(int errCode, String msg, String errMsg) {
				D2Util.debug(msg);
			}
		});
		if(ready) apiThread.start();
	}

}
