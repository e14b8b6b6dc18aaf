/*
 * Refresh header view that inflates xlistview_header into itself and offers three calls used by
 * XListView and RefreshView. setVisibleHeight sizes only the first inflated child, so the outer
 * view follows that height. setState swaps the arrow image, progress bar and hint text for the
 * normal, ready and refreshing states.
 */
package com.telmefen.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmefen.android.R;

/**
 * 下拉刷新的头（XListView、RefreshView共用）。内容靠底，改变外层高度把它露出来。
 */
class XListViewHeader extends LinearLayout {

	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_REFRESHING = 2;

	private View mContainer, mProgress;
	private ImageView mArrow;
	private TextView mHint, mTime;

	XListViewHeader(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.xlistview_header, this);
		// The first inflated child is the container whose height reveals the content.
		mContainer = getChildAt(0);
		mArrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mProgress = findViewById(R.id.xlistview_header_progressbar);
		mHint = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTime = (TextView) findViewById(R.id.xlistview_header_time);
	}

	void setState(int state) {
		// INVISIBLE keeps the arrow and the progress bar taking up space, so switching states does
		// not shift the hint.
		mArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		// 松开即刷新时换箭头
		mArrow.setImageResource(state == STATE_READY ? R.drawable.refresh2 : R.drawable.refresh1);
		mHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
				: state == STATE_REFRESHING ? R.string.xlistview_header_hint_loading
						: R.string.xlistview_header_hint_normal);
	}

	void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
		// Negative heights, for example from a collapsing pull, are clamped to 0.
		lp.height = Math.max(height, 0);
		mContainer.setLayoutParams(lp);
	}

	void setTime(String time) {
		// The time string is appended straight after the localized prefix, with no separator
		// added.
		mTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}
}
