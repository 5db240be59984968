/*
 * Shows the user's coupons in a filterable list and lets the user redeem a coupon or open the
 * comic it belongs to. doLoadCoupon fetches the whole list through a D2Thread and rebuilds the
 * app-wide coupons list, couponMap and couponIdMap in D2App. Its onComplete then calls setup,
 * which copies the entries matching _filter into couponList, the list the adapter reads. Tapping a
 * row or its button first resolves an unknown age (-1) through checkEpisode. Then doUseCoupon or
 * selectItem checks age and certification before redeeming through useCoupon and _useCoupon, or
 * opening DetailActivity. Every request is stored in the one apiThread field, and the cover image
 * and progress bar are shown while a request runs.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a CodeFragment.PromoCodeListener it gets onGift calls, which reload the list while the view
 * exists.
 */
public class CouponFragment extends Fragment implements CodeFragment.PromoCodeListener {
	View footer;
	LinearLayout space;
	TextView counter;
	ProgressBar progressBar;
	View notExistContents;
	private ImageView _cover;
	private ListView listView;
	private Handler handler;
	/**
	 * Holds the latest request. Every request method overwrites it, doLoadCoupon stops the
	 * previous one first, and the load and redeem listeners reset it to null in onComplete.
	 */
	private D2Thread apiThread = null;
	/**
	 * Index of the combo box choice: 0 keeps every coupon, 1 only used ones, 2 only unused ones.
	 * Any other value leaves couponList empty in setup.
	 */
	int _filter = 0;
	
	/**
	 * The adapter holds this list by reference, so setup clears and refills this same instance
	 * instead of replacing it.
	 */
	private List<Coupon> couponList = new ArrayList<Coupon>();
	
