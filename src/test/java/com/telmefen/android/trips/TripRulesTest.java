/*
 * Checks narrower rules of trip recording, stopping and paging, using the same Trips helpers and
 * TravelServer as the job tests. The cases are inaccurate fixes, a poster already on disk,
 * reloading My trips after a stop, paging after a failed page or from cache, following without
 * GPS, and work still running when the map closes. Each test seeds the server, signs in and
 * launches, triggers one case, then asserts on the requests the server got or on the screens.
 */
package com.telmefen.android.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.telmefen.android.R;
import com.telmefen.android.Tasks;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ShareActivity;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.UserDefaults;

import stubserver.TravelServer;

/** Rules the recording and the stop rest on. */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

	@Before
	public void setUp() {
		Trips.freshServer();
	}

	@After
	public void tearDown() {
		Trips.freshServer();
	}

	@Test
	public void inaccurateFixesAreNotRecordedAndOnePendingPointWaitsForTheNext() {
		int userId = Trips.serverUser("阿路");
		int travelId = Trips.serverTrip(userId, "慢行");
		Trips.login("阿路");
		Trips.startLocation();
		MenuActivity menu = Trips.launch().get();
		Trips.fix(30.25, 120.15); // the map's first fix starts the route
		// With accuracy 150 instead of 10, this fix is dropped, so only the first fix is pending.
		Trips.fix(30.26, 120.16, 150);
		assertEquals(1, DBUtils.findUploadTravelPoint(travelId).size());

		// Cleared so that the null below shows this sync itself sent nothing.
		TravelServer.store().lastForms.clear();
		menu.syncJob();
		Trips.settle();
		// A single pending point is not uploaded on its own; it waits for the next one.
		assertNull(TravelServer.lastForm("/v1/travelPointSave"));
	}

	@Test
	public void aPosterAlreadyOnDiskStillOpensTheShareScreen() throws IOException {
		int userId = Trips.serverUser("阿图");
		int travelId = Trips.serverTrip(userId, "旧图");
		Trips.serverStop(userId, travelId);
		Trips.login("阿图");
		MenuActivity menu = Trips.launch().get();
		// The poster URL is built from the trip id padded to two digits: trip 1 gives
		// .../share/01/00/00/share.jpg.
		String poster = "http://image.travelapp.example/share/" + String.format("%02d/00/00", travelId) + "/share.jpg";
		File file = new File(Commons.getImagePath(poster));
		file.getParentFile().mkdirs();
		// An empty file at the image path the app derives from that URL, so the app finds the
		// poster already there.
		new FileOutputStream(file).close();

		// what the stop broadcasts once the server has ended the trip
		Intent stopped = new Intent("Intent.ACTION_STOP_MESSAGE");
		stopped.putExtra("travelId", travelId);
		menu.sendBroadcast(stopped);
		Trips.until(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent share = shadowOf(menu).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share screen receives the poster URL, not the local file path.
		assertEquals(poster, share.getStringExtra("imagePath"));
		// After the stop, the current trip is cleared to 0.
		assertEquals(0, UserDefaults.getCurrentTravel(menu));
	}

	@Test
	public void stoppingFromTheMapReloadsMyTripsFromTheServer() {
		int userId = Trips.serverUser("阿止");
		int travelId = Trips.serverTrip(userId, "收尾");
		Trips.login("阿止");
		ActivityController<MenuActivity> controller = Trips.launch();
		Trips.serverStop(userId, travelId);
		TravelServer.store().lastForms.clear();
		// the way back from the stop (TravelSettingActivity), with My trips not yet opened
		controller.newIntent(new Intent(Trips.app(), MenuActivity.class).putExtra("code", 2).putExtra("travelId", travelId));
		Trips.settle();
		assertNotNull(TravelServer.lastForm("/v1/myTravelList"));
	}

	@Test
	public void myTripsPageOnAfterAFailedPageAndAfterTheCachedFirstPage() throws Exception {
		int userId = Trips.serverUser("阿页");
		for (int i = 1; i <= 11; i++) {
			Trips.serverStop(userId, Trips.serverTrip(userId, "第" + i + "程"));
		}
		Trips.login("阿页");
		ActivityController<MenuActivity> controller = Trips.launch();
		MenuActivity menu = controller.get();
		menu.findViewById(R.id.menu_item_2).performClick();
		Trips.settle();
		ListView list = (ListView) menu.findViewById(R.id.my_travel);
		// The footer view is the parent of its content view; clicks go to it.
		View footer = (View) list.findViewById(R.id.xlistview_footer_content).getParent();
		// the server fails the second page once
		Tasks.serverDown(() -> {
			// The page request from this click fails, so the next click must ask for the same page
			// again.
			footer.performClick();
			Trips.settle();
		});
		footer.performClick();
		Trips.settle();
		// 11 rows: the retry loaded page 2.
		assertEquals(11, rows(list));
		// a note sent from another screen: back on My trips it shows the cached first page, and pages on from there
		menu.sendBroadcast(new Intent("Intent.ACTION_NOTE_MESSAGE"));
		Trips.settle();
		// Pause and resume bring My trips back showing the cached first page of 10 rows.
		controller.pause().resume();
		Trips.settle();
		assertEquals(10, rows(list));
		// Paging on from the cached page adds page 2 again, for 11 rows.
		footer.performClick();
		Trips.settle();
		assertEquals(11, rows(list));
	}

	@Test
	public void followButtonWithoutAProviderTurnsOffAgain() {
		int userId = Trips.serverUser("阿盲");
		Trips.serverTrip(userId, "无星");
		Trips.login("阿盲");
		// GPS off (LocationService keeps the manager of an earlier test's application)
		ReflectionHelpers.setStaticField(LocationService.class, "locationManager", null);
		// The GPS provider is disabled on this application's LocationManager, which
		// LocationService picks up because its field was cleared.
		shadowOf((LocationManager) Trips.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		try {
			MenuActivity menu = Trips.launch().get();
			View gps = menu.findViewById(R.id.btn_gps);
			gps.performClick();
			// With no provider, follow-me turns itself off at once.
			assertFalse(gps.isSelected());
			// Two more taps must not crash while there is still no provider.
			gps.performClick();
			gps.performClick();
			Trips.settle();
		} finally {
			// Cleared again so a later test does not inherit this test's manager.
			ReflectionHelpers.setStaticField(LocationService.class, "locationManager", null);
		}
	}

	/** the trip map's work that outlives it: a load, follow-me fixes, the note broadcasts */
	@Test
	public void theTripMapLeftWhileBusyDoesNotCrash() {
		int userId = Trips.serverUser("阿离");
		Trips.serverTrip(userId, "半途");
		Trips.login("阿离");
		Trips.startLocation();
		ActivityController<MenuActivity> controller = Trips.launch();
		MenuActivity menu = controller.get();
		menu.findViewById(R.id.btn_gps).performClick();
		List<String> failed = new ArrayList<String>();
		// the first fix starts the trip's load; the map is closed before the answer (the server waits for the lock)
		synchronized (TravelServer.store()) {
			// simulateFix does not settle, so the fix returns while the load is still blocked on
			// the lock and the map can be destroyed first.
			simulateFix(30.25, 120.15);
			controller.pause().stop().destroy();
		}
		// Each step is caught separately so that one crash does not hide the others; the list then
		// names every failure.
		try {
			Trips.settle();
		} catch (RuntimeException e) {
			failed.add("load: " + e);
		}
		try {
			simulateFix(30.26, 120.16);
		} catch (RuntimeException e) {
			failed.add("follow: " + e);
		}
		try {
			// A title broadcast sent after the map is gone.
			Trips.app().sendBroadcast(new Intent("Intent.ACTION_NOTE_TITLE_MESSAGE").putExtra("title", "新名"));
			Trips.settle();
		} catch (RuntimeException e) {
			failed.add("title: " + e);
		}
		assertEquals("[]", failed.toString());
	}

	/**
	 * Works like Trips.fix but without settle. Settling here would wait on the load that is
	 * blocked while the lock is held.
	 */
	private static void simulateFix(double lat, double lng) {
		// Moves the clock 11 s, past LocationService's 10 s interval, so the fix is taken.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) Trips.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Counts data rows only, without header and footer.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}
}
