/*
 * Provides the helpers the trip tests share: preparing state, and running the app's background
 * work to completion under Robolectric. freshServer runs around each test. Tests then seed users
 * and trips on the server with serverUser, serverTrip and serverStop, sign in with login, and
 * start the app with launch. Robolectric only records started activities and services, so next
 * builds recorded screens, and deliverServiceStarts hands location starts to the LocationService
 * built by startLocation. settle, until and requested repeat those deliveries and main-looper
 * runs, sleeping briefly so AsyncTask threads and the server can answer.
 */
package com.telmefen.android.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.telmefen.android.R;
import com.telmefen.android.activity.LanucherActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.TravelSettingActivity;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.LoginPlatformActionListener;
import com.telmefen.android.utils.UserDefaults;

import stubserver.TravelServer;

/** What the trip tests share: a fresh server, a signed-in user, waiting for the app's background work. */
final class Trips {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The server back to its seed, no Weibo account, a mobile network, no local data (before and after each test: other parts' tests count on it). */
	static void freshServer() {
		// start comes before reset, so the first test of a run also finds the server up.
		TravelServer.start();
		TravelServer.reset();
		ShareSDK.setAccount(SinaWeibo.NAME, null);
		// Without a LocationService, deliverServiceStarts drops every recorded service start until
		// startLocation builds one.
		location = null;
		// a phone on a mobile network, Wi-Fi off, named as Android names them (the sync asks for the type name)
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.CONNECTED);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED));
		network.setActiveNetworkInfo(mobile);
		// downloaded share posters outlive the test (the image folder is fixed once per run)
		File[] pictures = new File(Constants.IMAGE_PATH + "/pic").listFiles();
		for (int i = 0; pictures != null && i < pictures.length; i++) {
			pictures[i].delete();
		}
		// the local database outlives the test, and server ids start again after a reset
		DBUtils.logout();
		// Clears the signed-in user and the cached ranking, so neither refers to ids from before
		// the reset.
		DBUtils.deleteUserTop();
	}

	/** Signs in with a Sina Weibo account the way LoginView does; returns the user id. */
	static int login(String name) {
		// The account map carries the fields LoginPlatformActionListener reads. The id "sina-" +
		// name matches serverUser's, so a user seeded on the server is found again at sign-in.
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "sina-" + name);
		account.put("name", name);
		account.put("location", "杭州");
		account.put("avatar_large", "http://image.travelapp.example/user/" + name + "/");
		ShareSDK.setAccount(SinaWeibo.NAME, account);
		// An array, so the anonymous listener can set the flag that the wait below reads.
		final boolean[] done = new boolean[1];
		Platform sina = ShareSDK.getPlatform(app(), SinaWeibo.NAME);
		sina.setPlatformActionListener(new LoginPlatformActionListener(app(), new LoginPlatformActionListener.OnLoginListener() {
			public void callback() {
				done[0] = true;
			}

			public void onError() {
			}

			public void onCancel() {
			}
		}));
		// showUser hands the account to the listener, which signs in with the server; until then
		// runs the looper until callback is reached.
		sina.showUser(null);
		until(() -> done[0]);
		// The user id that the sign-in saved.
		return UserDefaults.getUser(app());
	}

	/** The app's start: the launcher, its 1.5 s splash, then the MenuActivity it opens. */
	static ActivityController<MenuActivity> launch() {
		LanucherActivity launcher = Robolectric.buildActivity(LanucherActivity.class).setup().get();
		// Moves the clock past the launcher's 1.5 s, so it records the start of MenuActivity.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// Builds the menu from the launcher's recorded intent, so the menu gets the launcher's
		// extras.
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(launcher).getNextStartedActivity());
		menu.setup();
		settle();
		return menu;
	}

	/** Starts a trip as the user does: My trips, start, the settings screen, back on the map. */
	static void startTrip(ActivityController<MenuActivity> controller, String title, String people, String cost) {
		MenuActivity menu = controller.get();
		menu.findViewById(R.id.menu_item_2).performClick();
		settle();
		menu.findViewById(R.id.btn_mytravel_start).performClick();
		TravelSettingActivity setting = next(menu, TravelSettingActivity.class);
		((EditText) setting.findViewById(R.id.edit_title)).setText(title);
		((EditText) setting.findViewById(R.id.edit_num)).setText(people);
		((EditText) setting.findViewById(R.id.edit_cost)).setText(cost);
		setting.findViewById(R.id.btn_update).performClick();
		// Waits for the server to store the new trip before the settings screen's way back is
		// taken.
		requested("/v1/travelSave");
		// The settings screen's recorded start is delivered to the existing menu rather than
		// building a second one.
		controller.newIntent(shadowOf(setting).getNextStartedActivity());
		settle();
	}

	/** Builds the screen that the activity has just started (Robolectric only records the intent). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test when the recorded start is some other screen, so a wrong navigation shows
		// up here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return screen;
	}

	/** A user the server knows before the app signs in with the same account (see login). */
	@SuppressWarnings("unchecked")
	static int serverUser(String name) {
		// The user id 0 asks the server for a new user; the reply's user.id is its id.
		Map<String, Object> user = (Map<String, Object>) new HttpUtils().postUser(0, "sina-" + name, "", name, "杭州",
				"http://image.travelapp.example/user/" + name + "/").get("user");
		return (Integer) user.get("id");
	}

	private static ServiceController<LocationService> location;

	/** The GPS of the location stand-in on and LocationService created: from now on it gets what the app starts it with. */
	static void startLocation() {
		// Zeroing the last position and update time keeps a fix from an earlier test from counting
		// as this test's previous fix.
		LocationService.currentLatitude = 0;
		LocationService.currentLongitude = 0;
		LocationService.LAST_UPDATE_TIME = 0;
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Only created: it handles commands once deliverServiceStarts passes the app's starts on.
		location = Robolectric.buildService(LocationService.class).create();
	}

	/** Hands the service starts that the app asked for (Robolectric only records them) to LocationService. */
	private static void deliverServiceStarts() {
		Intent intent;
		// Drains every recorded start. Starts without the location action, and every start while
		// no service is built, are dropped.
		while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
			if (location != null && "com.telmefen.service.locationService".equals(intent.getAction())) {
				location.withIntent(intent).startCommand(0, 0);
			}
		}
	}

	/** A fix of the location stand-in (GPS provider), 10 m accurate, 11 s after the last (LocationService asks for one each 10 s). */
	static void fix(double lat, double lng) {
		// An accuracy of 10 passes the recording check; TripRulesTest passes 150 to have a fix
		// dropped.
		fix(lat, lng, 10);
	}

	static void fix(double lat, double lng, float accuracy) {
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Settles so the fix's work, and any requests it starts, are finished before the caller
		// asserts.
		settle();
	}

	/** Starts a trip on the server for the user, with route points (lat, lng, time ...); returns its id. */
	@SuppressWarnings("unchecked")
	static int serverTrip(int userId, String title, Object... points) {
		HttpUtils http = new HttpUtils();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("userId", "" + userId));
		form.add(new BasicNameValuePair("travelId", "0"));
		form.add(new BasicNameValuePair("title", title));
		int travelId = (Integer) ((Map<String, Object>) http.JSON2Map(Constants.HTTP_URL_SAVE_TRAVEL, form).get("travel")).get("id");
		StringBuilder json = new StringBuilder("[");
		// Points come as triples (lat, lng, createTime), and the loop steps by 3. Two points give
		// [{"id":0,...},{"id":3,...}] with status 1 each, and no points give []. A count that is
		// not a multiple of 3 runs past the end of the array.
		for (int i = 0; i < points.length; i += 3) {
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"lat\":").append(points[i]).append(",\"lng\":")
					.append(points[i + 1]).append(",\"createTime\":\"").append(points[i + 2]).append("\",\"status\":1}");
		}
		form.clear();
		form.add(new BasicNameValuePair("travelId", "" + travelId));
		form.add(new BasicNameValuePair("json", json.append("]").toString()));
		// The points are sent as a second request once the trip's id is known.
		http.JSON2Map(Constants.DOMAIN + "/v1/travelPointSave", form);
		return travelId;
	}

	/** Ends a trip on the server (as the stop does). */
	static void serverStop(int userId, int travelId) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("userId", "" + userId));
		form.add(new BasicNameValuePair("travelId", "" + travelId));
		form.add(new BasicNameValuePair("finishFlag", "1"));
		new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/updateStatus", form);
	}

	/** Draws the screen once, as the display would (the map reports itself loaded after its first draw). */
	static void draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the view must be laid out;
		// Bitmap.createBitmap rejects a width or height of 0.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The title menu of the trip map, opened by a tap on the title. */
	static View titleMenu(Activity menu) {
		menu.findViewById(R.id.travel_title).performClick();
		// The popup opened by the tap is read from the application's shadow and must be showing.
		PopupWindow pop = shadowOf((Application) app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	/** Runs the main looper until the app's AsyncTasks and the work they posted are done. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Ends after three quiet rounds in a row, or after 20 s without failing. A task that
		// finishes can post work that starts another task, so one quiet round is not enough.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			deliverServiceStarts();
			ShadowLooper.idleMainLooper();
			// The executor is busy while a thread is running or work is queued; either resets the
			// count of quiet rounds.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			pause();
		}
	}

	/** Waits for the server to have answered a request on the path (e.g. "/v1/travelDetail"). */
	static void requested(String path) {
		until(() -> TravelServer.lastForm(path) != null);
		settle();
	}

	static void until(BooleanSupplier condition) {
		// Unlike settle, a condition still false after 20 s fails the test with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			deliverServiceStarts();
			ShadowLooper.idleMainLooper();
			pause();
		}
	}

	/** The text of the newest message strip (AppMsg) the screen shows, or null. */
	static String message(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Searches from the last child, drawn on top, so the newest shown strip wins over older
		// ones.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			TextView text = (TextView) content.getChildAt(i).findViewById(R.id.text);
			if (text != null && text.isShown()) {
				return text.getText().toString();
			}
		}
		return null;
	}

	private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
		// The NetworkInfo is created connected and available, with subtype 0, in the given state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	private static void pause() {
		try {
			// Gives background threads and the server 10 ms to run between looper passes.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it; the polling loop then goes on.
			Thread.currentThread().interrupt();
		}
	}
}
