package com.telmefen.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.telmefen.android.R;
import com.telmefen.android.activity.FeedbackActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NotificationSettingActivity;
import com.telmefen.android.fragment.HotTravelFragment;
import com.telmefen.android.fragment.NotificationFragment;
import com.telmefen.android.fragment.SettingFragment;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.FocusGallery;
import com.telmefen.android.view.XListView;

import stubserver.Store;
import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
	private final Activity app = null;

	@Before
	public void reset() {
		TravelServer.start();
		TravelServer.reset();
		DBUtils.logout();
		for (String name : new String[] { SinaWeibo.NAME, TencentWeibo.NAME }) {
			ShareSDK.setAccount(name, null);
			ShareSDK.getPlatform(null, name).removeAccount();
		}
	}

	private static Store.Travel travel(Store.User u, int id, String title) {
		Store.Travel t = new Store.Travel();
		t.id = id;
		t.userId = u.id;
		t.title = title;
		t.locationKeepEnabled = 1;
		t.createTime = t.modifyTime = "2024-05-01 08:00:00";
		Store st = TravelServer.store();
		synchronized (st) {
			st.travels.put(t.id, t);
		}
		return t;
	}

	@Test
	public void launchOpensTheMenuShellOnHotTravelsWithBanners() {
		Store.User u = new Store.User();
		u.id = 7001;
		u.userName = "老王";
		TravelServer.store().users.put(u.id, u);
		travel(u, 7002, "川西环线");
		MenuActivity menu = Shell.launch();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HotTravelFragment);
		XListView list = (XListView) menu.findViewById(R.id.list_travel);
		Shell.await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		TextView title = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.travel_item_title);
		assertEquals("川西环线", title.getText().toString());
		assertTrue(((FocusGallery) menu.findViewById(R.id.focus_gallery)).getAdapter().getCount() > 0);
		assertEquals(menu.getString(R.string.no_login), ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		assertTrue(menu.findViewById(R.id.menu_item_4).isSelected());
	}

	@Test
	public void sinaLoginFromSettingsShowsTheUserInTheMenuAndLoadsMyTravels() {
		Store.User u = new Store.User();
		u.id = 7101;
		u.sinaId = "s7101";
		TravelServer.store().users.put(u.id, u);
		travel(u, 7102, "海岛之旅");
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "s7101");
		account.put("name", "小海");
		account.put("location", "厦门");
		account.put("avatar_large", "http://image.travelapp.example/sina/7101/");
		ShareSDK.setAccount(SinaWeibo.NAME, account);

		MenuActivity menu = Shell.launch();
		Shell.open(menu, R.id.menu_item_8);
		menu.findViewById(R.id.setting_user).performClick();
		Activity sheet = Shell.next(menu);
		Shell.withText(sheet.getWindow().getDecorView(), menu.getString(R.string.sinaweibo)).performClick();
		Shell.await(() -> sheet.isFinishing());

		assertEquals("小海", ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		assertEquals("http://image.travelapp.example/sina/7101/", UserDefaults.getUserHead(menu));
		assertEquals(7101, UserDefaults.getUser(menu));
		assertEquals("7101", TravelServer.lastForm("/v1/myTravelList").get("userId"));
		assertEquals("海岛之旅", DBUtils.findTravelById(7102).get("title"));
		assertEquals(1, UserDefaults.getTravelSetting(menu)[3]);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_item_3).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.setting_user).getVisibility());
	}

	@Test
	public void logoutFromSettingsForgetsTheUser() {
		Shell.user(7201, "阿明");
		DBUtils.insertDraft(7202, 7201, 0, 0, "草稿", "", "", "", "", 0, 0, 0, 0);
		MenuActivity menu = Shell.launch();
		assertEquals("阿明", ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		Shell.open(menu, R.id.menu_item_8);
		menu.findViewById(R.id.user_logout).performClick();
		Shell.await(() -> menu.findViewById(R.id.setting_user).getVisibility() == View.VISIBLE);
		assertEquals(menu.getString(R.string.no_login), ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		assertEquals(0, UserDefaults.getUser(menu));
		assertEquals(0, DBUtils.findDraftCountByUserId(7201));
		assertEquals(View.GONE, menu.findViewById(R.id.draft_lyout).getVisibility());
	}

	@Test
	public void settingsBindWeiboClearCacheAndOpenTheirPages() throws Exception {
		Shell.user(7301, "小周");
		ShareSDK.setAccount(TencentWeibo.NAME, new HashMap<String, Object>(Map.of("openid", "q7301", "nick", "小周")));
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached.bin"))) {
			out.write(new byte[2048]);
		}
		MenuActivity menu = Shell.launch();
		Shell.open(menu, R.id.menu_item_8);
		ToggleButton tencent = (ToggleButton) menu.findViewById(R.id.btn_tencentweibo);
		tencent.performClick();
		Shell.await(() -> ShareSDK.getPlatform(menu, TencentWeibo.NAME).isValid());
		assertTrue(tencent.isChecked());
		tencent.performClick();
		assertFalse(ShareSDK.getPlatform(menu, TencentWeibo.NAME).isValid());

		TextView cache = (TextView) menu.findViewById(R.id.tv_cache);
		assertEquals("2.00KB", cache.getText().toString());
		menu.findViewById(R.id.setting_cache).performClick();
		Shell.await(() -> cache.getText().length() == 0);
		assertEquals(menu.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.setting_update).performClick();
		Shell.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(menu.getString(R.string.soft_update_title), ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		int[] rows = { R.id.setting_about, R.id.setting_qqGroup, R.id.setting_recommend, R.id.setting_feedback, R.id.setting_notification };
		String[] screens = { "AboutActivity", "QQGroupActivity", "RecommendActivity", "FeedbackActivity", "NotificationSettingActivity" };
		for (int i = 0; i < rows.length; i++) {
			menu.findViewById(rows[i]).performClick();
			assertEquals("com.telmefen.android.activity." + screens[i], Shell.started(menu));
		}
		menu.findViewById(R.id.setting_share).performClick();
		assertEquals(menu.getString(R.string.share_plat),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
