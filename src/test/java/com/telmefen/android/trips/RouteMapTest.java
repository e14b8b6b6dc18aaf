/*
 * Robolectric tests for a trip's route map, each run against a freshly reset stub server. One puts
 * a two-note trip on the server, opens its map from the trip detail, and checks that each note
 * gets a single-point marker at its own position. The other closes the map while its route request
 * is held, then releases the request. It checks that the request still reaches the server and
 * nothing fails.
 */
package com.telmefen.android.trips;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.telmefen.android.R;
import com.telmefen.android.Tasks;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.TravelDetailMapActivity;
import com.telmefen.android.clusterkraf.ClusterPoint;
import com.telmefen.android.utils.HttpUtils;

import stubserver.TravelServer;

/** Job 8: a trip's route map. */
@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

	/**
	 * The server is reset before and after each test, so trips and recorded forms never carry
	 * over.
	 */
	@Before
	public void setUp() {
		Trips.freshServer();
	}

	@After
	public void tearDown() {
		Trips.freshServer();
	}

	@Test
	public void routeMapShowsEachNoteAsItsOwnMarker() {
		int userId = Trips.login("阿青");
		// The arguments after the title are two latitude, longitude and time triples, for the
		// trip's start and end.
		int travelId = Trips.serverTrip(userId, "江南", 30.25, 120.15, "2026-01-01 10:00:00", 31.23, 121.47, "2026-01-02 10:00:00");
		// sendNote takes longitude before latitude, as strings, so this note sits at 30.25,
		// 120.15.
		new HttpUtils().sendNote("断桥残雪", "西湖", "风景", "120.15", "30.25", null, userId, travelId, travelId, "2026-01-01 11:00:00", 0);
		new HttpUtils().sendNote("外滩夜景", "黄浦", "风景", "121.47", "31.23", null, userId, travelId, travelId, "2026-01-02 11:00:00", 0);

		// the trip's detail, as My trips opens it, then its map
		Intent intent = new Intent(Trips.app(), TravelDetailActivity.class);
		intent.putExtra("travelId", travelId);
		intent.putExtra("userId", userId);
		intent.putExtra("title", "江南");
		TravelDetailActivity detail = Robolectric.buildActivity(TravelDetailActivity.class, intent).setup().get();
		Trips.requested("/v1/travelDetail");
		// Recorded forms are cleared after the detail's own request, so the later check proves
		// that the map screen made its own travelDetail request.
		TravelServer.store().lastForms.clear();
		detail.findViewById(R.id.map_overlay).performClick();
		TravelDetailMapActivity activity = Trips.next(detail, TravelDetailMapActivity.class);
		assertEquals("江南", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// Draw stands for the map having loaded. Only after that is the route requested.
		Trips.draw(activity);
		Trips.requested("/v1/travelDetail");

		List<Marker> markers = ((MapView) activity.findViewById(R.id.map)).getMap().getMapScreenMarkers();
		assertEquals(2, markers.size());
		for (Marker marker : markers) {
			assertEquals(1, ((ClusterPoint) marker.getObject()).size());
		}
		// Marker order is not fixed, so the bridge note's marker is picked by its position.
		Marker bridge = markers.get(0).getPosition().equals(new LatLng(30.25, 120.15)) ? markers.get(0) : markers.get(1);
		assertEquals("断桥残雪", ((ClusterPoint) bridge.getObject()).getPointAtOffset(0).getMap().get("content"));
	}

	@Test
	public void routeMapClosedBeforeTheRouteArrives() {
		int userId = Trips.login("阿远");
		int travelId = Trips.serverTrip(userId, "塞上", 38.47, 106.27, "2026-01-01 10:00:00", 39.02, 106.38, "2026-01-02 10:00:00");
		Intent intent = new Intent(Trips.app(), TravelDetailMapActivity.class);
		intent.putExtra("travelId", travelId);
		intent.putExtra("title", "塞上");
		ActivityController<TravelDetailMapActivity> map = Robolectric.buildActivity(TravelDetailMapActivity.class, intent).setup();
		// Held tasks are kept back until released. Exactly one is expected: the route request made
		// once the map loaded.
		List<Runnable> held = Tasks.hold();
		Trips.draw(map.get()); // the map has loaded and asks for the route
		ShadowLooper.idleMainLooper();
		assertEquals(1, held.size());
		map.pause().stop().destroy();
		// The held request is released only after destroy, so its answer reaches a screen that is
		// already gone.
		Tasks.release(held);
		Trips.settle();
		assertEquals(String.valueOf(travelId), TravelServer.lastForm("/v1/travelDetail").get("travelId"));
	}
}
