/*
 * Shows or forwards a push notification that opened the app. onCreate copies the intent's push
 * extras into the string fields and reports the push through the manager's checkPush, whose
 * listener only logs. If a long message is present, it is rendered as HTML under a title, and
 * leaving by the back arrow or back key calls proc. Otherwise the activity finishes at once and
 * starts the package's launch intent. In both paths the launch intent carries the push values
 * under new keys only when push_type or webLink is non-empty.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;

public class SchemeActivity extends Activity {

	/**
	 * Every field starts as an empty string, so the isEmpty checks in proc and onCreate work when
	 * the intent has no extras.
	 */
	String message = "";
	String message_id = "";
	String mode = "";
	String longMessage = "";
	String webLink = "";
	String push_type = "";
	String push_param = "";
	String push_idx = "";
	String labelCode = "";

	private BelnoVexManager manager;

	@Override
	public void onBackPressed() {
		// super.onBackPressed closes this screen first; proc then starts the launch activity if
		// the app was not yet marked launched.
		super.onBackPressed();

		proc();
	}

	void proc() {
		// The relaunch happens only while D2App.launched is false. If the app is already running,
		// leaving this screen just returns to it.
		if (((D2App) getApplicationContext()).launched == false) {
			Intent intent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());

			// Extras are attached only when there is an action or a web link. For example, a push
			// with only data.message2 set starts the launch activity with no extras.
			if (!push_type.isEmpty() || !webLink.isEmpty()) {
				Bundle bundle = new Bundle();
				bundle.putString("push_type", push_type);
				bundle.putString("push_param", push_param);
				bundle.putString("push_web_link", webLink);
				bundle.putString("push_message", message);
				bundle.putString("push_idx", push_idx);
				intent.putExtras(bundle);
			}

			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent_param = getIntent();

		Bundle extras = intent_param.getExtras();

		manager = BelnoVexManager.getInstance(this);

		if (extras != null) {
			message = extras.getString("data.message2", "");
			message_id = extras.getString("data.msgTag", "");
			String code = extras.getString("data.code");
			// mode is the "PT" entry of the JSON object that getReceiveCode returns for data.code;
			// optString yields "" if that entry is missing.
			String codeReceive = manager.getReceiveCode(code).optString("PT");
			mode = codeReceive;

			push_type = extras.getString("data.action", "");
			push_param = extras.getString("data.param", "");
			push_idx = extras.getString("data.idx", "");
			longMessage = extras.getString("push_long_message", "");
			webLink = extras.getString("data.weblink", "");
			labelCode = extras.getString("data.labelCode", "");

			D2Util.debug("message:" + message + "message_id:" + message_id + "mode:" + mode
					+ "push_type:" + push_type);
			D2Util.debug("push_param:" + push_param + "push_idx:" + push_idx + "longMessage:"
					+ longMessage + "webLink:" + webLink);
		}

		D2Util.debug("푸시테스트" + message);
		// The push is reported before any layout is chosen, so it is sent whether the screen stays
		// open or finishes immediately.
		BelnoVexManager.getInstance(this).checkPush(message_id, mode, labelCode,
				new NetworkUtility.ObjectListener() {

					@Override
					public void onError(String code, String message) {
						D2Util.debug("=================checkPush onError : code : " + code
								+ ", message : " + message);
					}

					@Override
					public void onComplete(String code, String message, JSONObject result) {
						D2Util.debug("=================checkPush onComplete : code : " + code
								+ ", message : " + message);
					}
				});

		// A non-empty push_long_message is the only case that keeps this activity on screen.
		if (longMessage.isEmpty() == false) {
			setContentView(R.layout.activity_scheme);

			ImageView back = (ImageView) findViewById(R.id.NaviBack);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// proc runs before finish so the launch activity is started while this one is
					// still closing.
					proc();
					finish();
				}
			});

			TextView topTitle = (TextView) findViewById(R.id.TopTitle);
			topTitle.setText(message);

			WebView content = (WebView) findViewById(R.id.webView);
			// The long message is loaded as an HTML string with empty base and history URLs.
			content.loadDataWithBaseURL("", longMessage, "text/html", "UTF-8", "");
		} else {
			// Calling finish here only marks the activity to close; the launch intent below is
			// still started from this onCreate.
			finish();

			// Both arms of this check build and start the same intent, so in this branch the
			// launch activity starts whether or not launched is set.
			if (((D2App) getApplicationContext()).launched == false) {
				Intent intent = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());

				if (!push_type.isEmpty() || !webLink.isEmpty()) {
					Bundle bundle = new Bundle();
					bundle.putString("push_type", push_type);
					bundle.putString("push_param", push_param);
					bundle.putString("push_web_link", webLink);
					bundle.putString("push_message", message);
					bundle.putString("push_idx", push_idx);
					intent.putExtras(bundle);
				}

				startActivity(intent);
			} else {
				Intent intent = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());

				if (!push_type.isEmpty() || !webLink.isEmpty()) {
					Bundle bundle = new Bundle();
					bundle.putString("push_type", push_type);
					bundle.putString("push_param", push_param);
					bundle.putString("push_web_link", webLink);
					bundle.putString("push_message", message);
					bundle.putString("push_idx", push_idx);
					intent.putExtras(bundle);
				}

				startActivity(intent);
			}

		}
	}

}
