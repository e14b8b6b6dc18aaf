/*
 * onTouchEvent tracks finger travel, feeds it, damped, into setPull for the header or
 * setFooterPull for the footer, and decides what to do on release. Every load path goes through
 * startLoadMore, whose canLoadMore check keeps a load from overlapping a refresh or another load.
 * Scroll events are handled here first and then passed to the caller's listener. Callers end each
 * cycle with stopRefresh or stopLoadMore.
 */
package com.telmefen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmefen.android.R;

/**
 * 下拉刷新、上拉加载更多的ListView。自带一个头（下拉刷新）和一个尾（加载更多，点击、上拉或滚到底时加载）。
 */
public class XListView extends ListView implements OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * These are the same values as XListViewHeader's states, so subclass overrides of setState can
	 * compare them directly.
	 */
	protected static final int STATE_NORMAL = XListViewHeader.STATE_NORMAL;
	protected static final int STATE_READY = XListViewHeader.STATE_READY;
	protected static final int STATE_REFRESHING = XListViewHeader.STATE_REFRESHING;
	private static final float OFFSET_RADIO = 1.8f; // 拉动阻尼
	/**
	 * Raw pixels of footer margin, not scaled by density, unlike the 60 dp header threshold.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50; // 上拉超过此距离松开加载更多

	/**
	 * -1 means no gesture is being tracked; it is set back to -1 whenever a gesture ends.
	 */
	private float mLastY = -1;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	protected View mHeaderView;
	protected int mHeaderViewHeight; // 下拉超过此距离松开刷新
	protected float mPull; // 当前下拉距离
	protected boolean mPullRefreshing;
	private boolean mEnablePullRefresh = true;

	private View mFooterView, mFooterContent, mFooterProgress;
	private TextView mFooterHint;
	private float mFooterPull;
	/**
	 * Setting mEnableFooter to true blocks loading more. mFooterAdded makes setAdapter add the
	 * footer only once.
	 */
	private boolean mEnablePullLoad, mPullLoading, mEnableFooter, mFooterAdded;
	private int mHitText = R.string.xlistview_footer_hint_normal;

	public XListView(Context context) {
		this(context, null, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}

	/**
	 * @param header 自己的头，null时用下拉刷新头
	 */
	protected XListView(Context context, AttributeSet attrs, View header) {
		super(context, attrs);
		// Registers itself with ListView. The public setOnScrollListener override below only
		// stores the caller's listener, and the two scroll callbacks forward to it.
		super.setOnScrollListener(this);
		mHeaderViewHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// The base setPull, setState and setRefreshTime cast mHeaderView to XListViewHeader, so a
		// custom header needs setPull and setState overridden.
		mHeaderView = header != null ? header : new XListViewHeader(context);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addHeaderView(mHeaderView);

		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// Tapping the footer goes through the same canLoadMore check as pulling or scrolling.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 尾放在最后
		if (!mFooterAdded) {
			mFooterAdded = true;
			// The footer is not selectable and has no data, and adding it only once keeps repeated
			// setAdapter calls from stacking footers.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	/** true时不再上拉加载（已无下一页） */
	public void setmEnableFooter(boolean enable) {
		mEnableFooter = enable;
	}

	public void setRefreshTime(String time) {
		((XListViewHeader) mHeaderView).setTime(time);
	}

	/** 显示刷新中的头并调用onRefresh */
	public void startRefresh() {
		// The flag is set first so setPull(0) leaves the header at its resting refresh height;
		// setSelection(0) then scrolls it into view.
		mPullRefreshing = true;
		setState(STATE_REFRESHING);
		setPull(0);
		setSelection(0);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setState(STATE_NORMAL);
		setPull(0);
	}

	public void stopRefresh(boolean now) {
		stopRefresh();
	}

	public void showLoadMore(boolean show) {
		// Hiding the footer content also stops all loading, since canLoadMore requires it to be
		// visible.
		mFooterContent.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** 尾进入加载中 */
	public void startTask() {
		mPullLoading = true;
		setFooterState(STATE_REFRESHING);
	}

	public void stopLoadMore() {
		stopLoadMore(STATE_NORMAL);
	}

	public void stopLoadMore(int state) {
		// The given state only sets the footer's look. For example, STATE_READY shows the ready
		// hint with the loading flag already cleared.
		mPullLoading = false;
		setFooterState(state);
	}

	/** 尾的提示文字，尾回到普通状态 */
	public void setHitText(int resId) {
		mHitText = resId;
		// Goes through stopLoadMore so the new hint shows at once and any loading flag is cleared.
		stopLoadMore();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/** 头的高度：静止高度加下拉距离 */
	protected void setPull(float pull) {
		mPull = Math.max(pull, 0);
		((XListViewHeader) mHeaderView).setVisibleHeight((mPullRefreshing ? mHeaderViewHeight : 0) + (int) mPull);
	}

	protected void setState(int state) {
		((XListViewHeader) mHeaderView).setState(state);
	}

	private void setFooterState(int state) {
		// The refreshing state swaps the hint for the progress bar. Otherwise the hint shows the
		// ready text or the current mHitText.
		mFooterProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		mFooterHint.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : mHitText);
	}

	private void setFooterPull(float pull) {
		mFooterPull = Math.max(pull, 0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		// The pull becomes the footer content's bottom margin and pushes it up. For example, 120
		// px of finger travel gives about 66 px, which is past 50, so the hint turns to ready
		// unless a load is running.
		lp.bottomMargin = (int) mFooterPull;
		mFooterContent.setLayoutParams(lp);
		if (!mPullLoading) {
			setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
	}

	private boolean canLoadMore() {
		// Loading needs the feature enabled, mEnableFooter false, no load or refresh running, and
		// visible footer content.
		return mEnablePullLoad && !mEnableFooter && !mPullLoading && !mPullRefreshing
				&& mFooterContent.getVisibility() == View.VISIBLE;
	}

	private void startLoadMore() {
		if (canLoadMore()) {
			startTask();
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A gesture whose down event was not seen here starts tracking from its first event, so
		// its first delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// deltaY is positive for downward moves, which grow the header. Negative moves grow
			// the footer because setFooterPull subtracts the delta.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Position 0 is the header itself. Once mPull is above 0, upward moves are accepted
			// too and shrink it, and setSelection(0) keeps the list pinned to the top while it
			// grows.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (mPull > 0 || deltaY > 0)) {
				// 在顶部下拉：拉出头
				setPull(mPull + deltaY / OFFSET_RADIO);
				if (!mPullRefreshing) {
					setState(mPull > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
				}
				setSelection(0);
			} else if (getLastVisiblePosition() == getCount() - 1 && (mFooterPull > 0 || deltaY < 0)
					&& canLoadMore()) {
				// 在底部上拉：拉出尾
				setFooterPull(mFooterPull - deltaY / OFFSET_RADIO);
			}
			break;
		// Up, cancel and any other action end the gesture. The header refreshes only when pulled
		// past 60 dp and not already refreshing; otherwise it collapses.
		default:
			mLastY = -1;
			if (mPull > 0) {
				if (!mPullRefreshing && mPull > mHeaderViewHeight) {
					startRefresh();
				} else {
					setPull(0);
				}
			}
			if (mFooterPull > 0) {
				// Read before setFooterPull(0) sets it to zero. The reset shows the normal hint
				// first, and startLoadMore then switches the footer to progress.
				boolean load = mFooterPull > PULL_LOAD_MORE_DELTA;
				setFooterPull(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		// The ListView's own handling always runs, so normal scrolling and item taps keep working
		// alongside the pulls.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚到底停下时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
