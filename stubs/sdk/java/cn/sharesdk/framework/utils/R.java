/* Stand-in for ShareSDK's utils.R (cn.sharesdk.framework.utils): dip conversion and bitmap loading. */
package cn.sharesdk.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class R {
	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Bitmap getBitmap(String path) {
		return getBitmap(path, 1);
	}

	/** Decodes the file at path, sampleSize times smaller each way; null when it can't. */
	public static Bitmap getBitmap(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
