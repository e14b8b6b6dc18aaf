/* Stand-in for ShareSDK's TitleLayout (cn.sharesdk.framework): a title bar with back button, title and right button. */
package cn.sharesdk.framework;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {
	private ImageView btnBack;
	private TextView tvTitle;
	private ImageView btnRight;

	public TitleLayout(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		btnBack = new ImageView(context);
		addView(btnBack);
		tvTitle = new TextView(context);
		addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		btnRight = new ImageView(context);
		addView(btnRight);
	}

	public ImageView getBtnBack() {
		return btnBack;
	}

	public TextView getTvTitle() {
		return tvTitle;
	}

	public View getBtnRight() {
		return btnRight;
	}
}
