package com.telmefen.android.flip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 里程表的一位数字：上下两半各有前后两张图，前面的上半翻到中间、下半从中间翻下，露出下一个数字
 */
public class FlipMeterSpinner extends FrameLayout implements Animation.AnimationListener {

	private static final int[] UPPER = { R.drawable.digit_0_upper, R.drawable.digit_1_upper,
			R.drawable.digit_2_upper, R.drawable.digit_3_upper, R.drawable.digit_4_upper,
			R.drawable.digit_5_upper, R.drawable.digit_6_upper, R.drawable.digit_7_upper,
			R.drawable.digit_8_upper, R.drawable.digit_9_upper };
	private static final int[] LOWER = { R.drawable.digit_0_lower, R.drawable.digit_1_lower,
			R.drawable.digit_2_lower, R.drawable.digit_3_lower, R.drawable.digit_4_lower,
			R.drawable.digit_5_lower, R.drawable.digit_6_lower, R.drawable.digit_7_lower,
			R.drawable.digit_8_lower, R.drawable.digit_9_lower };

	private ImageView backUpper, backLower, frontUpper, frontLower;
	private Animation toMiddle, fromMiddle;
	private int current, next, target;
	private boolean flipping;

	public FlipMeterSpinner(Context context) {
		this(context, null);
	}

	public FlipMeterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_flipmeter_spinner, this, true);
		backUpper = (ImageView) findViewById(R.id.FlipMeterSpinner_image_back_upper);
		backLower = (ImageView) findViewById(R.id.FlipMeterSpinner_image_back_lower);
		frontUpper = (ImageView) findViewById(R.id.FlipMeterSpinner_image_front_upper);
		frontLower = (ImageView) findViewById(R.id.FlipMeterSpinner_image_front_lower);
		toMiddle = AnimationUtils.loadAnimation(context, R.anim.flip_point_to_middle);
		toMiddle.setAnimationListener(this);
		fromMiddle = AnimationUtils.loadAnimation(context, R.anim.flip_point_from_middle);
		fromMiddle.setAnimationListener(this);
		show(0);
	}

	void setDigit(int digit, boolean animate) {
		target = digit;
		if (!animate) {
			flipping = false;
			frontUpper.clearAnimation();
			frontLower.clearAnimation();
			current = digit;
			show(digit);
		} else if (!flipping) {
			flipNext();
		}
	}

	private void show(int digit) {
		backUpper.setImageResource(UPPER[digit]);
		backLower.setImageResource(LOWER[digit]);
		frontUpper.setImageResource(UPPER[digit]);
		frontLower.setImageResource(LOWER[digit]);
	}

	private void flipNext() {
		flipping = current != target;
		if (flipping) {
			next = (current + 1) % 10;
			backUpper.setImageResource(UPPER[next]);
			frontUpper.startAnimation(toMiddle);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (!flipping) {
			return;
		}
		if (animation == toMiddle) {
			frontUpper.setImageResource(UPPER[next]);
			frontLower.setImageResource(LOWER[next]);
			frontLower.startAnimation(fromMiddle);
		} else {
			current = next;
			backLower.setImageResource(LOWER[current]);
			flipNext();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
