/*
 * Initialises app-wide services once per process. It stores the Application in a static field for
 * getInstance, turns off push SDK logging, starts the push SDK and configures the shared image
 * loader.
 */
package com.telmefen.android.activity;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class BaseApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	private static BaseApplication globalContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		globalContext = this;

		JPushInterface.setDebugMode(false); // 关闭JPush日志
		JPushInterface.init(this); //初始化JPush
		initImageLoader(this);
	}

	public static BaseApplication getInstance() {
		return globalContext;
	}

	private void initImageLoader(Context context) {

		// Image loading runs at priority NORM_PRIORITY - 3, which is 2. It keeps one size per
		// image in memory, names disk cache files by MD5 and serves the newest request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 3).denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
}
