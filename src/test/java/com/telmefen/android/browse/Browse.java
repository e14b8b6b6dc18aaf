/*
 * Helpers that the browse tests share. They reset the stub server and the app's cached tables,
 * seed users, trips, notes and favourites with HTTP calls, open screens, feed GPS positions and
 * search view trees. Because the app's AsyncTasks run on real threads, until() and settle() poll
 * the main looper against a wall-clock limit, and every wait in the tests goes through them.
 * reset() must run before each test, because the server data and the database outlive a test's
 * application.
 */
package com.telmefen.android.browse;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.FakeActivityHost;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.sina.weibo.SinaWeibo;

import stubserver.TravelServer;

import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBHelper;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.UserDefaults;

/** Shared steps of the browse tests: waiting for the app's AsyncTasks, server data posted as the app posts it, GPS fixes. */
final class Browse {

	/**
	 * One shared instance. Its methods return the server's answer parsed into maps, and the seed
	 * helpers read the new ids from those maps.
	 */
	static final HttpUtils HTTP = new HttpUtils();

	/** fresh server data and no cached rows from earlier tests (the database outlives a test's application) */
	static void reset() {
		TravelServer.start();
		TravelServer.reset();
		// The Sina account is cleared so that no test starts with a login left over from an
		// earlier one.
		ShareSDK.setAccount(SinaWeibo.NAME, null);
		for (String table : new String[] { "travel", "note", "travel_point", "scenic", "travel_focus" }) {
			// Rows are deleted rather than tables dropped, so the schema the app created stays in
			// place for the next test.
			DBHelper.getInstance().getWritableDatabase().execSQL("delete from " + table);
		}
	}

