package com.telmefen.android.activity;

import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;

/**
 * 官方QQ群：网页显示（与关于我们共用界面）
 */
public class QQGroupActivity extends AboutActivity {

	public QQGroupActivity() {
		titleId = R.string.about_qq;
		url = Constants.HTTP_URL_QQGROUP;
	}
}
