/*
 * Dialog with the Dialog style and the dialog_login layout; callers decide when to show and
 * dismiss it.
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;

import com.telmefen.android.R;

/**
 * 登录中的进度框。
 */
public class LoginDialog extends Dialog {

	public LoginDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.dialog_login);
	}
}