	/**
	 * The checks run in order and the first match wins. An age of 15 or more with no stored
	 * birthday sends the user to CertificationActivity with access_age. Otherwise 19+ without
	 * isAceess19, then 15+ without isAceess15, shows a refusal alert. For example, age 19 with a
	 * birthday but no 19 access hits the second branch. Only when every check passes does a free
	 * coupon offer to open the comic's detail; any other coupon asks for confirmation and then
	 * goes through useCoupon.
	 */
	void doUseCoupon(final Coupon coupon) {
		if (coupon.age >= 15 && ((D2App)getActivity().getApplicationContext()).getBirthday() == null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), CertificationActivity.class);
			Bundle b = new Bundle();
			b.putInt("access_age", coupon.age);
			intent.putExtras(b);
			startActivity(intent);
        } else if (coupon.age >= 19 && ! ((D2App)getActivity().getApplicationContext()).isAceess19()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
			alert.setTitle("알림"); 
			alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠로서 쿠폰적용이 불가합니다."); 
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	           @Override
			public void onClick(DialogInterface dialog, int which) {
	        	   dialog.dismiss();
	           }});
			alert.show();
		} else if (coupon.age >= 15 && ! ((D2App)getActivity().getApplicationContext()).isAceess15()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
			alert.setTitle("알림"); 
			alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠로서 쿠폰적용이 불가합니다."); 
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	           @Override
			public void onClick(DialogInterface dialog, int which) {
	        	   dialog.dismiss();
	           }});
			alert.show();
		} else {
			if (coupon.free) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("안내")
					.setMessage("해당 작품 에피소드 1개를 선택하여 자유롭게 감상이 가능합니다. 해당 작품홈으로 이동하시겠습니까?")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton){
		                	dialog.dismiss();
		                	((D2App)getActivity().getApplicationContext()).contentId = coupon.comic_index;
							Intent intent = new Intent(getActivity(), DetailActivity.class);
							Bundle b = new Bundle();
							b.putInt("contentId", coupon.comic_index);
							intent.putExtras(b);
							getActivity().startActivity(intent);
							// The slide transition must follow startActivity directly for
							// overridePendingTransition to apply to this launch.
							getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		                }})
		                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        dialog.cancel();
		                    }
				});
		 
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("안내")
					.setMessage("쿠폰을 사용하시겠습니까?")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton){
		                	dialog.dismiss();
		                	useCoupon(coupon);
		                }})
		                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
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
	 * Set on every onPause and cleared when the view is created or destroyed, so onResume reloads
	 * only after a pause since the view was created.
	 */
	boolean need_update;
	
	/**
	 * Expiry is checked on the device before any request. An expired coupon is dropped from
	 * D2App.coupons and from its comic's couponMap entry. A container loses that member, while a
	 * plain entry is removed outright. The list is redrawn through setup only when the user
	 * dismisses the expiry alert. A coupon that has not expired goes straight to _useCoupon.
	 */
	void useCoupon(final Coupon coupon) {
		if (D2Util.isExpired(coupon.expired_date)) {
			((D2App)getActivity().getApplicationContext()).coupons.remove(coupon);
			Coupon exist = ((D2App)getActivity().getApplicationContext()).couponMap.get("" + coupon.comic_index);
			if (exist.is_container) {
				exist.list.remove(coupon);

				// An empty container is removed from the map entirely.
				if (exist.list.size() == 0) {
					((D2App)getActivity().getApplicationContext()).couponMap.remove("" + coupon.comic_index);
				} else if (exist.list.size() == 1) {
					// With one coupon left, the container is unwrapped so the map holds that
					// coupon directly, the same shape doLoadCoupon builds for a comic with a
					// single coupon.
					Coupon c = exist.list.get(0);
					((D2App)getActivity().getApplicationContext()).couponMap.remove("" + coupon.comic_index);
					((D2App)getActivity().getApplicationContext()).couponMap.put("" + coupon.comic_index, c);
				}
			} else {
				((D2App)getActivity().getApplicationContext()).couponMap.remove("" + coupon.comic_index);
			}

			((D2App)getActivity().getApplicationContext()).didChangedCoupon();

			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
			alert.setTitle("안내"); 
			alert.setMessage("쿠폰이 만료 되었습니다."); 
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   dialog.dismiss();
		        	   setup();
		           }});
			alert.show(); 
		} else {
			_useCoupon(coupon);
		}
	}
	
	/**
	 * Sends a PATCH with the coupon's index as ucIdx. The spinner and cover appear right after
	 * start and are hidden in onComplete. A network problem shows an alert whose confirm button
	 * calls this method again with the same coupon.
	 */
	void _useCoupon(final Coupon coupon) {
        apiThread = new D2Thread(getActivity(), handler, true, D2Thread.HttpMethod.PATCH, "/api/Coupon/CouponUse", true);
        apiThread.setCookie(((D2App)getActivity().getApplicationContext()).getCookie());
        apiThread.addParameter("requestType",((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("ucIdx","" + coupon.index);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
	        @Override
			public void onNetworkCheck(String message) {
				 AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				 alert.setTitle("알림"); 
				 alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요."); 
				 alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				   @Override
				public void onClick(DialogInterface dialog, int which) {
					   dialog.dismiss();
					   _useCoupon(coupon);
					   }});
				 alert.show();
			}
			@Override
			public void onComplete(boolean exception, String message) {
		        // Clearing apiThread here means a later doLoadCoupon has no finished thread to
		        // stop.
		        apiThread = null;
		        _cover.setVisibility(View.INVISIBLE);
		        progressBar.setVisibility(View.INVISIBLE);
				if (exception) {
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				// The coupon is marked used in place. couponList and D2App.coupons hold the same
				// objects, so setup redraws the row in its used style and recounts without
				// reloading from the server.
				coupon.used = true;
				setup();
				((D2App)getActivity().getApplicationContext()).didChangedCoupon();
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
				alert.setTitle("안내"); 
				alert.setMessage("쿠폰 적용이 완료 되었습니다."); 
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   dialog.dismiss();
					   }});
				alert.show();
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				// Codes 93, 94, 95, and 96 or 97, each get their own fixed alert.
				if (returnCode == 93) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
					alert.setTitle("확인"); 
					alert.setMessage("이미 사용한 쿠폰입니다."); 
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
						   }});
					alert.show();
				} else if (returnCode == 94) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
					alert.setTitle("확인"); 
					alert.setMessage("유효하지 않은 쿠폰입니다."); 
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
						   }});
					alert.show();
				} else if (returnCode == 95) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
					alert.setTitle("확인"); 
					alert.setMessage("사용방법을 확인해 주세요."); 
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
						   }});
					alert.show();
				} else if (returnCode == 96 || returnCode == 97) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
					alert.setTitle("확인"); 
					alert.setMessage("본인 인증후 사용해 주세요."); 
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
						   }});
					alert.show();
				} else {	
					// Any other code shows the message, with the body appended on a new line when
					// it is present.
					String s = body != null ? message + "\n" + body : message;
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", s);
				} 
			}	
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Binds the Coupon objects of the list it was given. The fragment passes couponList, so
	 * notifyDataSetChanged after setup is enough to refresh it.
	 */
	private class ListAdapter extends BaseAdapter { 
	    private List<Coupon> items;
	    private Context context;
	 
	    public ListAdapter(Context c, List<Coupon> list){
	        context = c;
	        items = list;
	    } 
	 
	    @Override
		public int getCount(){
	        return items.size();
	    } 
	 
	    @Override
		public Object getItem(int position){ 
	        return items.get(position);
	    } 
	 
	    @Override
		public long getItemId(int position){ 
	        // The row position doubles as the item id; the ids are not stable across refills.
	        return position;
	    } 
	 
	    @Override
		public View getView(final int index, View convertView, ViewGroup parent){ 
	    	View view = convertView;
	    	int i = index;
	    	
	        // A fresh row gets an ImageViewTag on its thumbnail view, sized 66dp square in pixels.
	        // Recycled rows keep theirs, and the image code at the end relies on this when it
	        // casts the tag.
	        if (view == null){
	            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	            view = vi.inflate(R.layout.coupon_list_item, null);
            	ImageView imageView = (ImageView)view.findViewById(R.id.title_image);
	            ImageViewTag tag = new ImageViewTag();
            	imageView.setTag(tag);		            	
            	tag.width = (int)D2Util.dipToPixels(getActivity(), 66);		            	
            	tag.height = (int)D2Util.dipToPixels(getActivity(), 66);
	        } 

	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
	        LinearLayout container = (LinearLayout) view.findViewById(R.id.lines);
	        // Recycled rows still hold the lines added for their previous coupon, so the container
	        // is emptied on every bind; otherwise the lines would pile up.
	        container.removeAllViews();
	        
	    	View line = inflater.inflate(R.layout.coupon_list_item_line, null);
	    	container.addView(line);
	        
	        TextView desc = (TextView) view.findViewById(R.id.desc1);
    		desc.setText(items.get(i).desc1); 
    		
	        TextView desc1 = (TextView) view.findViewById(R.id.desc2);
	        desc1.setText(items.get(i).desc2);
	        
	        TextView desc2 = (TextView) view.findViewById(R.id.desc3);
	        desc2.setText(items.get(i).desc3);
	        
	        
    		// A used coupon gets grey colours, the applied label, and a null tag and listener, so
    		// a recycled button cannot act for its previous coupon. Unused ones add the extra line
    		// with desc4 and the remaining days, and the button carries the Coupon in its tag.
    		if (items.get(i).used) {
    	        RelativeLayout btn = (RelativeLayout) view.findViewById(R.id.button);
    	        btn.setBackgroundColor(0xff666666); 
    	        RelativeLayout btn_in = (RelativeLayout) view.findViewById(R.id.button_in);
    	        btn_in.setBackgroundColor(0xff999999); 
    	        TextView textView = (TextView) view.findViewById(R.id.button_text);
    	        textView.setText("쿠폰 적용 완료"); 
    	        btn.setTag(null);
    	        btn.setOnClickListener(null);
    		} else {
    	    	View line4 = inflater.inflate(R.layout.coupon_list_item_left, null);
    	    	container.addView(line4);
    	        
    	        TextView desc3 = (TextView) view.findViewById(R.id.desc4);
    	        desc3.setText(items.get(i).desc4);
    	        
    	        TextView desc4 = (TextView) view.findViewById(R.id.day_text);
    	        desc4.setText(items.get(i).left_date);
    	        
    	        RelativeLayout btn = (RelativeLayout) view.findViewById(R.id.button);
    	        btn.setBackgroundColor(0xffe3ba2a); 
    	        RelativeLayout btn_in = (RelativeLayout) view.findViewById(R.id.button_in);
    	        btn_in.setBackgroundColor(0xfffed53f); 
    	        TextView textView = (TextView) view.findViewById(R.id.button_text);
    	        textView.setText("쿠폰 사용하기"); 
    	        
    			btn.setTag(items.get(i));
    			btn.setOnClickListener(new View.OnClickListener() {
                    @Override
					public void onClick(View v) {
                        // The coupon is read back from the tag at click time, so it is always the
                        // one bound last to this recycled button.
                        final Coupon coupon = (Coupon)v.getTag();

                        // An age of -1 means the age is unknown. checkEpisode fetches the comic's
                        // age and stores it on the coupon, so later taps skip the request, and
                        // then the same doUseCoupon checks run.
                        if (coupon.age == -1) {
                            checkEpisode(coupon.comic_index, new OnContentListener() {
                                @Override
                                public void onSuccess(int age) {
                                    coupon.age = age;
                                    doUseCoupon(coupon);
                                }

                                @Override
                                public void onFail() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setTitle("알림");
                                    alert.setMessage("네트워크 상태를 확인해 주세요.");
                                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        } else {
                            doUseCoupon(coupon);
                        }
                    }
                });
    		}
	        ImageView tag15 = (ImageView)view.findViewById(R.id.tag15);
	        // An age from 15 to 18 shows the 15 badge and 19 or more shows the 19 badge. Below 15,
	        // including the unknown -1, the badge is hidden.
	        if (items.get(i).age >= 15) {
	        	tag15.setVisibility(View.VISIBLE);
                if (items.get(i).age >= 19) {
                	tag15.setImageResource(R.drawable.tag_age19);
                } else {
                	tag15.setImageResource(R.drawable.tag_age15);
                }
	        } else {
	        	tag15.setVisibility(View.INVISIBLE);
	        }

	        ImageView tagWorld = (ImageView)view.findViewById(R.id.tagWorld);
	        if (items.get(i).worldFlag) {
	        	tagWorld.setVisibility(View.VISIBLE);
            } else {
            	tagWorld.setVisibility(View.INVISIBLE);
            }

	        // The image view is hidden and fully transparent, and the URL is recorded on its tag
	        // before DownloadManager starts the download.
	        if (items.get(i).thumbnail != null && ! items.get(i).thumbnail.isEmpty()) {
		        ImageView imageView = (ImageView)view.findViewById(R.id.title_image);
            	String imageUrl = items.get(i).thumbnail;
		        D2Util.debug("===========coupon load image url:" + imageUrl);

		        ImageViewTag tag = (ImageViewTag) imageView.getTag();
	        	tag.setLoadUrl(imageUrl);
	        	imageView.setVisibility(View.INVISIBLE);
	        	imageView.setAlpha(0.0f);
		        DownloadManager.doDownload(handler, imageUrl, imageView, false);
	        }
            
	        return view;
	    }
	}

	ListAdapter listAdapter = null;

	/**
	 * Builds the views, wires the footer and the listeners, then starts the first load. couponList
	 * is cleared so the new adapter starts empty until the load's setup fills it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_coupon, container, false);

		handler = new Handler();
		
        _cover = (ImageView) view.findViewById(R.id.UserNotAction);
	    _cover.setVisibility(View.INVISIBLE);		
		progressBar = (ProgressBar)view.findViewById(R.id.loading);
	    progressBar.setVisibility(View.INVISIBLE);		
	    
		notExistContents = view.findViewById(R.id.no_coupon);
	    notExistContents.setVisibility(View.INVISIBLE);
		
	    couponList.clear();
		listAdapter = new ListAdapter(getActivity(), couponList);
		// The footer's space view gets a top margin from setup: 200dp when the list is empty, 0
		// otherwise.
		footer =  inflater.inflate(R.layout.coupon_tail, null, false);
		space = (LinearLayout) footer.findViewById(R.id.space);
        listView= (ListView) view.findViewById(R.id.coupon_list);
        listView.addFooterView(footer);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
      	
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id){
            	final int index = position;
            	
            	Coupon coupon = null;
            	
            	D2Util.debug("position:" + position + "couponList.size():" + couponList.size());

            	// The size check ignores taps on the footer, whose position equals
            	// couponList.size(), and any tap while the list is empty.
            	if (couponList.size() != 0 && couponList.size() > position) {
            		coupon = couponList.get(position);
            	}
            	
            	if (coupon != null) {
                    if (coupon.age == -1) {
                        checkEpisode(coupon.comic_index, new OnContentListener() {
                            @Override
                            public void onSuccess(int age) {
                                // When the age arrives, the coupon is looked up again by the saved
                                // index before selectItem checks it.
                                Coupon coupon = couponList.get(index);
                                coupon.age = age;
                                selectItem(index);
                            }

                            @Override
                            public void onFail() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setTitle("알림");
                                alert.setMessage("네트워크 상태를 확인해 주세요.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        });
                    } else {
                        selectItem(index);
                    }
            	}
            }
         });
        counter = (TextView) view.findViewById(R.id.count);
        counter.setText("0");
        
		// The entry order gives the _filter values that setup tests: 0, 1 and 2.
		final String[] combo_strings = {"전체",  "사용", "미사용"};
		
		ComboBox comboBox = (ComboBox) view.findViewById(R.id.ComboBox);
		comboBox.setup(_filter, combo_strings, new ComboBox.ComboBoxItemClickListener() {
			@Override
			public void onItemClick(int position, String str) {
				D2Util.debug("=======combo box========" + position + " - " + str);
				_filter = position;
				setup();
			}
		});

		// need_update starts false so the onResume that follows creation does not repeat the load
		// started here.
		need_update = false;
		doLoadCoupon();
		
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // A reload happens only after an onPause, which sets the flag.
        if (need_update) {
            doLoadCoupon();
        }
        D2Util.debug("......................copupn onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        need_update = true;
        D2Util.debug("copupn Fragment - onPause");
    }

	@Override
    public void onDestroyView() {
		// A running request is interrupted and stopped before the view is released. With listView
		// null, doLoadCoupon and onGift do nothing until the view is recreated.
		if (apiThread != null) {
			if (apiThread.isAlive()) {
				apiThread.interrupt();
			}
			apiThread.doStop();
			apiThread = null;
		}
		
		listAdapter = null;
		listView.setAdapter(null);
		listView = null;
		
		need_update = false;

		super.onDestroyView();
    }
	
	/**
	 * Rebuilds couponList from D2App.coupons using _filter, updates the counter, toggles the empty
	 * notice and the footer spacing, tells D2App the coupons changed, and refreshes the adapter.
	 * For example, with 5 coupons of which 2 are used, filter 1 gives 2 rows and the counter reads
	 * 2, and filter 2 gives 3. The null checks let it run before the views exist.
	 */
	void setup() {
		
		List<Coupon> list = ((D2App)getActivity().getApplicationContext()).coupons;
		
		couponList.clear();

		for (int i = 0; i < list.size(); i++) {
			Coupon coupon = list.get(i);
			if (_filter == 0) {
				couponList.add(coupon);
			} else if (_filter == 1) {
				if (coupon.used) {
					couponList.add(coupon);
				}
			} else if (_filter == 2) {
				if (! coupon.used) {
					couponList.add(coupon);
				}				
			}
		}
		if (counter != null) {
			counter.setText("" + couponList.size());
		}
		
		// h is in dp. With no rows the footer space gets a 200dp top margin, turned into pixels by
		// dipToPixels.
		float h = 0.0f;
		
		if (couponList.size() > 0) {
			if (notExistContents != null) {
		        notExistContents.setVisibility(View.INVISIBLE);
			}
		} else {
			h = 200.0f;
			if (notExistContents != null) {
		        notExistContents.setVisibility(View.VISIBLE);
			}
		}
        if (space != null) {
        	LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	
        	layoutparams.setMargins(0, (int) D2Util.dipToPixels(getActivity(), h), 0, 0);
        	space.setLayoutParams(layoutparams);
        }
		
		((D2App)getActivity().getApplicationContext()).didChangedCoupon();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
    
	/**
	 * Runs only while the list view exists. Any previous request is interrupted and stopped first,
	 * then the whole list is requested as one page of up to 1000 entries. The list is redrawn from
	 * onComplete, not from onSuccess.
	 */
	void doLoadCoupon() {
		if (listView != null) {
			if (apiThread != null) {
				if (apiThread.isAlive()) {
					apiThread.interrupt();
				}
				apiThread.doStop();
			}
	        apiThread = new D2Thread(getActivity(), handler, true, D2Thread.HttpMethod.GET, "/api/My/CouponList", true);
	        apiThread.setCookie(((D2App)getActivity().getApplicationContext()).getCookie());
	        apiThread.addParameter("requestType",((D2App)getActivity().getApplicationContext()).requestType);
	        apiThread.addParameter("isUse","99");
	        apiThread.addParameter("curPage","1");
	        apiThread.addParameter("pageSize","1000");
	        apiThread.setListener(new D2Thread.OnD2APIListener() {
		        @Override
				public void onNetworkCheck(String message) {
					 AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					 alert.setTitle("알림"); 
					 alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요."); 
					 alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					   @Override
					public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
						   doLoadCoupon();
						   }});
					 alert.show();
				}
				@Override
				public void onComplete(boolean exception, String message) {
			        apiThread = null;
			        _cover.setVisibility(View.INVISIBLE);
			        progressBar.setVisibility(View.INVISIBLE);

			        setup();
			        
					if (exception) {
						((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);
					}
				}
	
				@Override
				public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
					if (body != null) {
						List<Coupon> list = ((D2App)getActivity().getApplicationContext()).coupons;
						
						// The app-wide list and both maps are cleared before parsing, so a JSON
						// error part way through leaves only the coupons read before it.
						list.clear();
						((D2App)getActivity().getApplicationContext()).couponMap.clear();
						((D2App)getActivity().getApplicationContext()).couponIdMap.clear();
	
						try {
							JSONObject jsonObject = new JSONObject(body);
							
							JSONArray array = jsonObject.isNull("Contents") ? null : jsonObject.getJSONArray("Contents");
							
							// A JSON null Contents leaves array null, so this branch is
							// reached only with a real array.
							if (array != null && ! jsonObject.isNull("Contents")) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									Coupon coupon = D2Util.couponParse(obj);
									
									// couponIdMap is keyed by the coupon's own index as a string;
									// couponMap below is keyed by the comic index.
									list.add(coupon);
									((D2App)getActivity().getApplicationContext()).couponIdMap.put("" + coupon.index, coupon);
									
									// several coupons for the same comic are grouped in a container coupon
									Coupon exist = ((D2App)getActivity().getApplicationContext()).couponMap.get("" + coupon.comic_index);
									// Trace for coupons A, B and C of comic 7. A is stored
									// directly under "7". B finds a plain coupon, so A and B move
									// into a new container stored under "7". C finds that
									// container and is appended to it.
									if (exist == null) {
										((D2App)getActivity().getApplicationContext()).couponMap.put("" + coupon.comic_index, coupon);
									} else {
										if (exist.is_container) {
											exist.list.add(coupon);
										} else {
											((D2App)getActivity().getApplicationContext()).couponMap.remove("" + coupon.comic_index);
											Coupon container = new Coupon();
											container.is_container = true;
											container.list = new ArrayList<Coupon>();
											container.list.add(exist);
											container.list.add(coupon);
											
											((D2App)getActivity().getApplicationContext()).couponMap.put("" + coupon.comic_index, container);
										}
									}
								}
							}
				       } catch (JSONException e) {
				    	   ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
				       }				
					}
				}
	
				@Override
				public void onFail(int returnCode, String message, String body) {
					// A failure with code 37 shows nothing; every other failure shows the message,
					// plus the body when present.
					if (returnCode != 37) {
						String s = body != null ? message + "\n" + body : message;
						((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", s);
					}
				}
				
			});
	        apiThread.start();
	        progressBar.setVisibility(View.VISIBLE);
	        _cover.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Filled by checkEpisode's onSuccess and read in its onComplete. It is reset at the start of
     * each check, so a failed parse reports onFail instead of an earlier comic's age.
     */
    Content content;

    /**
     * Result callback for checkEpisode. onSuccess receives the parsed age; onFail is called on a
     * network problem, an exception, or when no content was parsed.
     */
    public interface OnContentListener {
        void onSuccess(int age);

        void onFail();
    }

        /**
         * Requests the comic's episode data, sending the cookie only when the user is logged in,
         * and takes the age from the schema_Comics object of the first Contents element. The
         * listener gets its answer from onComplete after parsing, or an onFail from
         * onNetworkCheck.
         */
        void checkEpisode(final int comicIdx, final OnContentListener listener) {
        content = null;

        apiThread = new D2Thread(getActivity(), handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", true);

        if (((D2App) getActivity().getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getActivity().getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsIdx", Integer.toString(comicIdx));
        apiThread.addParameter("package", "0");
        apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                progressBar.setVisibility(View.VISIBLE);
                _cover.setVisibility(View.VISIBLE);

                listener.onFail();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if ( ! exception) {
                    if (content != null) {
                        listener.onSuccess(content.age);
                    } else {
                        listener.onFail();
                    }
                } else {
                    listener.onFail();
                    ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (!jsonObject.isNull("Contents")) {
                            JSONArray contentsArray = jsonObject.getJSONArray("Contents");
                            if (contentsArray != null) {
                                // Only the first element is read. An empty array makes
                                // getJSONObject(0) throw; the exception is caught and content
                                // stays null, which leads to onFail.
                                JSONObject contentsObj = contentsArray.getJSONObject(0);
                                if (!contentsObj.isNull("schema_Comics")) {
                                    JSONObject obj = contentsObj.getJSONObject("schema_Comics");
                                    content = D2Util.contentParse(obj);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                String m;
                if (body != null) {
                    m = message + "\n" + body;
                } else {
                    m = message;
                }
                ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", m);
            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the comic's detail screen. Its checks apply only at 19 and over: with no birthday the
     * user goes to CertificationActivity, and without 19 access an alert is shown. For example, a
     * coupon with age 15 opens DetailActivity even without certification.
     */
    private void selectItem(int position) {
    	Coupon coupon = couponList.get(position);

		if (coupon.age >= 19 && ((D2App)getActivity().getApplicationContext()).getBirthday() == null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), CertificationActivity.class);
			Bundle b = new Bundle();
			b.putInt("access_age", coupon.age);
			intent.putExtras(b);
			startActivity(intent);
		} else if (coupon.age >= 19 && ! ((D2App)getActivity().getApplicationContext()).isAceess19()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	 
			alert.setTitle("알림"); 
			alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다."); 
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   dialog.dismiss();
				   }
			});
			alert.show(); 
		} else {
	    	((D2App)getActivity().getApplicationContext()).contentId = coupon.comic_index;
	    	
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("contentId", coupon.comic_index);
			intent.putExtras(b);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}
    }

	/**
	 * Reloads the list when the promo code flow reports a gift, but only while the list view
	 * exists.
	 */
	@Override
	public void onGift() {
	  	if (listView != null) {
			doLoadCoupon();
	  	}
	}
}
