/* Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone): sharing as any platform; sign-in is not offered. */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class QZone extends Platform {
	public static final String NAME = QZone.class.getSimpleName();

	public String getName() {
		return NAME;
	}

	/**
	 * Always fails, unlike ShareSDK's QZone, which can sign in.
	 */
	public void showUser(String account) {
		final PlatformActionListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onError(QZone.this, ACTION_USER_INFOR, new Throwable("QZone sign-in is not offered"));
			}
		});
	}
}
