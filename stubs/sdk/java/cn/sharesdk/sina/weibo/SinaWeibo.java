/* Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo); see cn.sharesdk.framework.Platform. */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = SinaWeibo.class.getSimpleName();

	public String getName() {
		return NAME;
	}
}
