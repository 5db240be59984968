/*
 * Turns an incoming push bundle into a badge update and a notification. onMessage logs every
 * entry, URL-decodes the message and expands its placeholder tags into data.message2, broadcasts
 * the badge count, and then calls setNotification. setNotification posts a notification whose tap
 * opens SchemeActivity with the whole bundle as extras. Any exception thrown inside the try block
 * is printed, and the notification is then not posted.
 */
package com.d2.d2comicslite;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.belnovex.android.FingerNotification;
import com.belnovex.android.BelnoVexListener;
import com.belnovex.android.BelnoVexManager;

import java.net.URLDecoder;
import java.util.Iterator;

//푸시 메시지를 받으면 IntentService를 구동시킨다.
public class IntentService extends BelnoVexListener {
	private static final String TAG = "IntentService";
	BelnoVexManager manager ;
	
	@Override
	public void onMessage(Context context, Bundle bundle) {
		// Logs each key and value, turning each value into text with toString.
		Iterator<String> keys = bundle.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = bundle.get(key).toString();
			Log.d(TAG, "onMessage ::: key:" + key + ", value:" + value);
		}
		try {
			// These defaults are replaced right away by the bundle lookups below, which return
			// null for absent keys.
			String code = "0";
			String message = "";
			String sound = "";
			String icon_badge_num = "0";
			String image = "";
			String imageUrl = "";
			String goto_uri = "";
			String msgTag = "";
			code = bundle.getString("data.code");
			message = bundle.getString("data.message");
			sound = bundle.getString("data.sound");
			icon_badge_num = bundle.getString("data.badge");
			image = bundle.getString("data.img");
			imageUrl = bundle.getString("data.imgUrl");
			goto_uri = bundle.getString("data.weblink");
			msgTag = bundle.getString("data.msgTag");
			manager = BelnoVexManager.getInstance(this);

            /**
             * message가 존재 하면은 URL 디코딩 후 <br>, <bs>, <quat> 를 문자열 대치 하도록 한다.
             * */

			if(message != null && !message.trim().equals("")) {			
				// Decoding comes before the tag replacement so that encoded tags become real tags
				// first; e.g. "Hi%21<br>Bye" decodes to "Hi!<br>Bye" and then becomes "Hi!" and
				// "Bye" on two lines.
				message = URLDecoder.decode(message, "UTF-8");
				message = message.replace("<br>", "\n");
				message = message.replace("<bs>", "\\");
				message = message.replace("<quat>", "\"");
			}
			// Stored even when the message is null or blank, so the bundle handed to
			// setNotification always has this key.
			bundle.putString("data.message2", message);

			// The count stays 0 when the field is absent, blank or not a number, so 0 is still
			// broadcast in those cases; only a parsed negative value skips the broadcast.
			int nBadge = 0;
			if (icon_badge_num != null && !icon_badge_num.trim().equals("")) {
				try {
					nBadge = Integer.parseInt(icon_badge_num);

				} catch (Exception e) {
				}
			} 
			if(nBadge >= 0) {
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count", nBadge);
				intent.putExtra("badge_count_package_name", context.getPackageName());
				intent.putExtra("badge_count_class_name", ".SplashActivity");
				context.sendBroadcast(intent);
			}
			setNotification(bundle);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setNotification(Bundle bundle) {
		Intent intent = new Intent(this, SchemeActivity.class); 
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtras(bundle);
		// The current time cast to int is the request code, so notifications posted in different
		// milliseconds get different codes and FLAG_UPDATE_CURRENT does not rewrite an earlier
		// one's extras.
		PendingIntent pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		FingerNotification noti = new FingerNotification(this);
		noti.setNofiticaionIdentifier((int) System.currentTimeMillis());
		noti.setIcon(R.drawable.ic_noti01);
		noti.setColor(Color.parseColor("#ffff00"));
		noti.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		noti.setVibrate(new long[] {0, 500, 600, 1000});
		noti.setLights(Color.parseColor("#ffff00ff"), 500, 500);
		noti.showNotification(bundle, pi);
	}
}
