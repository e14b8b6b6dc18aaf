/*
 * Opens NoteImageDialog's progress-ring loader with the dialog_share layout, asking for size 240
 * when the type is 2 and 320 otherwise.
 */
package com.telmefen.android.view;

import android.content.Context;

import com.telmefen.android.R;

/**
 * 预览要分享的网络图片。
 */
public class ShareImageDialog extends NoteImageDialog {

	/**
	 * @param imageType 2为小图（同Utils.getShareImagePath）
	 */
	public ShareImageDialog(Context context, String imageUrl, int imageType) {
		super(context, R.layout.dialog_share, imageUrl, imageType == 2 ? 240 : 320);
	}
}
