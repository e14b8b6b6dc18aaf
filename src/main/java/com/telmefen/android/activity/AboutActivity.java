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
 * 关于我们：网页显示
 */
public class AboutActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	// QQGroupActivity shows its own page in the same screen
	protected int titleId = R.string.about_us;
	protected String url = Constants.HTTP_URL_ABOUT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.text_title_qqgroup)).setText(titleId);
		findViewById(R.id.btn_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.about_webView);
		// links open inside this page, not in the browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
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
