/*
 * A dialog that shows a mileage value on a Flipmeter, using the base mileage given at construction
 * plus an optional sum passed to show(int).
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.telmefen.android.R;
import com.telmefen.android.flip.Flipmeter;

public class MileageDialog extends Dialog implements android.view.View.OnClickListener {

	private Flipmeter flipMileage;
	private int mileage;
	/**
	 * Added to mileage on every show. It keeps the value from the last show(int) call and is 0
	 * before any such call.
	 */
	private int travelMileageSum;

	public MileageDialog(Context context, int mileage) {
		super(context, R.style.TipDialog);
		this.mileage = mileage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_mileage);
		initView();
	}

	public void initView() {
		Button closeButton = (Button) findViewById(R.id.btn_close);
		// Returns true for every event, so the button closes the dialog here on release rather
		// than through onClick.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button) view).setTextColor(view.getResources().getColor(R.color.cancel_selected));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((Button) view).setTextColor(0xFF888888);
					dismiss();
				}
				return true;
			}
		});
		flipMileage = (Flipmeter) findViewById(R.id.flip_mileage);
		flipMileage.setValue(mileage, false);
	}

	public void show(int sum) {
		this.travelMileageSum = sum;
		show();
	}

	/**
	 * On the first show, super.show runs onCreate, which sets the meter to mileage with false; the
	 * meter is then set to mileage plus travelMileageSum with true. For example, mileage 120 and a
	 * sum of 30 give 120, then 150.
	 */
	public void show() {
		super.show();
		if (flipMileage != null) {
			flipMileage.setValue((mileage + travelMileageSum), true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				dismiss();
				break;
		}
	}
}
