/*
 * Turns a fired alarm's extras into a posted notification whose tap reopens the game. It reads the
 * id, title, message, sound, payload, button text and badge count from the broadcast, builds one
 * activity PendingIntent for both the body tap and the optional button, and posts on a channel
 * created on API 26 and above. The id is used as both the PendingIntent request code and the
 * notification id, so each scheduled id keeps its own launch intent and replaces an earlier
 * notification with that id.
 */
package com.lanmenix.RSEngine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Receives the alarm that RSEngineScheduledNotifications sets and posts its notification under
 * the same tag and id that cancelAllNotifications cancels. Opening the notification starts the
 * game with LOCAL_NOTIFICATION_TAG, "id" and "payload", which GameViewFragment reports to the
 * engine.
 */
public class RSEngineNotificationAlarmReceiver extends BroadcastReceiver {
	public static final String LOCAL_NOTIFICATION_TAG = "com.lanmenix.RSEngine.LOCAL_NOTIFICATION";
	private static final String CHANNEL_ID = "scheduled_notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra gives 0, so alarms without one share request code and notification
		// slot 0.
		int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String sound = intent.getStringExtra("sound");
		String payload = intent.getStringExtra("payload");
		String buttonText = intent.getStringExtra("btn_text2");

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// With no launcher intent for the package, the class of the instance that
		// MainActivityBase.shared() returns is launched instead.
		if (launch == null)
			launch = new Intent(context, MainActivityBase.shared().getClass());
		// NEW_TASK is needed because a receiver context has no task; CLEAR_TOP with SINGLE_TOP
		// brings an existing game activity forward instead of stacking a new one.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launch.putExtra(LOCAL_NOTIFICATION_TAG, true);
		launch.putExtra("id", id);
		if (payload != null)
			launch.putExtra("payload", payload);
		// FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with this request code
		// already exists, so a re-fired id carries its latest payload.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// The title, or the channel id when there is no title, becomes the channel's
			// user-visible name.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title != null ? title : CHANNEL_ID,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The application icon is 0 when none is declared, and a notification needs a small icon,
		// so a system drawable stands in.
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(message)
				.setNumber(intent.getIntExtra("nbadge", 0))
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		if (sound != null)
			builder.setSound(Uri.parse(sound));
		// The button reuses the body's intent, so it opens the game exactly as tapping the
		// notification does.
		if (buttonText != null)
			builder.addAction(0, buttonText, contentIntent);
		manager.notify(RSEngineScheduledNotifications.notificationTAG, id, builder.build());
	}
}
