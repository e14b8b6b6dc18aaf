package com.telmefen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;

/**
 * 官方QQ群：网页显示（与关于我们共用布局）
 */
public class QQGroupActivity extends Activity implements View.OnClickListener {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.text_title_qqgroup)).setText(R.string.about_qq);
		findViewById(R.id.btn_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.about_webView);
		// links open inside this page, not in the browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Constants.HTTP_URL_QQGROUP);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
		webView = null;
	}
}
