/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), which can't be had here.
 * Nothing is sent anywhere: every call is a no-op.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void setDebugMode(boolean debug) {
	}

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void reportError(Context context, Throwable error) {
	}
}
