/* Stand-in for ShareSDK's TencentWeibo platform (cn.sharesdk.tencent.weibo); see cn.sharesdk.framework.Platform. */
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
	public static final String NAME = TencentWeibo.class.getSimpleName();

	public String getName() {
		return NAME;
	}
}
