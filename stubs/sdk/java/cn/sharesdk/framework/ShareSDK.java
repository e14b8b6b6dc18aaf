/*
 * Stand-in for the ShareSDK sign-in and share service (cn.sharesdk.framework), which can't be had here.
 * It keeps one instance per platform; a platform signs in with the account that setAccount gave it
 * (nothing leaves the device) and every share succeeds. Answers reach the listener on the main looper.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.LinkedHashMap;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static final LinkedHashMap<String, Platform> PLATFORMS = new LinkedHashMap<String, Platform>();
	private static final HashMap<String, HashMap<String, Object>> ACCOUNTS = new HashMap<String, HashMap<String, Object>>();

	static {
		for (Platform plat : new Platform[] { new SinaWeibo(), new TencentWeibo(), new QZone(), new Wechat(),
				new WechatMoments() }) {
			PLATFORMS.put(plat.getName(), plat);
		}
	}

	/**
	 * Does nothing here, unlike ShareSDK, which reads its platform settings; the platforms are
	 * made in the static block above instead.
	 */
	public static void initSDK(Context context) {
	}

	/** The same instance for every call with one name (null for an unknown name). */
	public static Platform getPlatform(Context context, String name) {
		return PLATFORMS.get(name);
	}

	/** Every platform that can be shared to. */
	public static Platform[] getPlatformList(Context context) {
		return PLATFORMS.values().toArray(new Platform[0]);
	}

	/**
	 * Gives a platform the account of a user (the user map its service answers, e.g. SinaWeibo id, name,
	 * location, avatar_large; TencentWeibo openid, nick, location, head), or takes it away with null.
	 */
	public static synchronized void setAccount(String platformName, HashMap<String, Object> userMap) {
		if (userMap == null) {
			ACCOUNTS.remove(platformName);
		} else {
			ACCOUNTS.put(platformName, new HashMap<String, Object>(userMap));
		}
	}

	static synchronized HashMap<String, Object> getAccount(String platformName) {
		HashMap<String, Object> user = ACCOUNTS.get(platformName);
		return user == null ? null : new HashMap<String, Object>(user);
	}
}
