/*
 * Runs the app's trip features end to end under Robolectric. Each test seeds users and trips
 * through HttpUtils calls to the TravelServer, then signs in and launches through the Trips
 * helpers. It drives the screens with clicks and simulated GPS fixes, then checks both what
 * TravelServer.store() recorded and what the views show. Trips.freshServer runs before and after
 * every test, so server ids, the local database and the network state always start from the same
 * seed. After each step that starts background work, the test waits with Trips.settle,
 * Trips.requested or Trips.until; asserting before that would read earlier state.
 */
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.telmefen.android.R;
import com.telmefen.android.Tasks;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ShareActivity;
import com.telmefen.android.activity.TravelSettingActivity;
import com.telmefen.android.activity.UserTravelActivity;
import com.telmefen.android.clusterkraf.ClusterPoint;
import com.telmefen.android.fragment.TravelFragment;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.MileageDialog;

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
		// Resetting after the test as well as before leaves the shared application state at the
		// seed for whatever class runs next.
		Trips.freshServer();
	}

	@Test
	public void startATripFromMyTrips() {
		Trips.login("阿远");
		ActivityController<MenuActivity> controller = Trips.launch();
		// People and cost are typed as text into the settings screen; the server stores them as
		// numbers, 3 and 5000.0, as the assertions below show.
		Trips.startTrip(controller, "川西自驾", "3", "5000");

		Store.Travel trip = TravelServer.store().travels.values().iterator().next();
		assertEquals("川西自驾", trip.title);
		assertEquals(3, trip.peopleNumber);
		assertEquals(5000.0, trip.cost, 0);
		// These fields were not touched on the settings screen, so they hold the values it sends
		// by default: private off, location keep off, note Wi-Fi sync on.
		assertEquals(0, trip.privateStatus);
		assertEquals(0, trip.locationKeepEnabled);
		assertEquals(1, trip.noteWifiSyncEnabled);
		MenuActivity menu = controller.get();
		// Once the trip is started, the menu shows the fragment tagged "3", the trip map, with the
		// new title in its header.
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag("3") instanceof TravelFragment);
		assertEquals("川西自驾", ((TextView) menu.findViewById(R.id.travel_title)).getText().toString());
	}

	@Test
	public void liveMapShowsRouteDaysNotesAndNearbyFollowsAndOffersTheTitleMenu() {
		int userId = Trips.serverUser("阿青");
		// the second point a day after the trip's start: a second day flag
		int travelId = Trips.serverTrip(userId, "江南", 30.25, 120.15, Commons.getTime(), 30.26, 120.16, LocalDate.now().plusDays(1) + " 10:00:00");
		// A note posted straight to the server for this trip before the app starts, so the map has
		// to load it from the server rather than create it.
		new HttpUtils().sendNote("断桥残雪", "西湖", "风景", "120.15", "30.25", null, userId, travelId, travelId, "2026-01-01 11:00:00", 0);
		Trips.login("阿青");
		// Location must be started before launch so that a LocationService exists when the app
		// asks for it to be started.
		Trips.startLocation();
		MenuActivity menu = Trips.launch().get();
		assertEquals("江南", ((TextView) menu.findViewById(R.id.travel_title)).getText().toString());
		// The map's first fix sends the /v1/travelLocation request; the next line waits for its
		// answer before the markers are read.
		Trips.fix(30.255, 120.155);
		Trips.requested("/v1/travelLocation");

		AMap map = ((MapView) menu.findViewById(R.id.map)).getMap();
		assertEquals(3, DBUtils.findTravelPointListById(travelId).size()); // the server's two and the map's first fix
		Set<Object> shown = new HashSet<Object>();
		// Collects each marker's position and, for cluster markers, every member point. A user's
		// note adds its content; any other point adds name and title joined, so a missing part
		// reads "null", as in "西湖null" and "null西湖加油站".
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
		// The follow button shows as selected while follow-me is on.
		assertTrue(menu.findViewById(R.id.btn_gps).isSelected());
		// The same 0.0001 degree step as in the recording test, around 14 m from the previous fix.
		Trips.fix(30.2551, 120.1551);
		boolean followed = false;
		for (Marker marker : map.getMapScreenMarkers()) {
			// No marker is singled out as the position marker, so any visible marker at the new
			// position passes.
			followed |= marker.isVisible() && marker.getPosition().equals(new LatLng(30.2551, 120.1551));
		}
		assertTrue(followed);

		// Share in the title menu opens a dialog whose title is the share_plat string.
		Trips.titleMenu(menu).findViewById(R.id.btn_travel_share).performClick();
		assertEquals(menu.getString(R.string.share_plat), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void fixesRecordTheRouteTheSyncSendsItAndANoteGoesToThisTrip() {
		Trips.login("阿行");
		Trips.startLocation();
		ActivityController<MenuActivity> controller = Trips.launch();
		// Empty people and cost fields are accepted; the trip still starts.
		Trips.startTrip(controller, "沿湖", "", "");
		MenuActivity menu = controller.get();
		// The id of the trip just started, read from the current trip the app saved.
		int travelId = UserDefaults.getCurrentTravel(menu);
		Trips.fix(30.25, 120.15); // the map's first fix starts the route
		Trips.requested("/v1/travelLocation");
		Trips.fix(30.2501, 120.1501); // 14 m on: not recorded
		// Each of these two steps is roughly 1.5 km, so both are recorded; with the first fix that
		// makes three pending points.
		Trips.fix(30.26, 120.16);
		Trips.fix(30.27, 120.17);

		// Pending points are those not yet uploaded: the first fix and the two long steps, but not
		// the 14 m step.
		assertEquals(3, DBUtils.findUploadTravelPoint(travelId).size());
		boolean drawn = false;
		for (Marker marker : ((MapView) menu.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
			drawn |= marker.getPosition().equals(new LatLng(30.27, 120.17));
		}
		assertTrue(drawn);
		// Runs the sync at once instead of waiting for it to be scheduled.
		menu.syncJob();
		Trips.requested("/v1/travelPointSave");
		// The server keeps the points in the order they were sent: the first fix first, the last
		// long step third.
		List<Store.Point> points = TravelServer.store().travels.get(travelId).points;
		assertEquals(3, points.size());
		assertEquals(30.25, points.get(0).lat, 1e-9);
		assertEquals(120.17, points.get(2).lng, 1e-9);
		// A successful upload leaves no pending points, so a later sync sends nothing more.
		assertEquals(0, DBUtils.findUploadTravelPoint(travelId).size());

		// The text note button opens CreateNoteActivity. The note it sends must carry the current
		// trip and the last fix as its place.
		menu.findViewById(R.id.btn_txt).performClick();
		CreateNoteActivity write = Trips.next(menu, CreateNoteActivity.class);
		((EditText) write.findViewById(R.id.travel_name)).setText("湖边散步");
		write.findViewById(R.id.btn_send).performClick();
		Trips.requested("/v1/noteSave");
		Store.Note note = TravelServer.store().notes.values().iterator().next();
		assertEquals(travelId, note.travelId);
		assertEquals("湖边散步", note.content);
		// The note's latitude is that of the last fix, 30.27.
		assertEquals(30.27, note.lat, 1e-6);
	}

	@Test
	public void editTheTripTwiceReachesTheServerTheMapTitleAndMyTrips() {
		int userId = Trips.serverUser("阿梅");
		int travelId = Trips.serverTrip(userId, "江南");
		Trips.login("阿梅");
		MenuActivity menu = Trips.launch().get();
		// Two rounds, so that the second round checks the settings screen opens with the title the
		// first round saved.
		for (String title : new String[] { "江南水乡", "烟雨江南" }) {
			Trips.titleMenu(menu).findViewById(R.id.btn_travel_setting).performClick();
			TravelSettingActivity edit = Trips.next(menu, TravelSettingActivity.class);
			// The edit field starts with the title the map shows.
			assertEquals(((TextView) menu.findViewById(R.id.travel_title)).getText().toString(),
					((EditText) edit.findViewById(R.id.edit_title)).getText().toString());
			((EditText) edit.findViewById(R.id.edit_title)).setText(title);
			((EditText) edit.findViewById(R.id.edit_num)).setText("2");
			// Back saves the edit by sending /v1/updateStatus.
			edit.findViewById(R.id.btn_back).performClick();
			Trips.requested("/v1/updateStatus");
			// Cleared so the next round's requested waits for a new updateStatus rather than
			// finding this one at once.
			TravelServer.store().lastForms.clear();
			assertEquals(title, TravelServer.store().travels.get(travelId).title);
			assertEquals(title, ((TextView) menu.findViewById(R.id.travel_title)).getText().toString());
		}
		// The people count was set to 2 in both rounds.
		assertEquals(2, TravelServer.store().travels.get(travelId).peopleNumber);
		// menu_item_2 opens My trips, which must list the trip under its latest title.
		menu.findViewById(R.id.menu_item_2).performClick();
		Trips.settle();
		ListView myTrips = (ListView) menu.findViewById(R.id.my_travel);
		// Position getHeaderViewsCount() is the first data row, because the list's adapter counts
		// header views first.
		View row = myTrips.getAdapter().getView(myTrips.getHeaderViewsCount(), null, myTrips);
		assertEquals("烟雨江南", ((TextView) row.findViewById(R.id.travel_item_title)).getText().toString());
	}

	@Test
	public void anEditLeftAtOnceStillReachesTheServer() {
		int userId = Trips.serverUser("阿岚");
		int travelId = Trips.serverTrip(userId, "山居");
		Trips.login("阿岚");
		MenuActivity menu = Trips.launch().get();
		Trips.titleMenu(menu).findViewById(R.id.btn_travel_setting).performClick();
		// Built by hand rather than with Trips.next, so the test keeps the controller and can take
		// the screen through pause, stop and destroy.
		ActivityController<TravelSettingActivity> edit = Robolectric.buildActivity(TravelSettingActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		((EditText) edit.get().findViewById(R.id.edit_title)).setText("山居秋暝");
		((EditText) edit.get().findViewById(R.id.edit_num)).setText("3");
		// The test relies on the runnables queued between hold and release being held back, so the
		// click's work starts only after the screen is destroyed.
		List<Runnable> held = Tasks.hold();
		edit.get().findViewById(R.id.btn_back).performClick();
		edit.pause().stop().destroy(); // the screen is gone before the request goes out
		Tasks.release(held);
		// Settling after the release lets the update run and be answered even though its activity
		// is gone.
		Trips.settle();
		assertEquals("山居秋暝", TravelServer.store().travels.get(travelId).title);
		assertEquals(3, TravelServer.store().travels.get(travelId).peopleNumber);
	}

	@Test
	public void stopTheTripRollsTheOdometerAndSharesItsPoster() {
		int userId = Trips.serverUser("老周");
		String now = Commons.getTime();
		// An earlier trip with two points, ended right away; its length is the odometer's starting
		// total.
		int lastYear = Trips.serverTrip(userId, "去年", 30.25, 120.15, now, 31.23, 121.47, now);
		Trips.serverStop(userId, lastYear);
		// The current trip, with two points about 15 km apart, so its length is above zero.
		int travelId = Trips.serverTrip(userId, "今年", 30.25, 120.15, now, 30.35, 120.25, now);
		Trips.login("老周");
		// An unsent draft for the current trip, which makes the stop ask for confirmation with the
		// stop_traveling_draft message.
		DBUtils.insertDraft(91, userId, travelId, 0, "没发出去", "", "", "", "", 120.15, 30.25, 2, 0);
		ActivityController<MenuActivity> controller = Trips.launch();
		MenuActivity menu = controller.get();
		Trips.titleMenu(menu).findViewById(R.id.btn_travel_finish).performClick();
		TravelSettingActivity stop = Trips.next(menu, TravelSettingActivity.class);
		// On the settings screen opened by Finish, btn_update ends the trip.
		stop.findViewById(R.id.btn_update).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.stop_traveling_draft), shadowOf(confirm).getMessage().toString());
		// Confirming goes on with the stop even though the draft is unsent.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Trips.requested("/v1/updateStatus");

		// finishFlag 1 marks the trip ended on the server.
		assertEquals(1, TravelServer.store().travels.get(travelId).finishFlag);
		Dialog mileage = ShadowDialog.getLatestDialog();
		assertTrue(mileage instanceof MileageDialog);
		// the meter has rolled on from last year's total by this trip's km
		assertEquals(km(lastYear) + km(travelId), odometer(mileage));
		assertTrue(km(travelId) > 0);
		// the poster (asked for every 5 s) opens the share screen, started after the way back to the menu
		ShadowActivity shadow = shadowOf(menu);
		// Only peeks, so no start is used up; the wait ends once the next queued start is
		// ShareActivity.
		Trips.until(() -> shadow.peekNextStartedActivity() != null
				&& shadow.peekNextStartedActivity().getComponent().getClassName().equals(ShareActivity.class.getName()));
		ShareActivity share = Trips.next(menu, ShareActivity.class);
		// The share text opens with a fixed phrase naming the ended trip's title.
		assertTrue(((EditText) share.findViewById(R.id.edit_share)).getText().toString().startsWith("我分享了我的<今年>"));
		// Sharing to the Sina platform finishes the share screen once it is done.
		share.findViewById(R.id.image_share_sina).performClick();
		Trips.settle();
		assertTrue(share.isFinishing());
		// the stop's way back opens My trips
		controller.newIntent(shadow.getNextStartedActivity());
		Trips.settle();
		// After the way back, My trips, tagged "2", is the visible fragment.
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag("2").isVisible());
	}

	@Test
	public void myTripsWithTotalsAndAnotherUsersTripsFromTheRanking() {
		int me = Trips.serverUser("阿美");
		String now = Commons.getTime();
		// The only trip of this user with two points, so it alone has a length; both of this
		// user's trips are ended.
		Trips.serverStop(me, Trips.serverTrip(me, "黄山", 29.71, 118.33, now, 30.25, 120.15, now));
		Trips.serverStop(me, Trips.serverTrip(me, "西湖", 30.25, 120.15, now));
		int other = Trips.serverUser("老李");
		Trips.serverStop(other, Trips.serverTrip(other, "外滩", 31.23, 121.47, now));
		// The other user's second trip is not ended, and the next line posts a direct
		// travelPrivate request for it.
		int secret = Trips.serverTrip(other, "私事", 31.23, 121.47, now);
		new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/travelPrivate?travelId=" + secret + "&type=1");
		Trips.login("阿美");
		MenuActivity menu = Trips.launch().get();

		menu.findViewById(R.id.menu_item_2).performClick();
		Trips.settle();
		ListView mine = (ListView) menu.findViewById(R.id.my_travel);
		// Both ended trips are listed; getWrappedAdapter leaves out the header and footer rows.
		assertEquals(2, ((HeaderViewListAdapter) mine.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("阿美", ((TextView) mine.findViewById(R.id.user_name)).getText().toString());
		assertEquals("2 行程", ((TextView) mine.findViewById(R.id.user_travel_sum)).getText().toString());
		// The distance equals the length of trip 1, the first trip created after the reset and the
		// only one with two points. Single-point trips add nothing to the total.
		assertEquals(km(1) + " km", ((TextView) mine.findViewById(R.id.user_distance)).getText().toString());

		menu.findViewById(R.id.menu_item_9).performClick();
		Trips.requested("/v1/rankingList");
		ListView ranking = (ListView) menu.findViewById(R.id.list_usertop);
		// The signed-in user heads the ranking; the click below opens the next row.
		assertEquals("阿美", name(ranking, 0, R.id.usertop_item_username));
		// performItemClick takes an adapter position, so the header views are added to reach the
		// second data row.
		ranking.performItemClick(null, ranking.getHeaderViewsCount() + 1, 0);
		UserTravelActivity his = Trips.next(menu, UserTravelActivity.class);
		ListView trips = (ListView) his.findViewById(R.id.list_travel);
		// One row: the ended trip shows, while the trip sent to travelPrivate does not.
		assertEquals(1, ((HeaderViewListAdapter) trips.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("外滩", name(trips, 0, R.id.travel_item_title));
		assertEquals("老李", ((TextView) trips.findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void rankingLoadsMorePagesAlsoFromItsCache() {
		// Eleven users are one more than a page of 10, so the ranking has a second page.
		for (int i = 1; i <= 11; i++) {
			Trips.serverUser("行者" + i);
		}
		// The second run launches a new menu, which shows the page 1 that the first run cached.
		for (int run = 0; run < 2; run++) {
			MenuActivity menu = Trips.launch().get();
			menu.findViewById(R.id.menu_item_9).performClick();
			Trips.settle();
			ListView ranking = (ListView) menu.findViewById(R.id.list_usertop);
			ListAdapter rows = ((HeaderViewListAdapter) ranking.getAdapter()).getWrappedAdapter();
			// the first run fetches page 1, the second shows the cached page 1
			assertEquals(10, rows.getCount());
			// The footer is the adapter's last view; clicking it loads the next page.
			View footer = ranking.getAdapter().getView(ranking.getAdapter().getCount() - 1, null, ranking);
			footer.performClick();
			Trips.settle();
			assertEquals(11, rows.getCount());
			// Both runs ask for page 2 next, including the run whose page 1 came from the cache.
			assertEquals("2", TravelServer.lastForm("/v1/rankingList").get("cur"));
			// Once all 11 rows are loaded, the footer's content is hidden.
			assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
		}
	}

	/**
	 * Reads a text view from a data row, counting rows after the header views, so row 0 is the
	 * first data row.
	 */
	private static String name(ListView list, int row, int id) {
		View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A trip's length in km as the server counts it. */
	@SuppressWarnings("unchecked")
	private static int km(int travelId) {
		// Asks the server's detail endpoint directly and reads result1.mileageSum. If that value
		// is missing, the unboxing throws.
		Map<String, Object> detail = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/travelDetail?travelId=" + travelId);
		return (Integer) ((Map<String, Object>) detail.get("result1")).get("mileageSum");
	}

	/** The six digits the mileage dialog's flip meter shows. */
	private static int odometer(Dialog dialog) {
		// Reads the six spinners from hundred thousands down to ones and folds them with value *
		// 10 + digit. For example, faces 0,0,1,2,3,4 give 1234.
		int value = 0;
		for (int id : new int[] { R.id.widget_flipmeter_spinner_100k, R.id.widget_flipmeter_spinner_10k, R.id.widget_flipmeter_spinner_1k,
				R.id.widget_flipmeter_spinner_100, R.id.widget_flipmeter_spinner_10, R.id.widget_flipmeter_spinner_1 }) {
			ImageView digit = (ImageView) dialog.findViewById(id).findViewById(R.id.FlipMeterSpinner_image_front_lower);
			// Each spinner's front lower image shows its digit. The test reads that digit from
			// index 6 of the drawable's resource entry name.
			String name = dialog.getContext().getResources().getResourceEntryName(shadowOf(digit.getDrawable()).getCreatedFromResId());
			value = value * 10 + (name.charAt(6) - '0');
		}
		return value;
	}
}
