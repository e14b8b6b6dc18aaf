/*
 * Reuses PhotoImageDialog's loading and tap-to-dismiss, then hides the delete button. FIT_CENTER
 * scales the picture up or down to fit, while CENTER_INSIDE only ever shrinks it.
 */
package com.telmefen.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telmefen.android.R;

/**
 * 预览本地图片（不能删除）。mode为1时（行程封面）放大到铺满宽度，否则不放大。
 */
public class PhotoImageDialog2 extends PhotoImageDialog {

	public PhotoImageDialog2(Context context, String path, int mode) {
		super(context, path);
		findViewById(R.id.btn_delete).setVisibility(View.GONE);
		mImage.setScaleType(mode == 1 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
	}
}
