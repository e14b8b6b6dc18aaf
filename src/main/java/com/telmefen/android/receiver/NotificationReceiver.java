/*
 * Routes system and JPush broadcasts by their action. After boot it starts NotificationService. A
 * received push is rebroadcast as the custom show-notification action that NotificationHitReceiver
 * listens for. An opened push launches MenuActivity in a new task, carrying the push extras plus
 * "code" set to 6.
 */
package com.telmefen.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.telmefen.android.activity.MenuActivity;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			context.startService(new Intent(context, NotificationService.class));
		} else if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			context.sendBroadcast(new Intent("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE"), null);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent launchIntent = new Intent(context, MenuActivity.class);
			launchIntent.putExtras(bundle);
			launchIntent.putExtra("code", 6);
			// A receiver's Context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

		}
	}
}
