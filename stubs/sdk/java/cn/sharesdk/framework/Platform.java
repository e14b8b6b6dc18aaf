/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework): sign-in with the account given to
 * ShareSDK.setAccount (cancelled without one), sharing that always completes. Answers come on the main looper.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	protected PlatformActionListener listener;
	private boolean valid;

	public abstract String getName();

	/** Authorised: true after a successful showUser, false after removeAccount. */
	public boolean isValid() {
		return valid;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * account is ignored here; the answer is only the map given to ShareSDK.setAccount.
	 */
	public void showUser(String account) {
		final PlatformActionListener l = listener;
		final HashMap<String, Object> user = ShareSDK.getAccount(getName());
		post(new Runnable() {
			public void run() {
				if (user == null) {
					l.onCancel(Platform.this, ACTION_USER_INFOR);
				} else {
					valid = true;
					l.onComplete(Platform.this, ACTION_USER_INFOR, user);
				}
			}
		});
	}

	public void removeAccount() {
		valid = false;
	}

	/**
	 * params are ignored and nothing is sent; onComplete follows with an empty map.
	 */
	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}

	protected static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/** What is shared: the share data map (text, imagePath, url ...). */
	public static class ShareParams {
		private final HashMap<String, Object> params;

		public ShareParams(HashMap<String, Object> params) {
			this.params = params;
		}
	}
}
