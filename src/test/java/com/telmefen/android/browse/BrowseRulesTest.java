package com.telmefen.android.browse;

import static com.telmefen.android.browse.Browse.text;
import static com.telmefen.android.browse.Browse.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.utils.ScenicAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.XListView;

import cn.sharesdk.framework.FakeActivityHost;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

	@Before
	public void server() {
		Browse.reset();
	}

	/** B3: a trip opened without its owner (as search does) is not the logged-out viewer's own */
	@Test
	public void tripWithoutOwnerExtraOffersFavourite() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "川西自驾");
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("title", "川西自驾")).setup().get();
		until(() -> "老王".equals(text(a, R.id.travel_detail_user_name)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_favorite).getVisibility());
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
		List<Runnable> held = Browse.hold();
		ActivityController<TravelDetailActivity> a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("userId", owner).putExtra("title", "川西自驾")).setup();
		a.pause().resume(); // a call, say, while the first load runs
		Browse.release(held);
		until(() -> "老王".equals(text(a.get(), R.id.travel_detail_user_name)));
		XListView list = (XListView) a.get().findViewById(R.id.list_note);
		until(() -> list.getAdapter().getCount() == 20 + 4);
		held = Browse.hold();
		Browse.loadMore(list);
		a.pause().stop().destroy();
		Browse.release(held);
		assertEquals("2", TravelServer.lastForm("/v1/travelDetail").get("cur"));
	}

	/** a trip opened offline and left at once: the refresh header's timed stop does not outlive the screen */
	@Test
	public void tripOpenedOfflineAndLeftAtOnce() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "川西自驾");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(TravelDetailActivity.class, new Intent().putExtra("travelId", trip).putExtra("title", "川西自驾")).setup()
				.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** favouriting a trip while logged out logs in first (Sina), then saves the favourite for the new user */
	@Test
	public void favouriteLogsInFirst() throws Exception {
		int trip = Browse.trip(Browse.user("sina-owner", "老王"), "川西自驾");
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "sina-me");
		account.put("name", "小李");
		ShareSDK.setAccount(SinaWeibo.NAME, account);
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("title", "川西自驾")).setup().get();
		until(() -> a.findViewById(R.id.btn_favorite).hasOnClickListeners());
		a.findViewById(R.id.btn_favorite).performClick();
		Activity login = Robolectric.buildActivity(FakeActivityHost.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Browse.find(login.getWindow().getDecorView(), login.getString(R.string.sinaweibo)).performClick();
		until(() -> TravelServer.store().favorites.size() == 1);
		assertEquals(UserDefaults.getUser(a), TravelServer.store().favorites.get(0).userId);
	}

	/** the owner sees the manager button instead of favourite; its menu makes the trip private */
	@Test
	public void ownerMakesTripPrivate() throws Exception {
		int owner = Browse.user("sina-owner", "老王");
		int trip = Browse.trip(owner, "川西自驾");
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), owner, "老王", "", 0);
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", trip).putExtra("userId", owner).putExtra("title", "川西自驾")).setup().get();
		View manager = a.findViewById(R.id.btn_mangaer);
		until(() -> manager.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_favorite).getVisibility());
		manager.performClick();
		Activity menu = Robolectric.buildActivity(FakeActivityHost.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Browse.find(menu.getWindow().getDecorView(), a.getString(R.string.private_off)).performClick();
		until(() -> TravelServer.store().travels.get(trip).privateStatus == 1);
	}

	/** a trip the server does not have (deleted, or private to another user) shows "not found" */
	@Test
	public void missingTripSaysNotFound() throws Exception {
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class,
				new Intent().putExtra("travelId", 99).putExtra("title", "川西自驾")).setup().get();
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
		View none = (View) menu.findViewById(R.id.search_none).getParent();
		until(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, menu.findViewById(R.id.search_list).getVisibility());
		assertEquals("火星", UserDefaults.readKeyWrod(menu).get(0));
	}

	/** a description of 100 characters or more is cut to 5 lines with "show more", which expands and collapses it */
	@Test
	@SuppressWarnings("unchecked")
	public void longDescriptionShowsMore() throws Exception {
		Map<String, Object> palace = ((List<Map<String, Object>>) TravelServer.store().seed.get("destinations")).get(0);
		palace.put("description", new String(new char[120]).replace('\0', '宫'));
		ScenicDetailActivity a = Robolectric.buildActivity(ScenicDetailActivity.class, new Intent().putExtra("scenicId", 1)).setup().get();
		View more = a.findViewById(R.id.btn_detail_all);
		until(() -> more.hasOnClickListeners());
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("收起", text(a, R.id.btn_detail_all));
	}

	/** B6: a favourite row collapsed by a delete shows again when it is bound outside edit mode */
	@Test
	public void collapsedFavouriteRowShowsAgain() throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(new HashMap<String, Object>(Collections.singletonMap("destinationId", (Object) 1)));
		ScenicAdapter adapter = new ScenicAdapter(RuntimeEnvironment.getApplication(), rows);
		adapter.setEdit(true);
		FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		list.addView(row);
		row.findViewById(R.id.scenic_item_edit).performClick();
		row.findViewById(R.id.scenic_item_edit).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, row.getVisibility());
		adapter.setEdit(false);
		assertEquals(View.VISIBLE, adapter.getView(0, row, list).getVisibility());
	}
}
