/*
 * Full-screen dialog that loads a network image through the shared ImageLoader and shows a
 * progress ring while it loads. Tapping the image dismisses the dialog. The public constructor
 * picks the layout and size, and the package constructor does the work for this class and for
 * ShareImageDialog. The loading listener shows the ring when loading starts and hides it on
 * failure or completion, while the progress listener feeds it byte counts.
 */
package com.telmefen.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.telmefen.android.R;
import com.telmefen.android.utils.Utils;

/**
 * 全屏显示日记的大图，加载时显示圆环进度，点击关闭。
 */
public class NoteImageDialog extends Dialog implements View.OnClickListener {

	/**
	 * @param cover 图片基地址
	 * @param photoType 2为小图
	 */
	public NoteImageDialog(Activity activity, boolean isSelf, String cover, int photoType) {
		// Type 2 asks for size 480 and any other type for 853; the size chooses both the URL
		// variant and the cache options through Utils.
		this(activity, R.layout.dialog_image, cover, photoType == 2 ? 480 : 853);
	}

	/**
	 * The layout must contain an ImageView with id image and a CircleProgressView with id loading;
	 * ShareImageDialog passes its own layout and sizes here.
	 */
	NoteImageDialog(Context context, int layoutId, String imageUrl, int size) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(layoutId);
		Utils utils = new Utils();
		ImageView image = (ImageView) findViewById(R.id.image);
		final CircleProgressView loading = (CircleProgressView) findViewById(R.id.loading);
		image.setOnClickListener(this);
		ImageLoader.getInstance().displayImage(utils.getImageUrl(imageUrl, size), image,
				utils.getCacheImageOptions(size), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						loading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loading.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Max is set before progress so the ring is drawn against the current
						// total; a total of 0 or less leaves the arc empty.
						loading.setMax(total);
						loading.setProgress(current);
					}
				});
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
