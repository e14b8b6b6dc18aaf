/*
 * Stand-in for the JPush push service SDK (cn.jpush.android.api), which can't be had here.
 * It keeps the registration state; no push reaches a device through it.
 * Pushes are delivered by broadcasting the action constants below to the app's NotificationReceiver.
 */
package cn.jpush.android.api;

import java.util.Collections;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";

	private static boolean debugMode;
	private static Context appContext;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean isInitialized() {
		return appContext != null;
	}

	/** Answers 0 (success) to the callback, as the service does. */
	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		// The callback runs on the calling thread before setAlias returns, and the alias is kept
		// nowhere; the JPush SDK answers later, once the service replies.
		if (callback != null) {
			callback.gotResult(0, newAlias, Collections.<String> emptySet());
		}
	}

	/** Removes the notices that pushes put in the status bar. */
	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
