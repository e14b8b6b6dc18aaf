/*
 * Full-screen dialog that shows a local file through the shared ImageLoader. Tapping the image
 * dismisses it, and the delete button does nothing until setListener gives it a handler.
 */
package com.telmefen.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmefen.android.R;

/**
 * 全屏显示本地照片，点击照片关闭；删除按钮的点击交给setListener的监听。
 */
public class PhotoImageDialog extends Dialog {

	/**
	 * Protected so subclasses can change how the picture is scaled.
	 */
	protected ImageView mImage;

	public PhotoImageDialog(Context context, String path) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.dialog_photo);
		mImage = (ImageView) findViewById(R.id.image);
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ImageLoader.getInstance().displayImage("file://" + path, mImage);
	}

	public void setListener(View.OnClickListener listener) {
		findViewById(R.id.btn_delete).setOnClickListener(listener);
	}
}
