/*
 * Turns a broadcast carrying title, text and an optional packageName extra into a notification
 * that launches that package's main activity when tapped, defaulting to this app's own package.
 */
package com.dalritix.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalritix.oldvegastv.R;

public class NotifyReceiver extends BroadcastReceiver {
	public static final String INTENT_NOTIFY = "com.dalritix.slotscasinoparty.intent.action.NOTIFY";

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String packageName = intent.getStringExtra("packageName");
		String text = intent.getStringExtra("text");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification always uses id 11, so cancelling first and posting again replaces any
		// earlier one instead of stacking.
		notificationManager.cancel(11);
		PackageManager packageManager = context.getPackageManager();
		if (packageName == null) {
			packageName = context.getPackageName();
		}
		Intent launchIntent = packageManager
				.getLaunchIntentForPackage(packageName);
		// A package that is missing or has no launcher activity ends here, after the old
		// notification was already removed.
		if (launchIntent == null) {
			return;
		}
		Intent notificationIntent = new Intent();
		notificationIntent.setComponent(launchIntent.getComponent());
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 200,
				notificationIntent, 0);
		Notification notification = new Notification(R.drawable.icon,
				title, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;
		// FLAG_AUTO_CANCEL removes the notification once it is tapped; DEFAULT_SOUND plays the
		// system notification sound.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, text, contentIntent);
		notificationManager.notify(11, notification);
	}
}