	/** idles the main looper until the condition holds (AsyncTask backgrounds run on real threads) */
	static void until(Callable<Boolean> done) throws Exception {
		// The limit is 8 s from the first call. Each round idles the looper and checks; only then
		// does the loop update sleep 20 ms. A condition that already holds returns after one idle
		// with no sleep.
		for (long end = System.currentTimeMillis() + 8000; ; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// A condition that never comes true fails the test here instead of hanging it.
				throw new AssertionError("timed out");
			}
		}
	}

	/** idles the main looper until the app's AsyncTasks are done (three checks in a row), then lets 2 s of delayed work run */
	static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = { 0 };
		// quiet counts consecutive polls that find no active and no queued AsyncTask, and drops to
		// 0 on any busy poll, so a task started by another task's result between polls is not
		// missed. For example, the polls idle, idle, busy, idle, idle, idle return on the sixth.
		// The one-element array lets the lambda change the count.
		until(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) == 3);
		// After the pool is quiet, two seconds of looper time let delayed posts run before the
		// test goes on.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static int user(String sinaId, String name) {
		// The id comes from the user map in the server's answer. If the answer has another shape,
		// the unchecked casts throw instead of returning a wrong id.
		return (Integer) ((Map<String, Object>) HTTP.postUser(0, sinaId, "", name, "北京", "").get("user")).get("id");
	}

	@SuppressWarnings("unchecked")
	static int trip(int userId, String title) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		form.add(new BasicNameValuePair("travelId", "0"));
		form.add(new BasicNameValuePair("title", title));
		form.add(new BasicNameValuePair("privateStatus", "0"));
		// The new trip's id is read from the travel map of the save answer. The unchecked casts
		// rely on that shape.
		return (Integer) ((Map<String, Object>) HTTP.JSON2Map(Constants.HTTP_URL_SAVE_TRAVEL, form).get("travel")).get("id");
	}

	/** a favourite as the detail screens save it (type 0 trip, 1 destination) */
	static void favourite(int userId, int type, int id) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("favoriteId", String.valueOf(id)));
		form.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		form.add(new BasicNameValuePair("type", String.valueOf(type)));
		form.add(new BasicNameValuePair("status", "0"));
		HTTP.JSON2Map(Constants.DOMAIN + "/v1/favoriteSave", form);
	}

	/** 小李 logged in, with 老王's trip 川西自驾 and destination 3 among his favourites on the server: { trip, 小李 } */
	static int[] favourites() {
		// The trip's owner is a different user from the one logged in below, so the trip is never
		// the viewer's own.
		int trip = trip(user("sina-owner", "老王"), "川西自驾");
		int me = user("sina-me", "小李");
		// The second user is stored as the app's logged-in user, so screens opened afterwards load
		// that user's favourites.
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), me, "小李", "", 0);
		favourite(me, 0, trip);
		// Destination 3 must be among the server's destinations; the favourites tests expect
		// scenicId 3 when its row is opened.
		favourite(me, 1, 3);
		return new int[] { trip, me };
	}

	/** a text note at lat/lng (near a destination it counts as a visit there) */
	static void note(int userId, int travelId, String content, double lat, double lng) {
		// The request takes longitude before latitude, and travelId is passed in two positions.
		HTTP.sendNote(content, "", "", String.valueOf(lng), String.valueOf(lat), null, userId, travelId, travelId, Commons.getTime(), 0);
	}

	/** the GPS provider on, with LocationService's cached manager dropped (it outlives a test's application) */
	static void gpsOn() throws Exception {
		Field f = LocationService.class.getDeclaredField("locationManager");
		f.setAccessible(true);
		// The static field is cleared so that LocationService takes the manager of the current
		// test's application, which is the one whose GPS provider is switched on below.
		f.set(null, null);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** runs LocationService as the screens start it (category 1) and feeds it one fix */
	static void fix(double lat, double lng) {
		Bundle b = new Bundle();
		b.putInt("category", 1);
		// The service is created and started before the location is simulated, so whatever
		// listener it registers is in place to receive it.
		Robolectric.buildService(LocationService.class, new Intent().putExtras(b)).create().startCommand(0, 1);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		// The location carries the current time, so it is recent when the service gets it.
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// The location reaches listeners through the main looper, so the looper is idled before
		// the caller reads a distance.
		ShadowLooper.idleMainLooper();
	}

	/** the app's main screen opened on a menu item (1 search, 4 hot trips, 5 destinations, 6 favourites), as after a restart */
	static MenuActivity menu(int menuId) {
		// The menu item is stored before the activity is built, because that stored item decides
		// which screen the menu opens on.
		UserDefaults.setCurrentMenu(RuntimeEnvironment.getApplication(), menuId);
		return Robolectric.buildActivity(MenuActivity.class, new Intent()).setup().get();
	}

	/** rows a list shows, without its header and footer views */
	static int rows(ListView list) {
		// The wrapped adapter's count leaves out the header and footer views that
		// ListView.getCount() would include. The cast holds only for a list that has header or
		// footer views.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** taps the list's load-more footer */
	static void loadMore(ListView list) {
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
	}

	/** the first view of a kind under root */
	static <T extends View> T find(View root, Class<T> kind) {
		// Depth first: the root is checked first, then its children in order. The first match
		// wins, and null means none was found.
		if (kind.isInstance(root)) {
			return kind.cast(root);
		}
		// For a view that is not a ViewGroup, the loop condition fails at once, so leaves have no
		// children to search.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T t = find(((ViewGroup) root).getChildAt(i), kind);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** the first button under root with that text */
	static View find(View root, String text) {
		// Any TextView matches, buttons included, but only when its whole text equals the given
		// text.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** from OnekeyShare's platform chooser (Sina) to the edit page and send; the text the page offered */
	static String share(Activity from) throws Exception {
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The first platform in the chooser is checked before confirming; the tests rely on it
		// being Sina.
		chooser.getListView().setItemChecked(0, true);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The share page is built from the very intent the confirm started, so it gets the
		// arguments the screen passed.
		Activity host = Robolectric.buildActivity(FakeActivityHost.class, shadowOf(from).getNextStartedActivity()).setup().get();
		Object page = ReflectionHelpers.getField(host, "page");
		// The page sets its platform asynchronously, so its text box and send button are used only
		// after currentPlat is set.
		until(() -> ReflectionHelpers.getField(page, "currentPlat") != null);
		View root = host.getWindow().getDecorView();
		// The text is read before sending, so the method returns what the page offered rather than
		// what remains after the send.
		String text = find(root, EditText.class).getText().toString();
		find(root, TitleLayout.class).getBtnRight().performClick();
		// The send completes asynchronously, and the toast shows it has finished before the method
		// returns.
		until(() -> ShadowToast.getLatestToast() != null);
		return text;
	}

	private Browse() {
	}
}
