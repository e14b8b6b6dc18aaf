package com.telmefen.android.share;

import cn.sharesdk.framework.Platform;

/** 编辑页面初始化内容回调，在初始化EditPage时调用 */
public interface ShareContentCustomizeCallback {

	/**
	 * 初始化分享内容编辑页面回调
	 * 
	 * @param platform
	 *            当前编辑页对应的平台
	 * @param paramsToShare
	 *            对应平台要分享的内容参数
	 */
	public abstract void onShare(Platform platform,Platform.ShareParams paramsToShare);

}
