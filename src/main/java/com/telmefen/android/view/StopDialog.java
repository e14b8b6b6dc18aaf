/*
 * Dialog with the TipDialog style and the dialog_stop layout; showing and dismissing are left to
 * callers.
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;

import com.telmefen.android.R;

/**
 * 结束旅行中的进度框。
 */
public class StopDialog extends Dialog {

	public StopDialog(Context context) {
		super(context, R.style.TipDialog);
		setContentView(R.layout.dialog_stop);
	}
}
