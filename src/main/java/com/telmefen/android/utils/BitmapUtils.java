package com.telmefen.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import java.io.FileOutputStream;

/**
 * 图片处理工具
 */
public class BitmapUtils {

	/**
	 * 以RGB_565读取图片资源，节省内存（资源须为位图）
	 */
	public Drawable getResource(Context context, int drawableId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Resources res = context.getResources();
		return new BitmapDrawable(res, BitmapFactory.decodeStream(res.openRawResource(drawableId), null, options));
	}

	/**
	 * 在图片资源上居中写字（地图上的“第N天”旗帜）
	 */
	public Bitmap getBitmapText(Resources res, int drawableId, String text) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bitmap.getHeight() * 0.4f);
		float width = paint.measureText(text);
		if (width > bitmap.getWidth() * 0.9f) {
			paint.setTextSize(paint.getTextSize() * bitmap.getWidth() * 0.9f / width);
		}
		new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		return bitmap;
	}

	/**
	 * 读取图片并缩小到 maxWidth x maxHeight 以内
	 */
	public Bitmap getWriteWeiboPictureThumblr(String path, int maxWidth, int maxHeight) {
		Bitmap bitmap = decode(path, maxWidth, maxHeight);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * 按2的幂取样读取，取样后不小于 width x height
	 */
	private Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 以JPEG写入文件（覆盖）
	 */
	public void saveFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 旋转图片并写回原文件
	 */
	public Bitmap rotateImage(Bitmap bitmap, int degrees, String path) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		saveFile(rotated, path);
		return rotated;
	}

	/**
	 * 缩略图（居中裁成 width x height）
	 */
	public Bitmap getImage(String path, int width, int height) {
		Bitmap bitmap = decode(path, width, height);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
