/*
 * List whose header is an image banner with user details instead of the default refresh header.
 * Pulling down grows the banner by the pull distance, and the hint text shows ready or loading.
 * The base class still tracks the drag and decides on release, but calls the setPull and setState
 * overrides here. setRefreshView fills in the name, counts and avatar.
 */
package com.telmefen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmefen.android.R;
import com.telmefen.android.utils.Utils;

/**
 * 带用户头图的XListView：自己的头就是头图，下拉时头图拉伸放大，拉过一定距离松开刷新。
 */
public class ScaleListView extends XListView {

	private ImageView mUserHead;
	private TextView mInfo, mName, mTravelSum, mScenicSum, mDistance;
	private int mBannerHeight; // 开始下拉时头图的高度

	public ScaleListView(Context context) {
		this(context, null);
	}

	public ScaleListView(Context context, AttributeSet attrs) {
		// The inflated banner layout is passed as the base header. getId() already holds the XML
		// id at this point, so only a view declared as my_travel gets my_bg.
		super(context, attrs, LayoutInflater.from(context).inflate(R.layout.xlistview_header_image, null));
		// 我的行程与别人的行程用不同的头图
		((ImageView) mHeaderView.findViewById(R.id.user_img))
				.setImageResource(getId() == R.id.my_travel ? R.drawable.my_bg : R.drawable.user_bg);
		mUserHead = (ImageView) mHeaderView.findViewById(R.id.user_head);
		mInfo = (TextView) mHeaderView.findViewById(R.id.header_info);
		mName = (TextView) mHeaderView.findViewById(R.id.user_name);
		mTravelSum = (TextView) mHeaderView.findViewById(R.id.user_travel_sum);
		mScenicSum = (TextView) mHeaderView.findViewById(R.id.user_scenic_sum);
		mDistance = (TextView) mHeaderView.findViewById(R.id.user_distance);
	}

	/** 头图的加载中状态 */
	public void setLoading(boolean loading) {
		// Sets the refreshing flag directly and shows the loading hint without calling onRefresh,
		// so callers use it to reflect a load they started themselves.
		mPullRefreshing = loading;
		setState(loading ? STATE_REFRESHING : STATE_NORMAL);
	}

	public void setRefreshView(int mileageSum, int destinationSum, int travelSum, String userName,
			String coverUrl) {
		setInfo(mileageSum, destinationSum, travelSum, userName);
		// The avatar URL is loaded through Utils at size 80; the other overload sets a local
		// resource instead.
		new Utils().displayImage(coverUrl, 80, mUserHead);
	}

	public void setRefreshView(int mileageSum, int destinationSum, int travelSum, String userName,
			int coverResId) {
		setInfo(mileageSum, destinationSum, travelSum, userName);
		mUserHead.setImageResource(coverResId);
	}

	private void setInfo(int mileageSum, int destinationSum, int travelSum, String userName) {
		mName.setText(userName);
		// Each count is shown with its unit appended after a space.
		mTravelSum.setText(travelSum + " 行程");
		mScenicSum.setText(destinationSum + " 目的地");
		mDistance.setText(mileageSum + " km");
	}

	@Override
	protected void setPull(float pull) {
		// At the start of a drag (pull still 0) the header's current height is kept as the base,
		// and later moves grow from it. For example, a base of 400 and a pull of 50 give 450.
		if (mPull == 0) {
			mBannerHeight = mHeaderView.getHeight();
		}
		mPull = Math.max(pull, 0);
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Back at 0 the height returns to WRAP_CONTENT so the banner takes its natural size again.
		// Unlike the base class, the refreshing flag adds no height here.
		lp.height = mPull > 0 ? mBannerHeight + (int) mPull : ViewGroup.LayoutParams.WRAP_CONTENT;
		mHeaderView.setLayoutParams(lp);
	}

	@Override
	protected void setState(int state) {
		// INVISIBLE rather than GONE keeps the hint's space in the banner. The normal state hides
		// it, and the ready and refreshing states show the matching text.
		mInfo.setVisibility(state == STATE_NORMAL ? View.INVISIBLE : View.VISIBLE);
		mInfo.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
				: R.string.xlistview_header_hint_loading);
	}
}
