/*
 * Drives the browse screens end to end against the stub server, with one test per job a user does:
 * hot trips and banners, a trip's detail, favourites, search, destinations, a destination's detail
 * and map, and the notification screens. Each test seeds data through Browse, opens a screen with
 * Robolectric and waits with until() for what the screen shows, because the requests run on real
 * threads. Where a tap opens another screen, the test checks the intent it started, and builds
 * that screen from the intent only when the next step needs it.
 */
package com.telmefen.android.browse;

import static com.telmefen.android.browse.Browse.text;
import static com.telmefen.android.browse.Browse.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telmefen.android.R;
import com.telmefen.android.activity.AreaActivity;
import com.telmefen.android.activity.EventActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NewsActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.ScenicMapActivity;
import com.telmefen.android.activity.ScenicTravelActivity;
import com.telmefen.android.activity.ServerActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.WeatherMapActivity;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.FocusGallery;
import com.telmefen.android.view.XListView;

import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	@Before
	public void server() {
		// Runs before every test; without it, rows and favourites left by an earlier test would
		// change the counts asserted below.
		Browse.reset();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> notice(int type) {
		int userId = Browse.user("sina-notice", "看天");
		// The user exists only to give the list request an id. The tests below take type 6 for a
		// weather alert and type 7 for a traffic event.
		for (Map<String, Object> m : (List<Map<String, Object>>) Browse.HTTP.JSON2Map(Constants.DOMAIN + "/v1/notificationList?userId=" + userId + "&cur=1").get("result")) {
			// The Integer is unboxed for the comparison, so a notice without a type throws instead
			// of being skipped.
			if ((Integer) m.get("type") == type) {
				return m;
			}
		}
		throw new AssertionError("no notice of type " + type);
	}

	/** job 1: hot trips page and refresh; a banner opens its trip, another its news page */
	@Test
	@SuppressWarnings("unchecked")
	public void hotTripsAndBanners() throws Exception {
		int first = 0;
		// Eleven trips are one more than the 10 the first page shows, so load more has exactly one
		// row to add.
		for (int i = 1; i <= 11; i++) {
			int trip = Browse.trip(Browse.user("sina-" + i, "驴友" + i), "旅程" + i);
			// Only the first trip's id is kept; the banner added below points at it.
			first = first == 0 ? trip : first;
		}
		((List<Map<String, Object>>) TravelServer.store().seed.get("banners")).add(0,
				new HashMap<String, Object>(Map.of("id", 3, "title", "旅程1", "type", 0, "commandId", first, "rank", 0)));
		// The banner was inserted at index 0 before the screen opened, so gallery item 0 is that
		// trip and item 1 is the banner expected to open news id 1.
		MenuActivity menu = Browse.menu(4);
		XListView list = (XListView) menu.findViewById(R.id.list_travel);
		until(() -> Browse.rows(list) == 10);
		Browse.loadMore(list);
		until(() -> Browse.rows(list) == 11);
		// A refresh reloads page 1, so the list goes back from 11 rows to 10.
		list.startRefresh();
		until(() -> Browse.rows(list) == 10);
		FocusGallery banners = (FocusGallery) menu.findViewById(R.id.focus_gallery);
		// performItemClick with a null view calls the gallery's item listener directly for
		// position 0.
		banners.performItemClick(null, 0, 0);
		Intent trip = shadowOf(menu).getNextStartedActivity();
		assertEquals(TravelDetailActivity.class.getName(), trip.getComponent().getClassName());
		assertEquals(first, trip.getIntExtra("travelId", 0));
		banners.performItemClick(null, 1, 0);
		Intent news = shadowOf(menu).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(1, news.getIntExtra("newsId", 0));
	}

	/** job 2: a hot trip's header figures, its notes past the first 20, favourite, share */
	@Test
	public void tripDetail() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		int trip = Browse.trip(owner, "川西自驾");
		// 21 notes are one past the first page of 20. Each is 0.01 degrees further north: note 1
		// is at 30.61 and note 21 at 30.81.
		for (int i = 1; i <= 21; i++) {
			Browse.note(owner, trip, "第" + i + "条", 30.6 + i / 100.0, 104.0);
		}
		int viewer = Browse.user("sina-viewer", "小李");
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), viewer, "小李", "", 0);
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class, new Intent().putExtra("travelId", trip)
				.putExtra("userId", owner).putExtra("title", "川西自驾").putExtra("userName", "老王").putExtra("userCover", "")).setup().get();
		XListView list = (XListView) a.findViewById(R.id.list_note);
		// The unwrapped adapter's count includes the list's header and footer views, which the
		// test counts as 4, so 20 + 4 means the first 20 notes are shown.
		until(() -> list.getAdapter().getCount() == 20 + 4);
		// All notes were written moments ago, so the trip spans one day.
		assertEquals("1 天", text(a, R.id.travel_detail_date));
		assertEquals("老王", text(a, R.id.travel_detail_user_name));
		Browse.loadMore(list);
		until(() -> list.getAdapter().getCount() == 21 + 4);
		// The detail request carries the logged-in viewer's id, not the owner id from the intent.
		assertEquals(String.valueOf(viewer), TravelServer.lastForm("/v1/travelDetail").get("userId"));
		a.findViewById(R.id.btn_favorite).performClick();
		// The favourite is saved through the server, so the store's list grows once that request
		// has been answered.
		until(() -> TravelServer.store().favorites.size() == 1);
		a.findViewById(R.id.btn_share).performClick();
		// The shared text starts with the owner name and the trip title that the intent passed.
		assertTrue(Browse.share(a).startsWith("我分享了@老王 的[川西自驾]"));
	}

	/** job 3: favourite trips and destinations from the server, each opens, edit mode removes one */
	@Test
	public void favourites() throws Exception {
		int[] favourites = Browse.favourites();
		int trip = favourites[0], me = favourites[1];
		MenuActivity menu = Browse.menu(6);
		XListView trips = (XListView) menu.findViewById(R.id.travel_list);
		until(() -> Browse.rows(trips) == 1);
		// Position 1, not 0: position 0 is the list's header view. The other row clicks in these
		// tests use 1 for the same reason.
		trips.performItemClick(null, 1, 0);
		assertEquals(trip, shadowOf(menu).getNextStartedActivity().getIntExtra("travelId", 0));
		menu.findViewById(R.id.btn_favorite_scenic).performClick();
		XListView places = (XListView) menu.findViewById(R.id.scenic_list);
		until(() -> Browse.rows(places) == 1);
		places.performItemClick(null, 1, 0);
		assertEquals(3, shadowOf(menu).getNextStartedActivity().getIntExtra("scenicId", 0));
		menu.findViewById(R.id.btn_edit).performClick();
		// Switching to edit mode rebinds the rows; the looper runs first so that the delete
		// control is visible.
		ShadowLooper.idleMainLooper();
		View delete = places.findViewById(R.id.scenic_item_edit);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// The first tap only selects the delete control and the second confirms it, so after two
		// taps only the trip favourite is left on the server.
		delete.performClick();
		delete.performClick();
		until(() -> TravelServer.store().favorites.size() == 1);
		// With its last destination gone, the tab shows its empty text.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.no_result_text).getVisibility());
	}

	/** job 4: suggestions while typing, results by kind with distances, each kind opens its screen, history kept and cleared */
	@Test
	public void search() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "北京三日");
		// GPS is switched on before the menu opens, so the search screen's LocationService picks
		// up this test's manager.
		Browse.gpsOn();
		MenuActivity menu = Browse.menu(1);
		// Distances in the results are measured from this position; the first destination is
		// expected to be 1.83 km away.
		Browse.fix(39.9, 116.4);
		EditText box = (EditText) menu.findViewById(R.id.edit_search);
		box.setText("北");
		ListView suggestions = (ListView) menu.findViewById(R.id.suggest_list);
		// One typed character is enough to ask for suggestions; the list fills once the answer
		// comes back.
		until(() -> suggestions.getCount() > 0);
		assertEquals("北京", rowText(suggestions, R.id.expandable_child_name));
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ExpandableListView results = (ExpandableListView) menu.findViewById(R.id.search_list);
		until(() -> results.getVisibility() == View.VISIBLE);
		// Three groups, in the order destination, trip and service point; the screens and ids
		// arrays below follow that order.
		assertEquals(3, results.getExpandableListAdapter().getGroupCount());
		for (int g = 0; g < 3; g++) {
			results.expandGroup(g);
		}
		// getChildView binds the row directly from the adapter, so the check does not depend on
		// the list having laid it out.
		View first = results.getExpandableListAdapter().getChildView(0, 0, false, null, results);
		assertEquals("故宫", ((TextView) first.findViewById(R.id.expandable_child_name)).getText().toString());
		assertEquals("1.83 km", ((TextView) first.findViewById(R.id.expandable_child_distance)).getText().toString());
		String[] screens = { "ScenicDetailActivity", "TravelDetailActivity", "ServerActivity" };
		int[] ids = { 1, trip, 2 };
		for (int g = 0; g < 3; g++) {
			// getPackedPositionForChild(g, 0) followed by getFlatListPosition turns group g's
			// first child into the flat position that performItemClick needs, counting the group
			// rows and expanded children before it.
			results.performItemClick(null, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
			Intent opened = shadowOf(menu).getNextStartedActivity();
			assertTrue(opened.getComponent().getClassName().endsWith(screens[g]));
			// Each kind puts its id in its own extra: scenicId, travelId or serverId.
			assertEquals(ids[g], opened.getIntExtra(g == 0 ? "scenicId" : g == 1 ? "travelId" : "serverId", 0));
		}
		// An empty box shows the history, and the keyword searched last is its first row.
		box.setText("");
		ListView history = (ListView) menu.findViewById(R.id.history_list);
		assertEquals("北", rowText(history, R.id.search_history_keyword));
		menu.findViewById(R.id.btn_clear).performClick();
		assertEquals(0, history.getCount());
		// Clearing empties both the visible list and the stored keywords.
		assertEquals(0, UserDefaults.readKeyWord(menu).size());
	}

	/** job 5: destinations page past 20 and are filtered by the province picked on the area screen */
	@Test
	@SuppressWarnings("unchecked")
	public void destinations() throws Exception {
		List<Map<String, Object>> seeded = (List<Map<String, Object>>) TravelServer.store().seed.get("destinations");
		// Nine copies of the first destination, with ids 13 to 21, are added. Together with the 12
		// the list shows elsewhere, that makes 21: a full page of 20 and one more.
		for (int id = 13; id <= 21; id++) {
			Map<String, Object> copy = new HashMap<String, Object>(seeded.get(0));
			copy.put("id", id);
			seeded.add(copy);
		}
		MenuActivity menu = Browse.menu(5);
		XListView list = (XListView) menu.findViewById(R.id.list_scenic);
		until(() -> Browse.rows(list) == 20);
		Browse.loadMore(list);
		until(() -> Browse.rows(list) == 21);
		menu.findViewById(R.id.btn_area).performClick();
		// The area screen is started for a result. The test builds it from that intent and hands
		// its result back to the menu with receiveResult.
		Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
		AreaActivity area = Robolectric.buildActivity(AreaActivity.class, pick).setup().get();
		Browse.find(area.findViewById(R.id.base), "四川").performClick();
		shadowOf(menu).receiveResult(pick, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
		// Picking a province reloads the list from the start, with only the two destinations that
		// match.
		until(() -> Browse.rows(list) == 2);
		assertEquals("四川", text(menu, R.id.scenic_title));
		list.performItemClick(null, 1, 0);
		assertEquals(3, shadowOf(menu).getNextStartedActivity().getIntExtra("scenicId", 0));
	}

	/** job 6: a destination's figures, stars, weather, distance, favourite, nearby trips and all its trips */
	@Test
	public void destinationDetail() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		int trip = Browse.trip(owner, "北京三日");
		Browse.note(owner, trip, "故宫看雪", 39.917, 116.397);
		int viewer = Browse.user("sina-viewer", "小李");
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), viewer, "小李", "", 0);
		Browse.gpsOn();
		// Opening the destinations tab first stores the 12 destinations that the detail screen
		// reads.
		XListView destinations = (XListView) Browse.menu(5).findViewById(R.id.list_scenic); // caches the destinations
		until(() -> Browse.rows(destinations) == 12);
		ScenicDetailActivity a = Robolectric.buildActivity(ScenicDetailActivity.class,
				new Intent().putExtra("scenicId", 1).putExtra("title", "故宫")).setup().get();
		LinearLayout nearby = (LinearLayout) a.findViewById(R.id.nearby_travel);
		// Weather and nearby trips come from separate requests, so the test waits for both.
		until(() -> a.findViewById(R.id.layout_weather).getVisibility() == View.VISIBLE && nearby.getChildCount() == 1);
		assertEquals("北京北京", text(a, R.id.scenic_address));
		assertEquals("周一闭馆，需提前实名预约。", text(a, R.id.scenic_tips));
		LinearLayout stars = (LinearLayout) a.findViewById(R.id.layout_star);
		// The fifth star is checked by the drawable its background was created from.
		assertEquals(R.drawable.star1, shadowOf(stars.getChildAt(4).getBackground()).getCreatedFromResId());
		assertEquals("今天", text(a, R.id.weather_date1));
		assertEquals("晴", text(a, R.id.weather_info1));
		assertEquals(" 25~13℃", text(a, R.id.weather1));
		// The distance appears only once a position is known. This is the same position as in
		// search and gives the same 1.83 km.
		Browse.fix(39.9, 116.4);
		assertEquals("1.83 km", text(a, R.id.btn_distance));
		a.findViewById(R.id.btn_favorite).performClick();
		until(() -> TravelServer.store().favorites.size() == 1);
		// targetId is destination 1, the one the screen was opened with.
		assertEquals(1, TravelServer.store().favorites.get(0).targetId);
		until(() -> DBUtils.findFavoriteScenicListbyId(viewer).size() == 1); // among the cached favourites too
		nearby.getChildAt(0).performClick();
		assertEquals(trip, shadowOf(a).getNextStartedActivity().getIntExtra("travelId", 0));
		a.findViewById(R.id.btnTravelAll).performClick();
		// The all-trips screen is built from the intent the detail screen started, so its title
		// and id come from that screen.
		ScenicTravelActivity all = Robolectric.buildActivity(ScenicTravelActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("故宫的旅程", text(all, R.id.scenic_title));
		XListView trips = (XListView) all.findViewById(R.id.list_scenic);
		until(() -> Browse.rows(trips) == 1);
		trips.performItemClick(null, 1, 0);
		assertEquals(trip, shadowOf(all).getNextStartedActivity().getIntExtra("travelId", 0));
	}

	private static String rowText(ListView list, int id) {
		// Row 0 is bound straight from the adapter with no view to reuse, so it does not depend on
		// the list having been laid out.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	/** job 7: a destination's map; with a fix, the navigation chooser */
	@Test
	public void destinationMapOffersNavigation() throws Exception {
		Browse.gpsOn();
		// The map screen gets the destination's title and position as extras.
		ScenicMapActivity a = Robolectric.buildActivity(ScenicMapActivity.class,
				new Intent().putExtra("title", "故宫").putExtra("lat", 39.9163).putExtra("lng", 116.3972)).setup().get();
		assertEquals("故宫", text(a, R.id.title));
		// The navigate button is expected to be visible only once a position has arrived.
		Browse.fix(39.90, 116.40);
		View navigate = a.findViewById(R.id.btn_hot_search);
		assertEquals(View.VISIBLE, navigate.getVisibility());
		navigate.performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, chooser.getListView().getAdapter().getCount());
	}

	/** job 8: a weather alert from the notification list on its map, today's forecast in the marker's window */
	@Test
	public void weatherAlertOnItsMap() throws Exception {
		Bundle args = new Bundle();
		// The notice map is passed as a Serializable under the key map.
		args.putSerializable("map", (Serializable) notice(6));
		WeatherMapActivity a = Robolectric.buildActivity(WeatherMapActivity.class, new Intent().putExtras(args)).setup().get();
		assertEquals("北京", text(a, R.id.title));
		assertEquals("北京", text(a, R.id.map_marker_weather_day1_title));
		assertEquals("晴 25~13℃", text(a, R.id.map_marker_weather_day1_content));
	}

	/** job 8: a forecast of four days: the window shows the first three, the fourth overwrites none of them */
	@Test
	@SuppressWarnings("unchecked")
	public void weatherAlertWithAFourDayForecast() throws Exception {
		Map<String, Object> m = notice(6);
		// weatherJson holds the forecast days as a JSON string. Jackson reads it into maps, a
		// fourth day dated three days ahead is added, and the string is written back into the
		// notice.
		List<Map<String, Object>> days = new ObjectMapper().readValue((String) m.get("weatherJson"), List.class);
		Map<String, Object> fourth = new HashMap<String, Object>(days.get(0));
		fourth.put("weatherTime", LocalDate.now().plusDays(3).toString());
		fourth.put("dayWeather", "小雨");
		days.add(fourth);
		m.put("weatherJson", new ObjectMapper().writeValueAsString(days));
		Bundle args = new Bundle();
		args.putSerializable("map", (Serializable) m);
		WeatherMapActivity a = Robolectric.buildActivity(WeatherMapActivity.class, new Intent().putExtras(args)).setup().get();
		// The third day's line still shows the third forecast, so the added fourth day overwrote
		// none of the three lines.
		assertEquals("多云 23~12℃", text(a, R.id.map_marker_weather_day3_content));
	}

	/** job 8: a traffic event fetched by its id, its tip shared */
	@Test
	public void trafficEventShowsAndSharesItsTip() throws Exception {
		Map<String, Object> m = notice(7);
		EventActivity a = Robolectric.buildActivity(EventActivity.class,
				new Intent().putExtra("eventId", (Integer) m.get("messageId")).putExtra("title", (String) m.get("title"))).setup().get();
		// The progress view is hidden once the event has been loaded by its id.
		until(() -> a.findViewById(R.id.load_progress).getVisibility() == View.GONE);
		assertEquals("京藏高速 居庸关-昌平", text(a, R.id.event_sections));
		assertEquals("交通广播", text(a, R.id.event_from));
		a.findViewById(R.id.btn_share).performClick();
		assertEquals("京藏高速进京方向居庸关段道路施工，占用一条车道，请减速慢行。", Browse.share(a));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	/** job 8: a service point from search: details, distance from the fix, phone to call, navigation */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void servicePointWithDistanceCallAndNavigation() throws Exception {
		Browse.gpsOn();
		ServerActivity a = Robolectric.buildActivity(ServerActivity.class,
				new Intent().putExtra("serverId", 1).putExtra("name", "居庸关服务区")).setup().get();
		until(() -> a.findViewById(R.id.server_title).getVisibility() == View.VISIBLE);
		// The phone number is shown as a link whose first URL span is a tel: URL.
		assertEquals("tel:01069771234", ((TextView) a.findViewById(R.id.server_phone)).getUrls()[0].getURL());
		Browse.fix(40.0, 116.0);
		// From the position 40.0, 116.0 to the service point, the screen is expected to show 32.43
		// km.
		assertEquals("32.43 km", text(a, R.id.server_distance));
		a.findViewById(R.id.btn_navigation).performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}
}
