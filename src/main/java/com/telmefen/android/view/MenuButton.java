/*
 * Shows a bottom action sheet, hosted by a ShareSDK FakeActivity, whose buttons depend on
 * category. Categories 0 and 3 build one action button and 1 and 2 build two, and each layout ends
 * with a divider and a cancel button. onCreate picks the builder, wires the listeners and slides
 * the sheet up; finish slides it down before closing the host. Action taps close the sheet and
 * report through OnViewClickListener, and for some categories they set category to -1 so that
 * onDestroy also finishes the parent activity.
 */
package com.telmefen.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.utils.R;

public class MenuButton extends FakeActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * OnEditClick comes from btnEdit and OnDeleteClick from btnDelete, whatever labels the
	 * category gave them. Both are called right after finish starts, before the hide animation
	 * ends.
	 */
	public interface OnViewClickListener {
		public void OnEditClick();

		public void OnDeleteClick();
	}

	private FrameLayout flPage;
	private ImageView line;
	private Button btnEdit, btnDelete, btnCancel;
	private Animation animShow, animHide;
	private OnViewClickListener clickListener;
	private Activity parent;
	/**
	 * Selects the layout, 0 to 3. onClick may overwrite it with -1, which onDestroy reads.
	 */
	private int category;
	/**
	 * String resource for btnEdit's label in categories 0 and 1. The two-argument constructor
	 * leaves it 0, so those categories need the three-argument constructor.
	 */
	private int resid;

	public MenuButton(Activity parent, int cat) {
		this.parent = parent;
		this.category = cat;
	}

	public MenuButton(Activity parent, int cat, int resId) {
		this.parent = parent;
		this.category = cat;
		this.resid = resId;
	}

	@Override
	public void onCreate() {
		flPage = new FrameLayout(getContext());
		flPage.setOnClickListener(this);
		// Swallows touches inside the sheet so they do not fall through to flPage, whose click
		// closes the sheet.
		LinearLayout llPage = new LinearLayout(getContext()) {
			@Override
			public boolean onTouchEvent(android.view.MotionEvent event) {
				return true;
			};
		};
		llPage.setOrientation(LinearLayout.VERTICAL);
		llPage.setBackgroundResource(android.R.color.white);
		FrameLayout.LayoutParams lpLl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lpLl.gravity = Gravity.BOTTOM;
		llPage.setLayoutParams(lpLl);
		flPage.addView(llPage);
		// Only categories 0 to 3 create btnCancel, which is used without a check below, so
		// category must be one of them.
		if (category == 0) {
			deleteTravelView(llPage);
		} else if (category == 1) {
			deleteNoteView(llPage);
		} else if (category == 2) {
			initTravelView(llPage);
		} else if (category == 3) {
			deleteCommentView(llPage);
		}

		initAnim();
		activity.setContentView(flPage);
		btnCancel.setOnClickListener(this);
		// btnDelete is created only for categories 1 and 2, so it can be null here; btnEdit is
		// created by every builder.
		if (btnEdit != null)
			btnEdit.setOnClickListener(this);
		if (btnDelete != null)
			btnDelete.setOnClickListener(this);
		flPage.clearAnimation();
		flPage.startAnimation(animShow);
	}

	/**
	 * Category 1: a delete button in white text on the delete background, then the resid button,
	 * the divider and cancel.
	 */
	private void deleteNoteView(LinearLayout llPage) {
		int dp_5 = R.dipToPx(getContext(), 5);
		int dp_10 = R.dipToPx(getContext(), 10);
		int dp_20 = R.dipToPx(getContext(), 20);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				R.dipToPx(getContext(), 45));
		// All buttons in this sheet share one params object: 45 dp high, 10 dp side margins, 20 dp
		// above and none below.
		lpBtn.setMargins(dp_10, dp_20, dp_10, 0);

		btnDelete = new Button(getContext());
		btnDelete.setTextColor(0xFFFFFFFF);
		btnDelete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnDelete.setText(com.telmefen.android.R.string.delete);
		btnDelete.setPadding(0, 0, 0, dp_5);
		btnDelete.setBackgroundResource(com.telmefen.android.R.drawable.btn_delete_travel);
		btnDelete.setLayoutParams(lpBtn);
		llPage.addView(btnDelete);

		btnEdit = new Button(getContext());
		btnEdit.setTextColor(0xFF000000);
		btnEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnEdit.setText(resid);
		btnEdit.setPadding(0, 0, 0, dp_5);
		btnEdit.setBackgroundResource(com.telmefen.android.R.drawable.btn_gray);
		btnEdit.setLayoutParams(lpBtn);
		llPage.addView(btnEdit);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, dp_20, 0, 0);
		line = new ImageView(getContext());
		line.setBackgroundResource(com.telmefen.android.R.drawable.pop_line);
		line.setLayoutParams(lParams);
		llPage.addView(line);

		btnCancel = new Button(getContext());
		btnCancel.setTextColor(Color.rgb(31, 182, 239));
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnCancel.setText(com.telmefen.android.R.string.cancel);
		btnCancel.setPadding(0, 0, 0, dp_20);
		btnCancel.setBackgroundResource(android.R.color.white);
		btnCancel.setLayoutParams(lpBtn);
		// This touch listener consumes every event, so cancel is handled in onTouch rather than
		// onClick.
		btnCancel.setOnTouchListener(this);
		llPage.addView(btnCancel);
	}

	/**
	 * Category 2: btnEdit carries the not_save label and btnDelete the save_draft label. In
	 * onClick both buttons set category to -1 when a parent is given, so either one also closes
	 * the parent.
	 */
	private void initTravelView(LinearLayout llPage) {
		int dp_5 = R.dipToPx(getContext(), 5);
		int dp_10 = R.dipToPx(getContext(), 10);
		int dp_20 = R.dipToPx(getContext(), 20);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				R.dipToPx(getContext(), 45));
		lpBtn.setMargins(dp_10, dp_20, dp_10, 0);

		btnEdit = new Button(getContext());
		btnEdit.setTextColor(0xFFFFFFFF);
		btnEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnEdit.setText(com.telmefen.android.R.string.not_save);
		btnEdit.setPadding(0, 0, 0, dp_5);
		btnEdit.setBackgroundResource(com.telmefen.android.R.drawable.btn_delete_travel);
		btnEdit.setLayoutParams(lpBtn);
		llPage.addView(btnEdit);

		btnDelete = new Button(getContext());
		btnDelete.setTextColor(0xFF000000);
		btnDelete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnDelete.setText(com.telmefen.android.R.string.save_draft);
		btnDelete.setPadding(0, 0, 0, dp_5);
		btnDelete.setBackgroundResource(com.telmefen.android.R.drawable.btn_gray);
		btnDelete.setLayoutParams(lpBtn);
		llPage.addView(btnDelete);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, dp_20, 0, 0);
		line = new ImageView(getContext());
		line.setBackgroundResource(com.telmefen.android.R.drawable.pop_line);
		line.setLayoutParams(lParams);
		llPage.addView(line);

		btnCancel = new Button(getContext());
		btnCancel.setTextColor(Color.rgb(31, 182, 239));
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnCancel.setText(com.telmefen.android.R.string.cancel);
		btnCancel.setPadding(0, 0, 0, dp_20);
		btnCancel.setBackgroundResource(android.R.color.white);
		btnCancel.setLayoutParams(lpBtn);
		btnCancel.setOnTouchListener(this);
		llPage.addView(btnCancel);
	}

	/**
	 * Category 0: a single red action button, btnEdit, labelled from resid; btnDelete stays null.
	 */
	private void deleteTravelView(LinearLayout llPage) {
		int dp_5 = R.dipToPx(getContext(), 5);
		int dp_10 = R.dipToPx(getContext(), 10);
		int dp_20 = R.dipToPx(getContext(), 20);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				R.dipToPx(getContext(), 45));
		lpBtn.setMargins(dp_10, dp_20, dp_10, 0);

		btnEdit = new Button(getContext());
		btnEdit.setTextColor(getContext().getResources().getColor(com.telmefen.android.R.color.red));
		btnEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnEdit.setText(resid);
		btnEdit.setPadding(0, 0, 0, dp_5);
		btnEdit.setBackgroundResource(com.telmefen.android.R.drawable.btn_gray);
		btnEdit.setLayoutParams(lpBtn);
		llPage.addView(btnEdit);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, dp_20, 0, 0);
		line = new ImageView(getContext());
		line.setBackgroundResource(com.telmefen.android.R.drawable.pop_line);
		line.setLayoutParams(lParams);
		llPage.addView(line);

		btnCancel = new Button(getContext());
		btnCancel.setTextColor(Color.rgb(31, 182, 239));
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnCancel.setText(com.telmefen.android.R.string.cancel);
		btnCancel.setPadding(0, 0, 0, dp_20);
		btnCancel.setBackgroundResource(android.R.color.white);
		btnCancel.setLayoutParams(lpBtn);
		btnCancel.setOnTouchListener(this);
		llPage.addView(btnCancel);
	}

	/**
	 * Category 3: built like category 0 but labelled with the delete string instead of resid, so
	 * it works with the two-argument constructor.
	 */
	private void deleteCommentView(LinearLayout llPage) {
		int dp_5 = R.dipToPx(getContext(), 5);
		int dp_10 = R.dipToPx(getContext(), 10);
		int dp_20 = R.dipToPx(getContext(), 20);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				R.dipToPx(getContext(), 45));
		lpBtn.setMargins(dp_10, dp_20, dp_10, 0);
		btnEdit = new Button(getContext());
		btnEdit.setTextColor(getContext().getResources().getColor(com.telmefen.android.R.color.red));
		btnEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnEdit.setText(com.telmefen.android.R.string.delete);
		btnEdit.setPadding(0, 0, 0, dp_5);
		btnEdit.setBackgroundResource(com.telmefen.android.R.drawable.btn_gray);
		btnEdit.setLayoutParams(lpBtn);
		llPage.addView(btnEdit);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, dp_20, 0, 0);
		line = new ImageView(getContext());
		line.setBackgroundResource(com.telmefen.android.R.drawable.pop_line);
		line.setLayoutParams(lParams);
		llPage.addView(line);

		btnCancel = new Button(getContext());
		btnCancel.setTextColor(Color.rgb(31, 182, 239));
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnCancel.setText(com.telmefen.android.R.string.cancel);
		btnCancel.setPadding(0, 0, 0, dp_20);
		btnCancel.setBackgroundResource(android.R.color.white);
		btnCancel.setLayoutParams(lpBtn);
		btnCancel.setOnTouchListener(this);
		llPage.addView(btnCancel);
	}

	public OnViewClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(OnViewClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void show(Context context) {
		super.show(context, null);
	}

	private void initAnim() {
		animShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animShow.setDuration(300);

		animHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		animHide.setDuration(300);
	}

	public void onClick(View v) {
		if (v.equals(flPage) || v.equals(btnCancel))
			finish();
		else if (v.equals(btnEdit)) {
			// Among categories 0 to 3, only category 2 passes this test. With a null parent the
			// category is left unchanged, so onDestroy never calls parent.finish.
			if (parent != null && category != 1 && category != 0 && category != 3)
				category = -1;
			finish();
			// clickListener is used without a null check, so setClickListener must be called
			// before any action button can be tapped.
			clickListener.OnEditClick();

		} else if (v.equals(btnDelete)) {
			// Matches categories 0, 2 and 3, but btnDelete exists only in categories 1 and 2. In
			// practice only category 2 reaches -1 here; category 1 keeps its value and the parent
			// stays open.
			if (parent != null && category != 1)
				category = -1;
			finish();
			clickListener.OnDeleteClick();
		}
	}

	/**
	 * Closing waits for the 300 ms hide animation. The sheet is hidden and the host finished only
	 * in onAnimationEnd.
	 */
	public void finish() {
		animHide.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation arg0) {}

			public void onAnimationRepeat(Animation arg0) {}

			public void onAnimationEnd(Animation arg0) {
				flPage.setVisibility(View.GONE);
				MenuButton.super.finish();
			}
		});
		flPage.clearAnimation();
		flPage.startAnimation(animHide);
	}

	public void onDestroy() {
		super.onDestroy();
		// category -1 marks that the parent activity should close as well
		if (category == -1) {
			parent.finish();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Highlights the cancel text on press and closes on release. Returning true consumes every
		// event, so the button's click listener never fires.
		if (view.equals(btnCancel) && event.getAction() == MotionEvent.ACTION_DOWN) {
			btnCancel.setTextColor(view.getResources().getColor(com.telmefen.android.R.color.cancel_selected));
		} else if (view.equals(btnCancel) && event.getAction() == MotionEvent.ACTION_UP) {
			btnCancel.setTextColor(0xFF888888);
			finish();
		}
		return true;
	}
}
