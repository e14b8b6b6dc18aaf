/*
 * Pins down edge cases of the browse screens: ownership and login around favourites, missing
 * trips, screens closed before their answers come, failed pages that must be asked for again, list
 * rows reused in edit mode, and search history and suggestions that must follow the box. To keep a
 * server answer back until a screen has closed, a test synchronizes on TravelServer.store(),
 * because the server answers only once that lock is free; Tasks.hold keeps the AsyncTask itself
 * from running instead. Failures come from removing a user from the store or from
 * Tasks.serverDown. Browse.settle after each step lets late answers be handled while the test
 * still runs, so an exception they throw surfaces in the test.
 */
package com.telmefen.android.browse;

import static com.telmefen.android.browse.Browse.text;
import static com.telmefen.android.browse.Browse.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.telmefen.android.R;
import com.telmefen.android.Tasks;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.ScenicTravelActivity;
import com.telmefen.android.activity.ServerActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.UserTravelActivity;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.ScenicAdapter;
import com.telmefen.android.utils.TravelAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.XListView;

import cn.sharesdk.framework.FakeActivityHost;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import stubserver.Store;
import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

	@Before
	public void server() {
		Browse.reset();
	}

	/** a trip opened without its owner (as search does) is not the logged-out viewer's own */
	@Test
	public void tripWithoutOwnerExtraOffersFavourite() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "川西自驾");
		// Without a userId extra, the screen learns the owner only from the server's answer.
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("title", "川西自驾")).setup().get();
		until(() -> "老王".equals(text(a, R.id.travel_detail_user_name)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_favorite).getVisibility());
		// The hidden manager button is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_mangaer).getVisibility());
	}

	/** a trip left for a moment during its first load shows it on return; more notes asked for just before closing do no harm */
	@Test
	public void tripLeftWhileItLoads() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		int trip = Browse.trip(owner, "川西自驾");
		for (int i = 1; i <= 21; i++) {
			Browse.note(owner, trip, "第" + i + "条", 30.6 + i / 100.0, 104.0);
		}
		// From here the detail load waits in held, so pause and resume both happen before it runs.
		List<Runnable> held = Tasks.hold();
		ActivityController<TravelDetailActivity> a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("userId", owner).putExtra("title", "川西自驾")).setup();
		a.pause().resume(); // a call, say, while the first load runs
		Tasks.release(held);
		until(() -> "老王".equals(text(a.get(), R.id.travel_detail_user_name)));
		XListView list = (XListView) a.get().findViewById(R.id.list_note);
		until(() -> list.getAdapter().getCount() == 20 + 4);
		held = Tasks.hold();
		Browse.loadMore(list);
		// Page 2 is requested and held, then the screen is destroyed, so the held task runs only
		// after onDestroy.
		a.pause().stop().destroy();
		Tasks.release(held);
		// The page-2 request was still sent when the held task ran after the screen closed, and
		// nothing threw.
		assertEquals("2", TravelServer.lastForm("/v1/travelDetail").get("cur"));
	}

	/** a trip opened offline and left at once: the refresh header's timed stop does not outlive the screen */
	@Test
	public void tripOpenedOfflineAndLeftAtOnce() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "川西自驾");
		// With no active network, the screen opens offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(TravelDetailActivity.class, new Intent().putExtra("travelId", trip).putExtra("title", "川西自驾")).setup()
				.pause().stop().destroy();
		// One second of looper time runs the delayed posts the screen left behind; the test passes
		// if none of them throws.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** favouriting a trip while logged out logs in first (Sina), then saves the favourite for the new user */
	@Test
	public void favouriteLogsInFirst() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "川西自驾");
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "sina-me");
		account.put("name", "小李");
		// The account that the Sina login will report: id sina-me and the name given.
		ShareSDK.setAccount(SinaWeibo.NAME, account);
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("title", "川西自驾")).setup().get();
		// The favourite button gets its listener only after the trip has loaded, so an earlier
		// click would do nothing.
		until(() -> a.findViewById(R.id.btn_favorite).hasOnClickListeners());
		a.findViewById(R.id.btn_favorite).performClick();
		Activity login = Robolectric.buildActivity(FakeActivityHost.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The click opened the login page instead of saving; choosing Sina there logs in and then
		// saves.
		Browse.find(login.getWindow().getDecorView(), login.getString(R.string.sinaweibo)).performClick();
		until(() -> TravelServer.store().favorites.size() == 1);
		// The saved favourite belongs to the user that the login stored.
		assertEquals(UserDefaults.getUser(a), TravelServer.store().favorites.get(0).userId);
	}

	/** the owner sees the manager button instead of favourite; its menu makes the trip private */
	@Test
	public void ownerMakesTripPrivate() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		int trip = Browse.trip(owner, "川西自驾");
		// Logged in as the owner, the screen shows the manager button in place of favourite.
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), owner, "老王", "", 0);
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("userId", owner).putExtra("title", "川西自驾")).setup().get();
		View manager = a.findViewById(R.id.btn_mangaer);
		until(() -> manager.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_favorite).getVisibility());
		manager.performClick();
		Activity menu = Robolectric.buildActivity(FakeActivityHost.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The menu entry with the private_off text is expected to set the trip's privateStatus to
		// 1 on the server.
		Browse.find(menu.getWindow().getDecorView(), a.getString(R.string.private_off)).performClick();
		until(() -> TravelServer.store().travels.get(trip).privateStatus == 1);
	}

	/** a trip the server does not have (deleted, or private to another user) shows "not found" */
	@Test
	public void missingTripSaysNotFound() throws Exception {
		// No trip with id 99 was created, so the server has none to return.
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", 99).putExtra("title", "川西自驾")).setup().get();
		// The not-found view exists only once the answer has come, so the test waits for the view
		// itself.
		until(() -> a.findViewById(R.id.text) != null);
		assertEquals(a.getString(R.string.not_find), text(a, R.id.text));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_favorite).getVisibility());
	}

	/** a search that finds nothing shows the empty image, and its keyword still goes into the history */
	@Test
	public void searchFindingNothing() throws Exception {
		MenuActivity menu = Browse.menu(1);
		EditText box = (EditText) menu.findViewById(R.id.edit_search);
		box.setText("火星");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The visibility is switched on the empty image's parent, so the parent is the view
		// checked.
		View none = (View) menu.findViewById(R.id.search_none).getParent();
		until(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, menu.findViewById(R.id.search_list).getVisibility());
		assertEquals("火星", UserDefaults.readKeyWord(menu).get(0));
	}

	/** a description of 100 characters or more is cut to 5 lines with "show more", which expands and collapses it */
	@Test
	@SuppressWarnings("unchecked")
	public void longDescriptionShowsMore() throws Exception {
		Map<String, Object> palace = ((List<Map<String, Object>>) TravelServer.store().seed.get("destinations")).get(0);
		// 120 copies of one character, above the 100 at which the description is cut.
		palace.put("description", new String(new char[120]).replace('\0', '宫'));
		ScenicDetailActivity a = Robolectric.buildActivity(ScenicDetailActivity.class, new Intent().putExtra("scenicId", 1)).setup().get();
		View more = a.findViewById(R.id.btn_detail_all);
		until(() -> more.hasOnClickListeners());
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// One second of looper time passes before the label is read, so that work posted by the
		// tap has run.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("收起", text(a, R.id.btn_detail_all));
	}

	/** answers that come after their screen closed are dropped: a destination, its favourite, its trips, a service point */
	@Test
	public void answersAfterTheScreenClosed() throws Exception {
		// Each screen is opened and closed while its first request waits for the store lock.
		closedBeforeAnswer(ScenicDetailActivity.class, new Intent().putExtra("scenicId", 1));
		closedBeforeAnswer(ScenicTravelActivity.class, new Intent().putExtra("scenicId", 1));
		closedBeforeAnswer(ServerActivity.class, new Intent().putExtra("serverId", 1));
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), Browse.user("sina-viewer", "小李"), "小李", "", 0);
		ActivityController<ScenicDetailActivity> c = Robolectric.buildActivity(ScenicDetailActivity.class, new Intent().putExtra("scenicId", 1)).setup();
		// The favourite is tapped only after the screen has loaded and every task has settled, so
		// the favourite request is the only one open.
		until(() -> c.get().findViewById(R.id.layout_weather).getVisibility() == View.VISIBLE);
		Browse.settle();
		// Holding the lock keeps the favourite request from being answered until the screen has
		// been destroyed.
		synchronized (TravelServer.store()) {
			c.get().findViewById(R.id.btn_favorite).performClick();
			c.pause().stop().destroy();
		}
		Browse.settle();
		// The favourite was still saved exactly once, even though its answer came after the screen
		// closed.
		assertEquals(1, TravelServer.store().favorites.size());
	}

	/** opens and closes the screen while the server holds its request (it answers once the lock is free) */
	private static void closedBeforeAnswer(Class<? extends Activity> screen, Intent intent) throws Exception {
		synchronized (TravelServer.store()) {
			// The whole life of the screen runs inside the lock, so whatever it requested is
			// answered only afterwards.
			Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
		}
		// Leaving the lock lets the server answer, and settle waits until that late answer has
		// been handled.
		Browse.settle();
	}

	/** today's forecast without day weather (given at night) shows the night weather */
	@Test
	@SuppressWarnings("unchecked")
	public void todayWithoutDayWeather() throws Exception {
		// The first day of the first weather entry loses its dayWeather, the case of a forecast
		// given at night.
		Map<String, Object> weather = ((List<Map<String, Object>>) TravelServer.store().seed.get("weather")).get(0);
		((List<Map<String, Object>>) weather.get("days")).get(0).remove("dayWeather");
		ScenicDetailActivity a = Robolectric.buildActivity(ScenicDetailActivity.class, new Intent().putExtra("scenicId", 1)).setup().get();
		until(() -> a.findViewById(R.id.layout_weather).getVisibility() == View.VISIBLE);
		assertEquals("晴", text(a, R.id.weather_info1));
		assertEquals(" 25~13℃", text(a, R.id.weather1));
	}

	/** a destination's trips: a page the server failed is asked for again, and a pull during load more brings page 1 back */
	@Test
	public void destinationTripsPageOnAfterAFailedPage() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		for (int i = 1; i <= 11; i++) {
			// Each of the 11 trips has a note near destination 1 and finishFlag 1; the first page
			// shows 10 of them.
			int trip = Browse.trip(owner, "北京" + i);
			Browse.note(owner, trip, "故宫", 39.917, 116.397);
			TravelServer.store().travels.get(trip).finishFlag = 1;
		}
		XListView list = (XListView) Robolectric.buildActivity(ScenicTravelActivity.class, new Intent().putExtra("scenicId", 1)).setup()
				.get().findViewById(R.id.list_scenic);
		until(() -> Browse.rows(list) == 10);
		// Page 2 is first requested while the owner is missing from the store, so the server
		// answers it with an error.
		failNextPage(owner, list, "/v1/travelList");
		// Under the lock, the retried page 2 and a pull to refresh are both started before either
		// is answered.
		synchronized (TravelServer.store()) {
			Browse.loadMore(list);
			list.startRefresh();
		}
		Browse.settle();
		// The last request was for page 1 and the list holds its 10 rows, so the pull's page 1 is
		// what remains.
		assertEquals("1", TravelServer.lastForm("/v1/travelList").get("cur"));
		assertEquals(10, Browse.rows(list));
	}

	/** a user's trips: a page the server failed is asked for again; a pull without network, then closing, is no crash */
	@Test
	public void userTripsPageOnAfterAFailedPage() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		for (int i = 1; i <= 11; i++) {
			// finishFlag 1 is set on each of the 11 trips; the first page shows 10 of them.
			TravelServer.store().travels.get(Browse.trip(owner, "旅程" + i)).finishFlag = 1;
		}
		ActivityController<UserTravelActivity> c = Robolectric.buildActivity(UserTravelActivity.class, new Intent().putExtra("userId", owner)).setup();
		XListView list = (XListView) c.get().findViewById(R.id.list_travel);
		until(() -> Browse.rows(list) == 10);
		failNextPage(owner, list, "/v1/myTravelList");
		Browse.loadMore(list);
		// After the failed page, the next tap loads page 2 and adds the 11th row.
		until(() -> Browse.rows(list) == 11);
		// The network goes away before the pull, and the screen closes while that pull is under
		// way.
		shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.startRefresh();
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** load more (page 2) while the server cannot list the owner's trips (it answers an error) */
	private static void failNextPage(int owner, XListView list, String path) throws Exception {
		Store st = TravelServer.store();
		Store.User u;
		// Settle first, so that no earlier request is running when the owner is removed.
		Browse.settle();
		synchronized (st) {
			// The owner is removed under the lock, so the server does not read users mid-change;
			// without the owner it answers the list request with an error.
			u = st.users.remove(owner);
		}
		Browse.loadMore(list);
		// The server has seen the page-2 request before the test waits for its error to be
		// handled.
		until(() -> "2".equals(TravelServer.lastForm(path).get("cur")));
		Browse.settle();
		synchronized (st) {
			// The owner is put back, so the next load more can succeed.
			st.users.put(owner, u);
		}
	}

	/** a favourite row collapsed by a delete shows again when it is bound outside edit mode */
	@Test
	public void collapsedFavouriteRowShowsAgain() throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(new HashMap<String, Object>(Collections.singletonMap("destinationId", (Object) 1)));
		ScenicAdapter adapter = new ScenicAdapter(RuntimeEnvironment.getApplication(), rows);
		adapter.setEdit(true);
		FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		list.addView(row);
		// Two taps select and then confirm the delete; after a second of looper time the row has
		// collapsed to GONE.
		row.findViewById(R.id.scenic_item_edit).performClick();
		row.findViewById(R.id.scenic_item_edit).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, row.getVisibility());
		adapter.setEdit(false);
		// Binding the same view again outside edit mode must make it visible again.
		assertEquals(View.VISIBLE, adapter.getView(0, row, list).getVisibility());
	}

	/** a keyword that is part of a longer one in the history goes to the front and leaves the longer one whole */
	@Test
	public void searchHistoryKeepsLongerKeywordsWhole() throws Exception {
		MenuActivity menu = Browse.menu(1);
		EditText box = (EditText) menu.findViewById(R.id.edit_search);
		// First 火星, then its prefix 火. Each search waits until its own keyword is at the front of
		// the history before the next begins.
		for (String word : new String[] { "火星", "火" }) {
			box.setText(word);
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			until(() -> UserDefaults.readKeyWord(menu).size() > 0 && word.equals(UserDefaults.readKeyWord(menu).get(0)));
		}
		// The newer keyword is first, and the longer one is kept whole rather than removed as a
		// match.
		assertEquals(Arrays.asList("火", "火星"), UserDefaults.readKeyWord(menu));
	}

	/** opening a favourite trip keeps it among the cached favourites; the cached destination list still shows a favourite destination */
	@Test
	public void favouritesStayInTheCache() throws Exception {
		int[] favourites = Browse.favourites();
		int trip = favourites[0], me = favourites[1];
		// Opening the destinations tab first caches its 12 destinations.
		XListView destinations = (XListView) Browse.menu(5).findViewById(R.id.list_scenic);
		until(() -> Browse.rows(destinations) == 12);
		MenuActivity menu = Browse.menu(6);
		XListView trips = (XListView) menu.findViewById(R.id.travel_list);
		until(() -> Browse.rows(trips) == 1);
		trips.performItemClick(null, 1, 0);
		// The trip detail screen is built from the intent that the favourites list started.
		Robolectric.buildActivity(TravelDetailActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		until(() -> DBUtils.findTravelById(trip).get("loadTime") != null); // the trip as the server sends it, cached again
		// After the detail screen cached the trip again, it is still the one cached favourite
		// trip.
		assertEquals(1, DBUtils.findFavoriteTravelListbyId(me).size());

		menu.findViewById(R.id.btn_favorite_scenic).performClick();
		until(() -> Browse.rows((XListView) menu.findViewById(R.id.scenic_list)) == 1);
		// Once the favourite destinations tab has loaded, the destinations list built from the
		// cache still shows all 12.
		XListView cached = (XListView) Browse.menu(5).findViewById(R.id.list_scenic);
		until(() -> Browse.rows(cached) > 0);
		assertEquals(12, Browse.rows(cached));
	}

	/** in edit mode a recycled favourite row shows its own row: not collapsed by an earlier delete, its delete not half-selected */
	@Test
	public void recycledFavouriteRowInEditMode() throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int id = 1; id <= 3; id++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("destinationId", id);
			row.put("travelId", id);
			row.put("createTime", "2013-05-01 10:00:00");
			rows.add(row);
		}
		ScenicAdapter scenic = new ScenicAdapter(RuntimeEnvironment.getApplication(), rows);
		scenic.setEdit(true);
		recycledRowInEditMode(scenic, R.id.scenic_item_edit);
		TravelAdapter travel = new TravelAdapter(RuntimeEnvironment.getApplication(), rows, 0);
		travel.setEdit(true);
		recycledRowInEditMode(travel, R.id.travel_item_edit);
	}

	private static void recycledRowInEditMode(BaseAdapter adapter, int edit) {
		FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		list.addView(row);
		row.findViewById(edit).performClick(); // selected, not confirmed
		// Row 1 is bound into the same view, and the selection made for row 0 must not carry over.
		adapter.getView(1, row, list);
		assertFalse(row.findViewById(edit).isSelected());
		row.findViewById(edit).performClick();
		// The second tap confirms the delete, and the row collapses after a second of looper time.
		row.findViewById(edit).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, row.getVisibility());
		// Binding row 2 into the collapsed view must show it again.
		assertEquals(View.VISIBLE, adapter.getView(2, row, list).getVisibility());
	}

	/** a list screen closed before its server answer comes (the server waits for the lock) drops the answer */
	@Test
	public void listScreensClosedWhileLoadingDropTheAnswer() throws Exception {
		// A logged-in user, so the favourites screen makes its request.
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), Browse.user("sina-me", "小李"), "小李", "", 0);
		List<String> failed = new ArrayList<String>();
		String[] screens = { "hot trips", "destinations", "ranking", "favourites", "search", "suggestions" };
		// Menu ids, one per entry in screens. Search and suggestions both use 1 and differ only in
		// what is typed.
		int[] menus = { 4, 5, 9, 6, 1, 1 };
		for (int i = 0; i < menus.length; i++) {
			UserDefaults.setCurrentMenu(RuntimeEnvironment.getApplication(), menus[i]);
			synchronized (TravelServer.store()) {
				ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, new Intent()).setup();
				EditText box = (EditText) controller.get().findViewById(R.id.edit_search);
				if (screens[i].equals("search")) {
					// the keyword picked without typing it (no suggestions asked for)
					box.removeTextChangedListener((TextWatcher) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
					box.setText("北");
					box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
				} else if (screens[i].equals("suggestions")) {
					// Typing alone asks for suggestions, and the screen closes before they come.
					box.setText("北");
				}
				controller.pause().stop().destroy();
			}
			try {
				// A late answer that throws is recorded for its screen, so one failure does not
				// hide the others.
				Browse.settle();
			} catch (RuntimeException e) {
				failed.add(screens[i] + ": " + e);
			}
		}
		// Compared as a string, so a failure prints each screen with its exception.
		assertEquals("[]", failed.toString());
	}

	/** a later page the server fails is asked for again by the next tap on "load more" */
	@Test
	@SuppressWarnings("unchecked")
	public void failedLaterPageIsAskedForAgain() throws Exception {
		DBUtils.deleteUserTop();
		for (int i = 1; i <= 11; i++) {
			// Eleven trips by eleven users: one more than the first page of 10 in both hot trips
			// and ranking.
			Browse.trip(Browse.user("sina-" + i, "驴友" + i), "旅程" + i);
		}
		List<Map<String, Object>> seeded = (List<Map<String, Object>>) TravelServer.store().seed.get("destinations");
		for (int id = 13; id <= 21; id++) {
			Map<String, Object> copy = new HashMap<String, Object>(seeded.get(0));
			copy.put("id", id);
			seeded.add(copy);
		}
		List<String> failed = new ArrayList<String>();
		// hot trips, destinations, ranking: their lists, page sizes and requests
		int[] menus = { 4, 5, 9 };
		int[] lists = { R.id.list_travel, R.id.list_scenic, R.id.list_usertop };
		int[] sizes = { 10, 20, 10 };
		String[] paths = { "/v1/travelList", "/v1/destinationList", "/v1/rankingList" };
		for (int i = 0; i < menus.length; i++) {
			XListView list = (XListView) Browse.menu(menus[i]).findViewById(lists[i]);
			int size = sizes[i];
			until(() -> Browse.rows(list) == size);
			// Load more runs while the server is down, and settle waits for its error before the
			// store is restored.
			Tasks.serverDown(() -> {
				Browse.loadMore(list);
				Browse.settle();
			});
			// With the server back, the same tap must request page 2 again.
			Browse.loadMore(list);
			try {
				until(() -> Browse.rows(list) > size);
				assertEquals("2", TravelServer.lastForm(paths[i]).get("cur"));
			} catch (AssertionError e) {
				// The failure is recorded with the path, the row count and the last form, so all
				// three lists are checked before the test fails.
				failed.add(paths[i] + ": " + e.getMessage() + " rows " + Browse.rows(list) + " " + TravelServer.lastForm(paths[i]));
			}
		}
		assertEquals("[]", failed.toString());
	}

	/** typed on before the first suggestions came: only those for the text in the box are offered */
	@Test
	@SuppressWarnings("unchecked")
	public void suggestionsFollowTheText() throws Exception {
		MenuActivity menu = Browse.menu(1);
		EditText box = (EditText) menu.findViewById(R.id.edit_search);
		box.setText("北");
		// Both texts are set before any answer is handled, so two suggest requests can be open;
		// the list must end with the answer for the full text.
		box.setText("北京");
		Browse.settle();
		// The expected count is asked from the server directly for the same keyword.
		List<Object> expected = (List<Object>) Browse.HTTP.JSON2Map(Constants.DOMAIN + "/v1/suggest?keyword=" + URLEncoder.encode("北京", "UTF-8")).get("result");
		assertEquals(expected.size(), ((ListView) menu.findViewById(R.id.suggest_list)).getCount());
	}

	/** the favourite trips' answer, come after the user switched to destinations, leaves the destinations alone */
	@Test
	public void favouriteTripsAnswerAfterTheTabSwitch() throws Exception {
		int me = Browse.favourites()[1];
		MenuActivity menu = Browse.menu(6);
		XListView trips = (XListView) menu.findViewById(R.id.travel_list);
		XListView places = (XListView) menu.findViewById(R.id.scenic_list);
		until(() -> Browse.rows(trips) == 1);
		menu.findViewById(R.id.btn_favorite_scenic).performClick();
		until(() -> Browse.rows(places) == 1);
		menu.findViewById(R.id.btn_favorite_travel).performClick();
		// Under the lock, the trips refresh is started and the tab switches to destinations before
		// the refresh is answered.
		synchronized (TravelServer.store()) {
			trips.startRefresh();
			menu.findViewById(R.id.btn_favorite_scenic).performClick();
		}
		Browse.settle();
		// The late trips answer left the cached favourite destination as destination 3.
		assertEquals(3, DBUtils.findFavoriteScenicListbyId(me).get(0).get("destinationId"));
		places.performItemClick(null, 1, 0);
		assertEquals(3, shadowOf(menu).getNextStartedActivity().getIntExtra("scenicId", 0));
	}
}
