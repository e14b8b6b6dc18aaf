package com.telmefen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;

/**
 * 新闻详细页：extras "newsId"（焦点图 commandId 或通知 advertId）与 "title"
 */
public class NewsActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		String title = getIntent().getStringExtra("title");
		// Without a title the layout's default (R.string.news) stays.
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.news_title)).setText(title);
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// the activity may already be destroyed when the page finishes
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}
		});
		webView.loadUrl(Constants.HTTP_PAGE_NEWS + getIntent().getIntExtra("newsId", 0));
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
		progressBar = null;
	}
}
