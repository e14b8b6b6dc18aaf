/* Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments); see cn.sharesdk.framework.Platform. */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = WechatMoments.class.getSimpleName();

	public String getName() {
		return NAME;
	}
}
