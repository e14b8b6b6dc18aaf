/*
 * Dialog with the TipDialog style and the dialog_start layout; showing and dismissing are left to
 * callers.
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;

import com.telmefen.android.R;

/**
 * 开始旅行中的进度框。
 */
public class StartDialog extends Dialog {

	public StartDialog(Context context) {
		super(context, R.style.TipDialog);
		setContentView(R.layout.dialog_start);
	}
}
