/*
 * Shows a bottom panel, hosted by a ShareSDK FakeActivity, that offers login through Sina Weibo or
 * Tencent Weibo plus a cancel button. onCreate builds the views in code, attaches the listeners
 * and slides the panel up; finish slides it down and only then closes the host. A platform tap
 * puts up a non-cancelable LoginDialog and calls showUser with a LoginPlatformActionListener that
 * is given this view as its OnLoginListener, whose callback, onCancel and onError are implemented
 * here. The dialog field is shared by these paths and the Tencent timeout, and each of them
 * cancels and nulls it before closing.
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.telmefen.android.R;
import com.telmefen.android.utils.LoginPlatformActionListener;
import com.telmefen.android.utils.Utils;

public class LoginView extends FakeActivity implements View.OnClickListener, View.OnTouchListener,
		LoginPlatformActionListener.OnLoginListener {

	/**
	 * Receives this view when the login listener calls callback(). The panel and progress dialog
	 * stay up until the receiver calls dismiss or another close path runs.
	 */
	public interface LoginViewListener {
		public void callback(LoginView view);
	}

	private FrameLayout flPage;
	private ImageView line;
	private Button btnQQ, btnSina, btnCancel;
	private Animation animShow, animHide;
	/**
	 * Guards show against launching twice. It is set in show and cleared when the hide animation
	 * ends or on destroy.
	 */
	private boolean isShow;
	private LoginViewListener loginViewListener;
	/**
	 * Progress dialog for the login in flight, or null when none is showing. Every close path
	 * cancels and nulls it, so each of them checks for null first.
	 */
	private Dialog dialog;
	/**
	 * Kept as a field so the Tencent timeout can read and clear its status flag. The Sina path
	 * passes a new listener that is not stored.
	 */
	private LoginPlatformActionListener loginPlatformActionListener;

	public LoginView(LoginViewListener loginViewListener) {
		this.loginViewListener = loginViewListener;
	}

	public void onCreate() {
		flPage = new FrameLayout(getContext());
		flPage.setOnClickListener(this);
		// Consumes all touches so taps inside the panel do not reach flPage, whose click closes
		// the view. Only taps on the area outside the panel close it.
		LinearLayout llPage = new LinearLayout(getContext()) {

			public boolean onTouchEvent(android.view.MotionEvent event) {
				return true;
			};
		};
		llPage.setOrientation(LinearLayout.VERTICAL);
		llPage.setBackgroundResource(R.drawable.stroke_bg);
		FrameLayout.LayoutParams lpLl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Pins the panel to the bottom of the full-screen frame; the rest of the frame acts as the
		// tappable backdrop.
		lpLl.gravity = Gravity.BOTTOM;
		llPage.setLayoutParams(lpLl);
		flPage.addView(llPage);
		initView(llPage);
		initAnim();
		activity.setContentView(flPage);
		btnCancel.setOnClickListener(this);
		// The touch listener returns true for every event, so presses on the cancel button are
		// handled in onTouch and its click listener does not fire.
		btnCancel.setOnTouchListener(this);
		btnSina.setOnClickListener(this);
		btnQQ.setOnClickListener(this);
		// Stops any running animation before sliding the panel up from below.
		flPage.clearAnimation();
		flPage.startAnimation(animShow);
	}

	private void initView(LinearLayout llPage) {
		int dp_5 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 5);
		int dp_10 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 10);
		int dp_30 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 30);
		// This one params object is shared by the title and the cancel button, so both get 45 dp
		// height and 10 dp margins; changing it changes both.
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				cn.sharesdk.framework.utils.R.dipToPx(getContext(), 45));
		lpBtn.setMargins(dp_10, dp_10, dp_10, dp_10);

		LinearLayout ll_login = new LinearLayout(getContext()) {
			public boolean onTouchEvent(android.view.MotionEvent event) {
				return true;
			};
		};
		ll_login.setGravity(Gravity.CENTER_HORIZONTAL);
		ll_login.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv = new TextView(getContext());
		tv.setTextColor(0xFF000000);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv.setLayoutParams(lpBtn);
		tv.setText(R.string.login);
		llPage.addView(tv);

		// setCompoundDrawables draws with the drawable's own bounds, so each icon is given bounds
		// of its minimum size first; without them the icons would not show.
		Drawable drawable = getContext().getResources().getDrawable(R.drawable.logo_tencentweibo);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		Drawable weibo = getContext().getResources().getDrawable(R.drawable.logo_sinaweibo);
		weibo.setBounds(0, 0, weibo.getMinimumWidth(), weibo.getMinimumHeight());

		LinearLayout.LayoutParams lpLogin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Shared by both platform buttons; the 30 dp right margin spaces them apart in the
		// centered row.
		lpLogin.setMargins(dp_10, dp_10, dp_30, dp_10);

		btnSina = new Button(getContext());
		btnSina.setTextColor(0xFF888888);
		btnSina.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		btnSina.setText(R.string.sinaweibo);
		btnSina.setPadding(0, 0, 0, dp_5);
		btnSina.setCompoundDrawables(null, weibo, null, null);
		btnSina.setBackgroundColor(0x00000000);
		btnSina.setLayoutParams(lpLogin);
		ll_login.addView(btnSina);

		btnQQ = new Button(getContext());
		btnQQ.setTextColor(0xFF888888);
		btnQQ.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		btnQQ.setText(R.string.tencentweibo);
		btnQQ.setPadding(0, 0, 0, dp_5);
		btnQQ.setCompoundDrawables(null, drawable, null, null);
		btnQQ.setBackgroundColor(0x00000000);
		btnQQ.setLayoutParams(lpLogin);
		ll_login.addView(btnQQ);

		llPage.addView(ll_login);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, dp_10, 0, dp_10);
		line = new ImageView(getContext());
		line.setBackgroundResource(R.drawable.pop_line);
		line.setLayoutParams(lParams);
		llPage.addView(line);

		btnCancel = new Button(getContext());
		btnCancel.setTextColor(0xFF888888);
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		btnCancel.setText(R.string.cancel);
		btnCancel.setPadding(0, 0, 0, dp_5);
		btnCancel.setBackgroundResource(android.R.color.white);
		btnCancel.setLayoutParams(lpBtn);
		llPage.addView(btnCancel);
	}

	public void show(Context context) {
		// Ignores a null context and any repeated call while the panel is already shown.
		if (!isShow && context != null) {
			isShow = true;
			super.show(context, null);
		}
	}

	private void initAnim() {
		// Relative-to-self Y from 1 to 0 moves the panel from one full panel height below its
		// place up into view over 300 ms; the hide animation runs the reverse, from 0 to 1.
		animShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animShow.setDuration(300);

		animHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		animHide.setDuration(300);
	}

	@Override
	public void onClick(View v) {
		// Every click first checks the network. With none, only a toast is shown and the click is
		// otherwise ignored, including a tap on the backdrop.
		if (!new Utils().hasNetWork(getContext())) {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.tip_no_server),
					Toast.LENGTH_LONG).show();
		} else {
			if (v.equals(flPage) || v.equals(btnCancel))
				finish();
			else if (v.equals(btnQQ)) {
				dialog = new LoginDialog(getContext());
				dialog.show();
				// Made non-cancelable so the back key cannot remove it while the platform request
				// is pending. It goes away only through the timeout, dismiss, onCancel or onError.
				dialog.setCancelable(false);
				loginPlatformActionListener = new LoginPlatformActionListener(getContext(), this);
				// Marks the request as pending for the timeout check below.
				loginPlatformActionListener.setQqStatus(true);
				Platform plat = ShareSDK.getPlatform(getContext(), TencentWeibo.NAME);
				plat.setPlatformActionListener(loginPlatformActionListener);
				plat.showUser(null);
				// give up on the login if it is still pending after 10 seconds
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// Acts only while the status flag is still set after 10000 ms. It clears
						// the flag so the check runs once, then closes the dialog and slides the
						// panel away.
						if (loginPlatformActionListener.isQqStatus()) {
							loginPlatformActionListener.setQqStatus(false);
							if (dialog != null) {
								dialog.cancel();
								dialog = null;
							}
							finish();
						}

					}
				}, 10000);
			} else if (v.equals(btnSina)) {
				dialog = new LoginDialog(getContext());
				dialog.show();
				dialog.setCancelable(false);
				Platform plat = ShareSDK.getPlatform(getContext(), SinaWeibo.NAME);
				// No timeout is set for this platform, so the dialog stays until a listener
				// callback or dismiss closes it.
				plat.setPlatformActionListener(new LoginPlatformActionListener(getContext(), this));
				plat.showUser(null);
			}
		}
	}

	/**
	 * Closing is deferred. The listener is reattached on each call, and the host is finished only
	 * when the 300 ms hide animation ends, which also resets isShow so show works again.
	 */
	public void finish() {
		animHide.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation arg0) {}

			public void onAnimationRepeat(Animation arg0) {}

			public void onAnimationEnd(Animation arg0) {
				isShow = false;
				flPage.setVisibility(View.GONE);
				LoginView.super.finish();
			}
		});
		flPage.clearAnimation();
		flPage.startAnimation(animHide);
	}

	/**
	 * Closes at once without the hide animation, resetting isShow so the next show can proceed.
	 */
	public void onDestroy() {
		super.onDestroy();
		isShow = false;
		flPage.setVisibility(View.GONE);
		super.finish();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Highlights the cancel text while it is pressed and closes on release. Returning true for
		// every event keeps the button's own click handling from running.
		if (view.equals(btnCancel) && event.getAction() == MotionEvent.ACTION_DOWN) {
			btnCancel.setTextColor(view.getResources().getColor(R.color.cancel_selected));
		} else if (view.equals(btnCancel) && event.getAction() == MotionEvent.ACTION_UP) {
			btnCancel.setTextColor(0xFF888888);
			finish();
		}
		return true;
	}

	/**
	 * For the LoginViewListener receiver to call after callback, since callback itself leaves the
	 * dialog and panel up.
	 */
	public void dismiss() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		finish();
	}

	@Override
	public void callback() {
		loginViewListener.callback(this);
	}

	/**
	 * Does the same cleanup as dismiss: it drops the progress dialog, then slides the panel away.
	 */
	@Override
	public void onCancel() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		finish();
	}
	
	@Override
	public void onError() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		finish();
	}	
}
