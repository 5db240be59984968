/*
 * Sells coin packages: it loads the package list from the backend, keeps only the packages the
 * billing service also reports, and runs each purchase as server payload request, billing purchase
 * flow, server receipt check and then consumption. Loading runs through doLoadContent, which fills
 * productsList and productMap, then starts billing setup. mSetupFinishedListener drops unknown
 * packages and queries the inventory, and mGotInventoryListener re-verifies any purchases still
 * held, lifting the wait screen through completePurchaseCheck once each is settled. A purchase
 * runs through doBuy, doGetPayload, onActivityResult, mPurchaseFinishedListener and doVerify. The
 * selection (cur_position and cur_view), the product list shared with the adapter, and the
 * wait-screen cover are shared by all these steps.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.d2.d2comicslite.util.IabHelper;
import com.d2.d2comicslite.util.IabResult;
import com.d2.d2comicslite.util.Inventory;
import com.d2.d2comicslite.util.Purchase;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends Activity {
	private Context context;

	private ListView listView;
	private ImageView _cover;
	private ProgressBar progressBar;
    ScrollView scrollView;
	/**
	 * Created with the activity, so callbacks that doVerify and doGetPayload post through it run
	 * on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds only the package-list request, so doLoadContent can stop a previous one before
	 * starting again; the verify and payload requests use their own local threads.
	 */
	private D2Thread apiThread = null;
	
	/**
	 * This same list object is given to ListAdapter, so removals made by the setup listener show
	 * in the list after notifyDataSetChanged.
	 */
	private List<Product> productsList;	

	/**
	 * -1 means no package is selected; doBuy and the row highlight logic test for this value.
	 */
	int cur_position;
	View cur_view;
	
	/**
	 * One entry per purchase returned by the inventory query; completePurchaseCheck waits until
	 * every entry is marked checked.
	 */
	List<PurchaseChecker> checkers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the image cache is missing, the activity closes with no transition before any
		// layout is set, so none of the views below exist.
		if(DownloadManager.getImageCache()==null){
			finish();
			overridePendingTransition(0, 0);
			return;			
		}
		
		this.setContentView(R.layout.activity_shop);
		
		context = this;

		// Starts with nothing selected; a row whose package is the default one selects itself when
		// the adapter binds it.
		cur_position = -1;
		cur_view = null;
		
		productsList = new ArrayList<Product>(); 
		listAdapter = new ListAdapter(this, productsList);
		
		listView = (ListView)findViewById(R.id.productListView);
		listView.setAdapter(listAdapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(view, position);
            }
    	});

		ImageView imageView = (ImageView)findViewById(R.id.NaviBack);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ShopActivity.this.finish();
			}   
		}); 		

    	scrollView = (ScrollView)findViewById(R.id.scrollView);
    	
		_cover = (ImageView)findViewById(R.id.UserNotAction);
		// The cover stays invisible until doLoadContent shows it together with the progress bar,
		// so the screen is blocked while loading.
		_cover.setVisibility(View.INVISIBLE);
		
		progressBar = (ProgressBar)findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);
		
		View btn = findViewById(R.id.button_buy);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doBuy();
			}			
		});
		
		updateUI();
		
		// The helper must exist before doLoadContent runs, because the load listener's onComplete
		// calls mHelper.startSetup.
		mHelper = new IabHelper(this);
		
		mHelper.enableDebugLogging(true);
		
		doLoadContent();	
	}
	
	/**
	 * Shows the paid and event coin balances added together, with US digit grouping. For example,
	 * 1200 coins plus 300 event coins display as "1,500C", and 2500 points display as "2,500P".
	 */
	void updateUI() {
		int total_coin = ((D2App)context.getApplicationContext()).getCoin() + ((D2App)context.getApplicationContext()).getEventCoin();
		TextView textView = (TextView)findViewById(R.id.coin);
		String str = NumberFormat.getNumberInstance(Locale.US).format(total_coin);
		textView.setText(str + "C");

		textView = (TextView)findViewById(R.id.point);
		str = NumberFormat.getNumberInstance(Locale.US).format(((D2App)context.getApplicationContext()).getPoint());
		textView.setText(str + "P");
	
	}

	/**
	 * Clears the previous row's highlight and radio image through the saved cur_view, then
	 * highlights the tapped row and stores it as the new selection.
	 */
	private void selectItem(View view, int position) {
		if(cur_position!=-1) {
			View bg = cur_view.findViewById(R.id.cell_bg);
			bg.setBackgroundColor(Color.parseColor("#ffffff"));
			ImageView btn_radio = (ImageView)cur_view.findViewById(R.id.btn_radio);
			btn_radio.setImageResource(R.drawable.btn_radio_gray);
		}
		
		cur_position = position;
		cur_view = view;

		Product product = productsList.get(position);
		
		View bg = view.findViewById(R.id.cell_bg);
		bg.setBackgroundColor(Color.parseColor("#f1f1f1"));
		ImageView btn_radio = (ImageView)cur_view.findViewById(R.id.btn_radio);
		btn_radio.setImageResource(R.drawable.btn_radio_gray_on);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
		D2Util.debug("===========Destroying helper.");
	    // Nulling the helper here makes the billing listeners below return early when a callback
	    // arrives after the activity is gone.
	    if (mHelper != null) {
	    	mHelper.dispose();
	    	mHelper = null;
	    }
	}

	IabHelper mHelper;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		D2Util.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// After onDestroy the helper is null and the result is dropped.
		if (mHelper == null) return;

		// The helper gets the first look, so the billing result for RC_REQUEST reaches
		// mPurchaseFinishedListener; only results it does not handle go to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			D2Util.debug("onActivityResult handled by IABUtil.");
		}
	}

	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			D2Util.debug("===========IabHelper Setup finished.===========");

			// On setup failure the product check and the inventory query are both skipped, and
			// only an error dialog is shown.
			if (!result.isSuccess()) {
				complain("Problem setting up in-app billing: " + result);
				
				return;
			}

			if (mHelper == null) return;
			
			// Asks billing about every package the server listed, keyed by the store product id
			// read from PlatformID.
			ArrayList<String> moreSkus = new ArrayList<String>();

			for(int i=0; i<productsList.size(); i++) {
				Product product = productsList.get(i);
				moreSkus.add(product.productId);
			}
			
			List<String> responseList = mHelper.getProducts(moreSkus);

			if(responseList!=null) {
				String response;				
				JSONObject obj;
				try {
					for(int i=0; i<responseList.size(); i++) {
						response = responseList.get(i);
					
						D2Util.debug(response);
						
						obj = new JSONObject(response);
						
						String productId = obj.getString("productId");
						String price = obj.getString("price");
						D2Util.debug("productId:" + productId + "/price:" + price);

						// Only the package stored in productMap for this id is marked valid. If
						// two server packages share a productId, the map keeps the later one, so
						// the earlier one stays invalid and is removed below.
						if(productMap.containsKey(productId)) {
							Product product = productMap.get(productId);
							product.validate = true;
						}	
					}
					
					// Invalid packages are collected first and removed afterwards, so productsList
					// is not modified while its own index loop is running.
					List<Product> removeList = new ArrayList<Product>();
					
					for(int i=0; i<productsList.size(); i++) {
						Product product = productsList.get(i);
						
						if(!product.validate) {
							removeList.add(product);
						}
					}
					
					for(int i=0; i<removeList.size(); i++) {
						Product product = removeList.get(i);
						productsList.remove(product);
					}	
				
					removeList.clear();
					
					// Sizes the list to show all rows at 50dp each. For example, at a density of
					// 2.0 with three packages, the height is 100px × 3 = 300px.
					int h = (int) D2Util.dipToPixels(context, 50) * productsList.size();
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
	                listView.setLayoutParams(params);		
	    			
	                listAdapter.notifyDataSetChanged();
					
				}
				catch(JSONException e) {
					// An unreadable billing reply empties the package list, and the inventory
					// query below still runs.
					productsList.clear();
				}				
			}	
			else {
				productsList.clear();
			}
			
			// The inventory query starts whether or not the product check succeeded.
			mHelper.queryInventoryAsync(mGotInventoryListener);					
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			D2Util.debug("============Query inventory finished.");

			if (mHelper == null) {
				setWaitScreen(false);
				return;
			}
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				
				setWaitScreen(false);
				
				return;
			}

			// Purchases still listed here have not been consumed. Each one is sent to the server
			// again, so a purchase whose earlier check or consume did not finish gets settled now.
			List<Purchase> array = inventory.getAllPurchases();

			checkers = new ArrayList<PurchaseChecker>();
			
			Purchase p;
			for(int i=0; i<array.size(); i++) {
				p = array.get(i);
				PurchaseChecker checker = new PurchaseChecker(p);
				checkers.add(checker);
			}

			for(int i=0; i<checkers.size(); i++) {
				final PurchaseChecker checker = checkers.get(i);					
				p = checker.purchase;
				
				D2Util.debug("영수증 처리 안한것 처리................." + p.getSku());

				// For codes 0 and 61, the purchase is consumed first and marked checked only when
				// consumption reports back. For 62, 63 or any other code, it is marked checked
				// without being consumed, so it stays in the inventory for a later pass.
				doVerify(p, new OnVerifyListener() {
					@Override
					public void onComplete(int returnCode, String message, String body, Purchase p) {
						if(returnCode==0) {
							D2Util.debug("서버 검증 완료하지 못한것 처리 완료!");

							mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase consumedP, IabResult consumeResult) {
									checker.checked = true;
									completePurchaseCheck();
								}
							});
						}	
						else if(returnCode==61) {
							D2Util.debug("61 - 서버 검증 및 처리가 이미 되었음!");
							
							mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase consumedP, IabResult consumeResult) {
									checker.checked = true;
									completePurchaseCheck();
								}
							});
						}
						else if(returnCode==62) {
							D2Util.debug("62 - 서버 검증 실패! - " + message);
	
							checker.checked = true;
							completePurchaseCheck();								
						}
						else if(returnCode==63) {
							D2Util.debug("63 - 서버 검증 실패! - " + message);
	
							checker.checked = true;
							completePurchaseCheck();						
						}
						else {
							D2Util.debug("서버 검증 실패! - " + message);

							checker.checked = true;
							completePurchaseCheck();						
						}	
					}
				});	
			}		
			
			// With no pending purchases, no verify callback will ever call completePurchaseCheck,
			// so the wait screen has to be lifted here.
			if(array.size()==0) {
				D2Util.debug("Initial inventory query finished; enabling main UI.");
				setWaitScreen(false);
			}				
		}
	};

	/**
	 * Called after each pending purchase is settled; it hides the wait screen only when all of
	 * them are. For example, with two purchases, the first returning 62 leaves the screen up, and
	 * the second, once consumed, finds both checked, clears the list and hides it.
	 */
	void completePurchaseCheck() {
		boolean comlete = true;
		
		PurchaseChecker checker;
		for(int i=0; i<checkers.size(); i++) {
			checker = checkers.get(i);
			if(checker.checked==false) {
				comlete = false;
				break;
			}
		}
		
		if(comlete==true) {
			D2Util.debug("Initial inventory query finished; enabling main UI.");
			checkers.clear();
			setWaitScreen(false);
		}		
	}
	
	/**
	 * Needs a selected package; otherwise a dialog asks the user to pick a coin package. The wait
	 * screen stays up until the payload request or the purchase flow ends.
	 */
	void doBuy() {
		if(cur_position!=-1) {
			setWaitScreen(true);
			Product product = productsList.get(cur_position);	
			final ShopActivity activity = this;
			
			doGetPayload(product, new OnGetPayloadListener() {
				@Override
				public void onComplete(int returnCode, String message, String body, Product product) {
					if(returnCode==0) {
						D2Util.debug("서버에서 디벨로퍼페이로드 획득 성공 !");

						try{
							JSONObject obj;		
							obj = new JSONObject(body);
							
							// The server's VerifyIdx becomes the developer payload of the
							// purchase, and doVerify sends it back for the receipt check. If the
							// field is missing, optString gives an empty string.
							String payload = obj.optString("VerifyIdx");
							D2Util.debug("payload : " + payload);

							D2Util.debug("Launching purchase flow for " + product.productId);

							// RC_REQUEST is the request code that onActivityResult hands to the
							// helper, which then calls mPurchaseFinishedListener.
							mHelper.launchPurchaseFlow(activity, product.productId, RC_REQUEST,
			                		mPurchaseFinishedListener, payload);							
						}
						catch(JSONException e) {
							D2Util.debug("디벨로퍼페이로드 json Exception" + e.toString());
							
							setWaitScreen(false);
						}

					}
					else {
						setWaitScreen(false);
						
						D2Util.debug("서버에서 디벨로퍼페이로드 획득 실패 !");						
					}
				}
			});
		}
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("알림");
			alert.setMessage("충전할 코인을 선택해 주세요.");
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});            
			AlertDialog alertDialog = alert.create();
			alertDialog.show();            
		}
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			D2Util.debug("Purchase finished: " + result.getMessage() + ", purchase: " + purchase);

			if (mHelper == null) return;
			
			// A user cancel (-1005) closes silently; any other failure shows the billing message
			// before the wait screen is removed.
			if (result.isFailure()) {
				D2Util.debug("result :" + result.getResponse());

				// -1005: purchase cancelled by the user
				if(result.getResponse()!=-1005) {
					alert(result.getMessage());
				}
				
				setWaitScreen(false);				
				return;
			}

			// The receipt goes to the server before consumption, so the item is consumed only
			// after the server has credited it with code 0.
			doVerify(purchase, new OnVerifyListener() {
				@Override
				public void onComplete(int returnCode, String message, String body, Purchase p) {
					if(returnCode==0) {
						D2Util.debug("서버 검증 성공 Purchase successful.---" + p.getSku());

						try {
							JSONObject obj= new JSONObject(body);
							// The server reply carries the new balances. These values replace the
							// stored ones rather than being added to them, and a missing field
							// becomes 0.
							int coin = obj.optInt("Coin", 0);
							int event_coin = obj.optInt("eventCoin", 0);
							int point = obj.optInt("Point", 0);

							((D2App)getApplicationContext()).setCoin(coin);
							((D2App)getApplicationContext()).setEventCoin(event_coin);
							((D2App)getApplicationContext()).setPoint(point);	
							
							updateUI();
							
							showPopup();
							
							// The wait screen is removed only when consumption finishes, whether
							// it succeeded or not.
							mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
								public void onConsumeFinished(Purchase p, IabResult result) {
			    					D2Util.debug("Consumption finished. Purchase: " + p + ", result: " + result);

			    					if (mHelper == null) return;

									if (result.isSuccess()) {
										D2Util.debug("Consumption successful. Provisioning.");
									}
									else {
										D2Util.debug("Error while consuming: " + result);
									}

									setWaitScreen(false);
									D2Util.debug("End consumption flow.");
								}
			    			});							
						} 
						catch (JSONException e) {
							// When the reply cannot be parsed, the balances are not updated, the
							// purchase is not consumed, and the wait screen is left up.
							D2Util.debug("json Exception" + e.toString());
						}					
					}
					else if(returnCode==61) {
						// The log marks this code as already verified and processed, which should
						// not happen for a first purchase; nothing is consumed.
						D2Util.debug("61 - 서버 검증 및 처리가 이미 되었음!");
						
						setWaitScreen(false);
						
						D2Util.debug("지금 처음 구매를 하는 것 인데 이미 구매한 것으로 나오는 것은 잘 못 됐다.");
					}
					else if(returnCode==62) {
						// For this code and the ones below, the purchase is left unconsumed, so
						// the inventory pass after the next billing setup sends it to the server
						// again.
						setWaitScreen(false);
						
						D2Util.debug("62 - 서버 검증 실패! - " + message);
					}
					else if(returnCode==63) {
						setWaitScreen(false);
						
						D2Util.debug("63 - 서버 검증 실패! - " + message);
					}
					else {
						setWaitScreen(false);
						
						D2Util.debug("서버 검증 실패! - " + message);
					}
				}
			});	
		}
	};

	/**
	 * Relies on cur_position still pointing at the purchased package. It adds a PopupShop with the
	 * package's full title on top of popup_container, and either button removes it.
	 */
	void showPopup() {
		Product product = productsList.get(cur_position);		
		String title = product.title + product.title2;
		
		final RelativeLayout container = (RelativeLayout)findViewById(R.id.popup_container);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final PopupShop view = (PopupShop)inflater.inflate(R.layout.popup_shop, container, false);
		
		view.setup(title, new PopupShop.PopupShopListener() {
			@Override
			public void onOk(View v) {
				container.removeView(v);
			}
			
			@Override
			public void onClose(View v) {
				container.removeView(v);				
			}
		});
		
		container.addView(view);		
	}
	
	void setWaitScreen(boolean set) {
		// Hides the views with GONE, while onCreate starts them as INVISIBLE; both leave the views
		// unseen.
		_cover.setVisibility( set ?View.VISIBLE:View.GONE);
		progressBar.setVisibility( set ?View.VISIBLE:View.GONE);
	}

	/**
	 * Request code shared by launchPurchaseFlow and the helper's handleActivityResult.
	 */
	static final int RC_REQUEST = 11001;

	/**
	 * Logs the message, then shows it with an "Error: " prefix through alert.
	 */
	void complain(String message) {
		D2Util.debug("**** ComicGT 결제 Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		D2Util.debug("Showing alert dialog: " + message);
		bld.create().show();
	}	
	
	/**
	 * Stops any previous load request before starting a new one, so a retry from the network
	 * dialog cannot leave two loads filling productsList at once.
	 */
	void doLoadContent() {
		if(apiThread!=null) {
			if(apiThread.isAlive()) {
				apiThread.interrupt();
			}
			
			apiThread.doStop();
		}
				
		boolean use_cipher = true;
		// GET of the coin package list, with the platform type from the application object as the
		// only parameter.
		apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/Coins", true);
		apiThread.addParameter("platformType", ((D2App)getApplicationContext()).requestType);
        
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
						// Dismissing the network dialog starts the whole load again.
						doLoadContent();
					}
				});            
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
				// Billing setup starts from this callback even when the load threw an exception;
				// in that case the product list may be empty, and the alert is shown after setup
				// has begun.
				ShopActivity.this.apiThread = null;

				mHelper.startSetup(mSetupFinishedListener);					
				
				if(exception) {
					((D2App)getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				if(body!=null) {
					try {
				        JSONObject jsonObject = new JSONObject(body);
				        
				        JSONArray array=jsonObject.getJSONArray("Contents");
				        
				        // Each entry becomes a Product stored in both productsList, for display
				        // order, and productMap, for lookup by store id.
				        if(array!=null&&jsonObject.isNull("Contents")==false) {
				            Product product;
				            JSONObject obj;
				            
				            // Uses the device's default locale for the price, unlike updateUI,
				            // which fixes the US format.
				            NumberFormat nf = NumberFormat.getInstance();
				            
				        	for (int i = 0; i < array.length(); i++) {
				        		obj = array.getJSONObject(i);

				        		product = new Product();
				        		product.coinIdx = obj.optString("CoinIdx");

				        		product.productId = obj.optString("PlatformID");				        		
				        		product.title = obj.optString("ProductName");

				        		// Only EventTag equal to 1 marks the package as an event; a
				        		// missing tag counts as 0.
				        		if(obj.optInt("EventTag", 0)==1) {
				        			product.event = true;
				        		}
				        		
				        		if(obj.isNull("benefitCoin")==false){
				        			String str = obj.optString("benefitCoin");
				        			if(str.length()>0) {
					        			// title2 starts empty, so the bonuses build up as a
					        			// suffix. For example, benefitCoin "500" and benefitPoint
					        			// "100" give " + 500 + 100".
					        			product.title2 += " + " + obj.optString("benefitCoin");				        				
				        			}
	        					}
				        		
				        		if(obj.isNull("benefitPoint")==false){
				        			String str = obj.optString("benefitPoint");
				        			if(str.length()>0) {
				        				product.title2 += " + " + obj.optString("benefitPoint");
				        			}
	        					}
	        
				        		product.default_product = obj.optBoolean("isDefault", false);
				        		// A SelPrice of 11000 becomes "11,000원" in locales that group
				        		// thousands with commas; a missing price becomes "0원".
				        		product.price = nf.format(obj.optInt("SelPrice", 0)) + "원";
				        		
					            productsList.add(product);
					            
					            productMap.put(product.productId, product);
				            }							            
						}
					}
					catch(JSONException e) {
						((D2App)getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}											
			}
			
			@Override
			public void onFail(int returnCode, String message, String body) {
				// Shows the server message, followed by the body on a new line when one was sent.
				String str = message;
				if(body!=null) {
					str += "\n" + body;
				}
				
				((D2App)getApplicationContext()).showAlert(context, "에러", str);		
			}
		});
		apiThread.start();
		
		// Blocks the screen until the inventory pass or a billing failure hides it again through
		// setWaitScreen.
		progressBar.setVisibility(View.VISIBLE);				
		_cover.setVisibility(View.VISIBLE);
	}
	
    ListAdapter listAdapter = null;
    /**
     * Maps a store product id to its Product, so the setup listener can mark packages the billing
     * service knows.
     */
    HashMap<String, Product> productMap = new HashMap<String, Product>();

	/**
	 * Binds the package rows. It reads the shared productsList directly, so its count always
	 * matches the current list.
	 */
	private class ListAdapter extends BaseAdapter {
        private List<Product> items;
        private Context context;

        public ListAdapter(Context context, List<Product> list) {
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
            // Uses the position itself as the id, since packages have no numeric id here.
            return position;
        }

        private static final int RESOURCE = R.layout.shop_list_item;

        @Override
        public View getView(int position, View v, ViewGroup parent) {
        	View view = v;          
            
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            if (view == null) {
            	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view  = inflater.inflate(RESOURCE, null);
            }
                       
                        
			// Each time the default package's row is bound, it is selected through the list's
			// click path, which runs selectItem with this view.
			if(items.get(position).default_product) {
				listView.performItemClick(view, position, position);
			}
			
            ImageView event = (ImageView)view.findViewById(R.id.event);
            
            TextView textView = (TextView)view.findViewById(R.id.title);            
            textView.setText(items.get(position).title);
            
            textView = (TextView)view.findViewById(R.id.title2);            
            textView.setText(items.get(position).title2);
            
            // The event badge is always set either way, because a recycled view may still show the
            // previous row's state.
            if(items.get(position).event) {
                event.setVisibility(View.VISIBLE);
            }
            else {
                event.setVisibility(View.INVISIBLE);
            }           
            
            textView = (TextView)view.findViewById(R.id.price);            
            textView.setText(items.get(position).price);
            
            return view;
            
        }
    }
    
    /**
     * One coin package; every string starts empty, so the display and the += in doLoadContent
     * never see null.
     */
    class Product {
    	public String coinIdx;
    	/**
    	 * Set to true only by the setup listener when billing returns this product id; packages
    	 * still false are removed.
    	 */
    	public boolean validate;
    	
    	public String productId;
    	public boolean event;
    	public String title;
    	public String title2;
    	public String price;

    	/**
    	 * Taken from the server's isDefault flag, and makes the adapter auto-select the row.
    	 */
    	public boolean default_product;
    	
        public Product() {
        	coinIdx = "";
        	validate = false;
        	
        	productId = "";
        	event = false;
        	
        	title = "";
        	title2 = "";

        	price = "";
        	
        	default_product = false;
        }
    }
    
	/**
	 * Receives the server's receipt check result. Codes 600, -1 and 700 are created by doVerify
	 * itself, for a network problem, a thread exception and an encoding exception.
	 */
	public interface OnVerifyListener
    {
		void onComplete(int returnCode, String message, String body, Purchase p);
    }
	/**
	 * Receives the payload request result, using the same local codes 600 and -1 as doVerify.
	 */
	public interface OnGetPayloadListener
    {
		void onComplete(int returnCode, String message, String body, Product product);
    }	

	/**
	 * URL-encodes the payload, signature and original purchase JSON as UTF-8 and posts them to the
	 * receipt-verify endpoint. Every result is posted to handler, so the listener runs on the
	 * activity's thread, and the Purchase is passed back so callers can consume it.
	 */
	void doVerify(Purchase p, OnVerifyListener listener) { 
		final OnVerifyListener f = listener;
		final Purchase purchase = p;		
    	try {
	    	String payload = URLEncoder.encode(p.getDeveloperPayload(), "utf-8");
	    	String signature = URLEncoder.encode(p.getSignature(), "utf-8");
	    	String data = URLEncoder.encode(p.getOriginalJson(), "utf-8");
    	
			boolean use_cipher = true;		
			final D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.POST, "/api/ReceiptVerify/ReceiptVerify", true);        
			
			apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

			apiThread.addParameter("VerifyIdx", payload);
			
			apiThread.addParameter("signature", signature);
			
			apiThread.addParameter("data", data);
			
			// The session cookie is sent only when logged in.
			if(((D2App)context.getApplicationContext()).isLogined()) {
				String cookie = ((D2App)this.getApplicationContext()).getCookie();			
				apiThread.setCookie(cookie);
			}		
			
			apiThread.setListener(new D2Thread.OnD2APIListener() {
				@Override
				public void onNetworkCheck(String message) {
					handler.post(new Runnable() {
	                    public void run() {
							f.onComplete(600, "", "", purchase);
	                    }
	                });
				}
				
				@Override
				public void onComplete(boolean exception, String message) {
					// Only a failed run reports here; normal results arrive through onSuccess or
					// onFail.
					if(exception) {
						handler.post(new Runnable() {
	                        public void run() {
								f.onComplete(-1, "", "", purchase);
	                        }
	                    });
					}
				}

				@Override
				public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
					handler.post(new Runnable() {
	                    public void run() {
							f.onComplete(returnCode, message, body, purchase);
	                    }
	                });	
				}

				@Override
				public void onFail(int returnCode, String message, String body) {
					handler.post(new Runnable() {
	                    public void run() {
							f.onComplete(returnCode, message, body, purchase);
	                    }
	                });
				}
			});
			apiThread.start();        
    	}
    	catch(Exception e) {
    		D2Util.debug("doVerify URLEncoder exception:" + e.toString());
    		
    		handler.post(new Runnable() {
                public void run() {
					f.onComplete(700, "", "", purchase);
                }
            });
    	}
    }		
	
	/**
	 * Asks the server for a VerifyIdx for the package's CoinIdx, which doBuy uses as the developer
	 * payload. Results come back through handler with the same code mapping as doVerify.
	 */
	void doGetPayload(Product product, OnGetPayloadListener listener) {
		final OnGetPayloadListener f = listener;
		final Product finalProduct = product;
		
		boolean use_cipher = true;		
		D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ReceiptVerify/DeveloperpayLoadId", true);
		
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);		
		apiThread.addParameter("CoinIdx", product.coinIdx);
		
		// Unlike doVerify, the cookie is always attached here, without checking the login state.
		String cookie = ((D2App)this.getApplicationContext()).getCookie();			
		apiThread.setCookie(cookie);

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				handler.post(new Runnable() {
                    public void run() {
						f.onComplete(600, "", "", finalProduct);
                    }
                });
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
				if(exception) {
					handler.post(new Runnable() {
                        public void run() {
    						f.onComplete(-1, "", "", finalProduct);
                        }
                    });
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				handler.post(new Runnable() {
                    public void run() {
    					f.onComplete(returnCode, message, body, finalProduct);
                    }
                });			
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				handler.post(new Runnable() {
                    public void run() {
						f.onComplete(returnCode, message, body, finalProduct);
                    }
                });
			}
		});
		apiThread.start();
	}	
}
