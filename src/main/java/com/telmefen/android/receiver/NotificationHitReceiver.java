/*
 * Shows or hides one view, given at construction, in response to two custom broadcast action
 * strings; the show action makes it VISIBLE, the hide action sets GONE, and any other action
 * leaves it unchanged.
 */
package com.telmefen.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class NotificationHitReceiver extends BroadcastReceiver {
	private View hitView;

	public NotificationHitReceiver(View view) {
		this.hitView = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// These actions are plain string literals rather than Android Intent constants;
		// NotificationReceiver broadcasts the show action when a push arrives.
		if (intent.getAction().equals("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE")) {
			hitView.setVisibility(View.VISIBLE);
		} else if (intent.getAction().equals("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE")) {
			hitView.setVisibility(View.GONE);
		}
	}
}
