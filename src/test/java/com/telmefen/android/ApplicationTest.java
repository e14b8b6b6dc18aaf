/*
 * Robolectric checks of app startup. The manifest's application is BaseApplication, its singleton
 * is that same instance, push and the image loader are initialized, and the DBHelper database
 * contains every expected table.
 */
package com.telmefen.android;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmefen.android.activity.BaseApplication;
import com.telmefen.android.utils.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Test
	public void applicationFromManifestStartsPushAndImageLoader() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
		// Identity check: getInstance must return the very object Robolectric created.
		assertTrue(BaseApplication.getInstance() == RuntimeEnvironment.getApplication());
		assertTrue(JPushInterface.isInitialized());
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void databaseOpensWithItsTables() {
		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
		Set<String> tables = new HashSet<String>();
		// sqlite_master lists the tables the helper created when the database was opened.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		// Extra tables are allowed, and the failure message shows which tables were found.
		for (String name : new String[] { "note", "travel", "travel_point", "scenic", "notification", "user", "draft", "usertop", "travel_focus" }) {
			assertTrue(name + " in " + tables, tables.contains(name));
		}
	}
}
