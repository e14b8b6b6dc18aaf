/*
 * Splash screen that prepares app-wide services and storage, then hands over to MenuActivity after
 * 1.5 seconds and finishes. On each start it sets up analytics and ShareSDK, resets the stored
 * current menu to -1, and creates the image directories. It also installs a home-screen shortcut
 * when the launcher's favorites show none with the app's name.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.UserDefaults;

public class LanucherActivity extends Activity {
	BitmapDrawable bm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lanucher);
		MobclickAgent.setDebugMode(false);
		MobclickAgent.onError(this);

		MobclickAgent.updateOnlineConfig(this);
		ShareSDK.initSDK(this);

		UserDefaults.setCurrentMenu(LanucherActivity.this.getApplicationContext(), -1);

		Commons.createDir(Constants.IMAGE_PATH);
		Commons.createDir(Constants.IMAGE_PATH + "/pic/");
		Commons.createDir(Constants.IMAGE_PATH + "/draft/");

		// addShortCut runs only when isAddShortCut finds no launcher favorite titled with the app
		// name.
		if (!isAddShortCut(getContentResolver(), getString(R.string.app_name))) {
			addShortCut(LanucherActivity.this);
		}

		// The Handler posts to the main thread; the 1500 ms delay is the splash time before
		// MenuActivity starts and this screen finishes.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(LanucherActivity.this, MenuActivity.class);
				startActivity(mainIntent);
				finish();
			}
		}, 1500);

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public boolean isAddShortCut(ContentResolver cr, String appName) {
		boolean isInstallShortcut = false;
		String AUTHORITY;
		// The launcher settings provider authority depends on the platform level: FROYO and later
		// use launcher2.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			AUTHORITY = "com.android.launcher2.settings";
		} else {
			AUTHORITY = "com.android.launcher.settings";
		}
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");

		Cursor cursor = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { appName }, null);
		// A null cursor counts as no shortcut, so the shortcut is added when the provider cannot
		// be queried.
		if (cursor != null && cursor.getCount() > 0) {
			isInstallShortcut = true;
		}
		return isInstallShortcut;
	}

	public void addShortCut(Context packageContext) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, packageContext.getResources().getString(R.string.app_name));
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(packageContext, R.drawable.icon);
		// 快捷方式的图标

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconRes);
		// duplicate set to false asks the launcher not to add a second shortcut with the same
		// name.
		shortcut.putExtra("duplicate", false);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(packageContext, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		// The shortcut relaunches this splash activity as a launcher entry.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(packageContext, LanucherActivity.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		// 发送广播
		packageContext.sendBroadcast(shortcut);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycles the bitmap of bm when one is set and not yet recycled.
		if (bm != null && !bm.getBitmap().isRecycled()) {
			bm.getBitmap().recycle();
			bm = null;
		}
	}

}
