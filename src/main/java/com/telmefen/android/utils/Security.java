package com.telmefen.android.utils;

/**
 * 请求头 k 的令牌
 */
public class Security {

	/**
	 * 令牌：应用包名加当前时间（秒）
	 */
	public static String encrypt() {
		return "com.telmefen.android:" + System.currentTimeMillis() / 1000;
	}
}
