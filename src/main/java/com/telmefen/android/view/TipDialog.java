/*
 * Dialog with the TipDialog style and the dialog_loading layout; showing and dismissing are left
 * to callers.
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;

import com.telmefen.android.R;

/**
 * 搜索中的进度框。
 */
public class TipDialog extends Dialog {

	public TipDialog(Context context) {
		super(context, R.style.TipDialog);
		setContentView(R.layout.dialog_loading);
	}
}
