package com.telmefen.android.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.telmefen.android.R;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.clusterkraf.ClusterPoint;
import com.telmefen.android.fragment.TravelFragment;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;

import stubserver.Store;
import stubserver.TravelServer;

/** The trip jobs, each from the app's own start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

	@Before
	public void setUp() {
		Trips.freshServer();
	}

	@After
	public void tearDown() {
		Trips.freshServer();
	}

	@Test
	public void startATripFromMyTrips() {
		Trips.login("阿远");
		ActivityController<MenuActivity> controller = Trips.launch();
		Trips.startTrip(controller, "川西自驾", "3", "5000");

		Store.Travel trip = TravelServer.store().travels.values().iterator().next();
		assertEquals("川西自驾", trip.title);
		assertEquals(3, trip.peopleNumber);
		assertEquals(5000.0, trip.cost, 0);
		assertEquals(0, trip.privateStatus);
		assertEquals(0, trip.locationKeepEnabled);
		assertEquals(1, trip.noteWifiSyncEnabled);
		MenuActivity menu = controller.get();
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag("3") instanceof TravelFragment);
		assertEquals("川西自驾", ((TextView) menu.findViewById(R.id.travel_title)).getText().toString());
	}

	@Test
	public void liveMapShowsRouteDaysNotesAndNearbyFollowsAndOffersTheTitleMenu() {
		int userId = Trips.serverUser("阿青");
		// the second point a day after the trip's start: a second day flag
		int travelId = Trips.serverTrip(userId, "江南", 30.25, 120.15, Commons.getTime(), 30.26, 120.16, LocalDate.now().plusDays(1) + " 10:00:00");
		new HttpUtils().sendNote("断桥残雪", "西湖", "风景", "120.15", "30.25", null, userId, travelId, travelId, "2026-01-01 11:00:00");
		Trips.login("阿青");
		Trips.startLocation();
		MenuActivity menu = Trips.launch().get();
		assertEquals("江南", ((TextView) menu.findViewById(R.id.travel_title)).getText().toString());
		Trips.fix(30.255, 120.155);
		Trips.requested("/v1/travelLocation");

		AMap map = ((MapView) menu.findViewById(R.id.map)).getMap();
		assertEquals(2, DBUtils.findTravelPointListById(travelId).size());
		Set<Object> shown = new HashSet<Object>();
		for (Marker marker : map.getMapScreenMarkers()) {
			shown.add(marker.getPosition());
			if (marker.getObject() instanceof ClusterPoint) {
				ClusterPoint cluster = (ClusterPoint) marker.getObject();
				for (int i = 0; i < cluster.size(); i++) {
					Map<String, Object> point = cluster.getPointAtOffset(i).getMap();
					shown.add(point.containsKey("isUser") ? point.get("content") : point.get("name") + "" + point.get("title"));
				}
			}
		}
		// day flags on the first point of each day, the note, the nearby destination and service point
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(new LatLng(30.25, 120.15), new LatLng(30.26, 120.16), "断桥残雪", "西湖null", "null西湖加油站")));

		// follow-me: the position marker follows even a step too short to record
		menu.findViewById(R.id.btn_gps).performClick();
		assertTrue(menu.findViewById(R.id.btn_gps).isSelected());
		Trips.fix(30.2551, 120.1551);
		boolean followed = false;
		for (Marker marker : map.getMapScreenMarkers()) {
			followed |= marker.isVisible() && marker.getPosition().equals(new LatLng(30.2551, 120.1551));
		}
		assertTrue(followed);

		menu.findViewById(R.id.travel_title).performClick();
		PopupWindow pop = shadowOf((android.app.Application) Trips.app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.btn_travel_share).performClick();
		assertEquals(menu.getString(R.string.share_plat), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void fixesRecordTheRouteTheSyncSendsItAndANoteGoesToThisTrip() {
		Trips.login("阿行");
		Trips.startLocation();
		ActivityController<MenuActivity> controller = Trips.launch();
		Trips.startTrip(controller, "沿湖", "", "");
		MenuActivity menu = controller.get();
		int travelId = UserDefaults.getCurrentTravel(menu);
		Trips.fix(30.25, 120.15);
		Trips.requested("/v1/travelLocation");
		Trips.fix(30.2501, 120.1501); // 14 m on: not recorded
		Trips.fix(30.26, 120.16);
		Trips.fix(30.27, 120.17);

		assertEquals(2, DBUtils.findUploadTravelPoint(travelId).size());
		boolean drawn = false;
		for (Marker marker : ((MapView) menu.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
			drawn |= marker.getPosition().equals(new LatLng(30.27, 120.17));
		}
		assertTrue(drawn);
		menu.syncJob();
		Trips.requested("/v1/travelPointSave");
		List<Store.Point> points = TravelServer.store().travels.get(travelId).points;
		assertEquals(2, points.size());
		assertEquals(30.26, points.get(0).lat, 1e-9);
		assertEquals(120.17, points.get(1).lng, 1e-9);
		assertEquals(0, DBUtils.findUploadTravelPoint(travelId).size());

		menu.findViewById(R.id.btn_txt).performClick();
		CreateNoteActivity write = Trips.next(menu, CreateNoteActivity.class);
		((EditText) write.findViewById(R.id.travel_name)).setText("湖边散步");
		write.findViewById(R.id.btn_send).performClick();
		Trips.requested("/v1/noteSave");
		Store.Note note = TravelServer.store().notes.values().iterator().next();
		assertEquals(travelId, note.travelId);
		assertEquals("湖边散步", note.content);
		assertEquals(30.27, note.lat, 1e-6);
	}
}
