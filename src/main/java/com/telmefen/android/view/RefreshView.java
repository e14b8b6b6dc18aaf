/*
 * Vertical container with pull-to-refresh for its last child. It takes over a downward drag once
 * that child can no longer scroll up, turns the drag into header height, and on release either
 * starts a refresh or collapses the header. addHeaderView must be called first, because refresh,
 * time and touch handling all use the header it creates. mPull and mRefreshing together set the
 * header's height and state.
 */
package com.telmefen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新的容器：最后一个子View（如ScrollView）在顶部时下拉，拉出刷新头。
 */
public class RefreshView extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final float OFFSET_RADIO = 1.8f; // 拉动阻尼

	private XListViewHeader mHeader;
	private OnRefreshListener mListener;
	/**
	 * mPull is the damped drag distance added to the header's resting height, and it never goes
	 * below 0.
	 */
	private float mLastY, mPull;
	private boolean mRefreshing;
	private int mHeaderHeight, mTouchSlop;

	public RefreshView(Context context) {
		this(context, null);
	}

	public RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// This is 60 dp in pixels. It is both the release threshold and the header height kept
		// during a refresh.
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
	}

	/** 加上自己的下拉刷新头 */
	public void addHeaderView() {
		mHeader = new XListViewHeader(getContext());
		addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mListener = l;
	}

	public void setRefreshTime(String time) {
		mHeader.setTime(time);
	}

	/** 显示刷新中的头并调用onRefresh */
	public void startRefresh() {
		// The flag is set before setPull(0) so the header stays at full resting height and the
		// pull check does not overwrite its state.
		mRefreshing = true;
		mHeader.setState(XListViewHeader.STATE_REFRESHING);
		setPull(0);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setState(XListViewHeader.STATE_NORMAL);
		setPull(0);
	}

	private void setPull(float pull) {
		mPull = Math.max(pull, 0);
		// Example: at density 2 the threshold is 120 px. A pull of 130 while idle shows a 130 px
		// header in the ready state, while during a refresh the same pull gives 250 px.
		mHeader.setVisibleHeight((mRefreshing ? mHeaderHeight : 0) + (int) mPull);
		if (!mRefreshing) {
			mHeader.setState(mPull > mHeaderHeight ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only the down point is stored here, so the slop test measures from where the finger
			// went down. After taking over, mLastY is reset so the slop distance is not added to
			// the pull.
			mLastY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE
				&& ev.getRawY() - mLastY > mTouchSlop
				&& !getChildAt(getChildCount() - 1).canScrollVertically(-1)) {
			// 内容已在顶部，接着下拉由自己处理
			mLastY = ev.getRawY();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move adds the finger travel divided by 1.8, so 90 px of travel adds 50 px of
			// header. Moving up shrinks it, down to 0.
			setPull(mPull + (ev.getRawY() - mLastY) / OFFSET_RADIO);
			mLastY = ev.getRawY();
			break;
		// Up, cancel and any other action end the drag. Past the threshold and not already
		// refreshing, it refreshes; otherwise the header collapses.
		default:
			if (!mRefreshing && mPull > mHeaderHeight) {
				startRefresh();
			} else {
				setPull(0);
			}
			break;
		}
		return true;
	}
}
