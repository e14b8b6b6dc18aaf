package com.telmefen.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telmefen.android.R;

/**
 * 在界面顶部显示的提示条（加在Activity的内容区上），到时自动消失
 */
public class AppMsg {

	/** 提示信息样式（蓝底） */
	public static final Style STYLE_INFO = new Style(0xE61976D2);

	private final Activity activity;
	private View view;
	private int duration = 3000;

	private final Runnable hide = new Runnable() {
		public void run() {
			cancel();
		}
	};

	public AppMsg(Activity activity) {
		this.activity = activity;
	}

	public AppMsg makeText(Activity activity, CharSequence text) {
		view = activity.getLayoutInflater().inflate(R.layout.app_msg, null);
		((TextView) view.findViewById(R.id.text)).setText(text);
		return this;
	}

	public AppMsg makeText(Activity activity, int resId) {
		return makeText(activity, activity.getText(resId));
	}

	/**
	 * 默认提示：无网络时为tip_no_server，否则为tip_server_error
	 */
	public AppMsg makeText(Activity activity) {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return makeText(activity, info != null && info.isConnected() ? R.string.tip_server_error : R.string.tip_no_server);
	}

	public AppMsg makeText(Activity activity, int resId, Style style) {
		makeText(activity, resId);
		view.setBackgroundColor(style.background);
		return this;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isShowing() {
		return view != null && view.getParent() != null;
	}

	public void show() {
		if (view == null || isShowing()) {
			return;
		}
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.animation_toast_enter));
		view.postDelayed(hide, duration);
	}

	/**
	 * 隐藏；未显示时什么也不做（可重复调用）
	 */
	public void cancel() {
		if (!isShowing()) {
			return;
		}
		view.removeCallbacks(hide);
		// 移除时正在进行的动画会继续播放完
		view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.animation_toast_exit));
		((ViewGroup) view.getParent()).removeView(view);
	}

	public static class Style {
		private final int background;

		public Style(int background) {
			this.background = background;
		}
	}
}
