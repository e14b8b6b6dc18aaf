package com.telmefen.android.flip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * 六位翻牌里程表（0 - 999999）
 */
public class Flipmeter extends LinearLayout {

	private static final int MAX_VALUE = 999999;

	private FlipMeterSpinner[] spinners;

	public Flipmeter(Context context) {
		this(context, null);
	}

	public Flipmeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.widget_flipmeter, this, true);
		spinners = new FlipMeterSpinner[] {
				(FlipMeterSpinner) findViewById(R.id.widget_flipmeter_spinner_100k),
				(FlipMeterSpinner) findViewById(R.id.widget_flipmeter_spinner_10k),
				(FlipMeterSpinner) findViewById(R.id.widget_flipmeter_spinner_1k),
				(FlipMeterSpinner) findViewById(R.id.widget_flipmeter_spinner_100),
				(FlipMeterSpinner) findViewById(R.id.widget_flipmeter_spinner_10),
				(FlipMeterSpinner) findViewById(R.id.widget_flipmeter_spinner_1) };
	}

	/**
	 * @param animate true 时每一位逐个翻到目标数字，false 时立即显示
	 */
	public void setValue(int value, boolean animate) {
		if (value < 0) {
			value = 0;
		} else if (value > MAX_VALUE) {
			value = MAX_VALUE;
		}
		for (int i = spinners.length - 1; i >= 0; i--) {
			spinners[i].setDigit(value % 10, animate);
			value /= 10;
		}
	}
}
