package com.belnovex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a received push message as a notification. The message's bundle gives:
 *   data.message2  the text (decoded by the app; data.message is used when it is blank)
 *   data.sound     any non-blank value plays the default notification sound
 *   data.badge     the number shown on the notification
 *   data.imgUrl    an image shown large under the text, loaded before the notification is posted
 * The title is the app's name. The set... calls choose the id and the look; the id defaults to
 * 0, the small icon to the app's icon.
 */
public class FingerNotification {

	private static final String CHANNEL_ID = "belnovex_push";

	private Context context;
	private int identifier = 0;
	private int icon = 0;
	private int color = 0;
	private Bitmap largeIcon;
	private long[] vibrate;
	private boolean lights = false;
	private int lightArgb;
	private int lightOnMs;
	private int lightOffMs;

	public FingerNotification(Context context) {
		this.context = context;
	}

	public void setNofiticaionIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
	}

	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}

	public void setLights(int argb, int onMs, int offMs) {
		this.lights = true;
		this.lightArgb = argb;
		this.lightOnMs = onMs;
		this.lightOffMs = offMs;
	}

	/**
	 * Posts the notification for data; tapping it sends pendingIntent. With an image URL the
	 * image is loaded on a worker thread first, and the notification is posted from the main
	 * thread without the image if it cannot be loaded.
	 */
	public void showNotification(final Bundle data, final PendingIntent pendingIntent) {
		final String imgUrl = data.getString("data.imgUrl");
		if (imgUrl == null || imgUrl.trim().equals("")) {
			postNotification(data, pendingIntent, null);
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Bitmap picture = loadImage(imgUrl);
				handler.post(new Runnable() {
					public void run() {
						postNotification(data, pendingIntent, picture);
					}
				});
			}
		}).start();
	}

	private void postNotification(Bundle data, PendingIntent pendingIntent, Bitmap picture) {
		String message = data.getString("data.message2");
		if (message == null || message.trim().equals("")) {
			message = data.getString("data.message", "");
		}
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
			if (vibrate != null) {
				channel.enableVibration(true);
				channel.setVibrationPattern(vibrate);
			}
			if (lights) {
				channel.enableLights(true);
				channel.setLightColor(lightArgb);
			}
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setColor(color);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (vibrate != null) {
			builder.setVibrate(vibrate);
		}
		if (lights) {
			builder.setLights(lightArgb, lightOnMs, lightOffMs);
		}
		String sound = data.getString("data.sound");
		if (sound != null && !sound.trim().equals("")) {
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		}
		String badge = data.getString("data.badge");
		if (badge != null && !badge.trim().equals("")) {
			try {
				builder.setNumber(Integer.parseInt(badge.trim()));
			} catch (NumberFormatException e) {
				GCMConstants.showLog("badge not a number: " + badge);
			}
		}
		if (picture != null) {
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
		} else {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		notificationManager.notify(identifier, builder.build());
	}

	private static Bitmap loadImage(String imgUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imgUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			GCMConstants.showLog("push image not loaded: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
