/*
 * Robolectric tests that drive the main menu activity and its settings, messages, feedback and
 * login screens against the stub travel server. They check what the screens show, which forms
 * reach the server and what is kept locally. Each test seeds the server's Store with users,
 * travels, notices or seed values, and sometimes a signed-in user or local database rows. It then
 * launches the menu, clicks views and awaits the asynchronous result before asserting. The test
 * writes to the Store while holding the Store's lock, the same lock the last test holds to delay
 * the server's answer.
 */
package com.telmefen.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.telmefen.android.R;
import com.telmefen.android.activity.FeedbackActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NotificationSettingActivity;
import com.telmefen.android.fragment.FavoriteFragment;
import com.telmefen.android.fragment.HotTravelFragment;
import com.telmefen.android.fragment.MyTravelFragment;
import com.telmefen.android.fragment.NotificationFragment;
import com.telmefen.android.fragment.ScenicFragment;
import com.telmefen.android.fragment.SearchFragment;
import com.telmefen.android.fragment.SettingFragment;
import com.telmefen.android.fragment.TravelFragment;
import com.telmefen.android.fragment.UserTopFragment;
import com.telmefen.android.receiver.NotificationService;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.FocusGallery;
import com.telmefen.android.view.XListView;

import stubserver.Store;
import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
	/**
	 * Runs before every test, so no server data, local login or weibo binding carries over from an
	 * earlier test.
	 */
	@Before
	public void reset() {
		// The server is started before it is reset, so the reset always acts on a running server.
		TravelServer.start();
		TravelServer.reset();
		DBUtils.logout();
		// Both platforms are cleared in two ways: the fake account is set to null, and the
		// platform's stored authorization is removed.
		for (String name : new String[] { SinaWeibo.NAME, TencentWeibo.NAME }) {
			ShareSDK.setAccount(name, null);
			ShareSDK.getPlatform(null, name).removeAccount();
		}
	}

	/**
	 * Builds a travel owned by u with location keeping on and equal create and modify times. It
	 * stores the travel in the server's travels map by id while holding the Store lock, then
	 * returns it for callers that need it.
	 */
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

	/**
	 * With one server user and one travel, the launch should land on the hot travels fragment with
	 * menu item 4 selected, no signed-in name, banners in the gallery and exactly that travel
	 * listed.
	 */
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
		// The XListView wraps its adapter in a HeaderViewListAdapter. The wrapped count is
		// therefore 1 for the single seeded travel, while the list's own count also includes
		// headers and footers.
		Shell.await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		// Position getHeaderViewsCount() is the first data row, the one just after the headers.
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
		// The fake Sina account's id equals u.sinaId. That is what ties this login to user 7101 in
		// the assertions below.
		ShareSDK.setAccount(SinaWeibo.NAME, account);

		MenuActivity menu = Shell.launch();
		// Menu item 8 is the settings screen, where the login row lives.
		Shell.open(menu, R.id.menu_item_8);
		menu.findViewById(R.id.setting_user).performClick();
		// Clicking the login row starts a separate chooser activity, whose window holds the
		// platform buttons.
		Activity sheet = Shell.next(menu);
		Shell.withText(sheet.getWindow().getDecorView(), menu.getString(R.string.sinaweibo)).performClick();
		// The chooser finishing is taken as the sign that the login round trip is over.
		Shell.await(() -> sheet.isFinishing());

		assertEquals("小海", ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		assertEquals("http://image.travelapp.example/sina/7101/", UserDefaults.getUserHead(menu));
		assertEquals(7101, UserDefaults.getUser(menu));
		// The user id reaches the my-travel list request as a form string, not a number.
		assertEquals("7101", TravelServer.lastForm("/v1/myTravelList").get("userId"));
		assertEquals("海岛之旅", DBUtils.findTravelById(7102).get("title"));
		assertEquals(1, UserDefaults.getTravelSetting(menu)[3]);
		// After login, menu item 3 is shown and the settings login row is hidden.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_item_3).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.setting_user).getVisibility());
	}

	@Test
	public void logoutFromSettingsForgetsTheUser() {
		Shell.user(7201, "阿明");
		// A local draft for this user. Logout must delete it and hide the drafts row.
		DBUtils.insertDraft(7202, 7201, 0, 0, "草稿", "", "", "", "", 0, 0, 0, 0);
		MenuActivity menu = Shell.launch();
		assertEquals("阿明", ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		Shell.open(menu, R.id.menu_item_8);
		menu.findViewById(R.id.user_logout).performClick();
		// The login row becoming visible again marks the end of logout. Only then are the name,
		// stored user and drafts checked.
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
		// Writes 2048 zero bytes into the app's files directory, so the cache label has a size to
		// show; it is expected to end in KB.
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached.bin"))) {
			out.write(new byte[2048]);
		}
		MenuActivity menu = Shell.launch();
		Shell.open(menu, R.id.menu_item_8);
		ToggleButton tencent = (ToggleButton) menu.findViewById(R.id.btn_tencentweibo);
		// The first click binds the Tencent account and has to be awaited. The second click
		// unbinds it, and that is checked at once without waiting.
		tencent.performClick();
		Shell.await(() -> ShareSDK.getPlatform(menu, TencentWeibo.NAME).isValid());
		assertTrue(tencent.isChecked());
		tencent.performClick();
		assertFalse(ShareSDK.getPlatform(menu, TencentWeibo.NAME).isValid());

		TextView cache = (TextView) menu.findViewById(R.id.tv_cache);
		assertTrue(cache.getText().toString().endsWith("KB"));
		menu.findViewById(R.id.setting_cache).performClick();
		// An empty cache label marks the clearing as finished. A success toast must follow.
		Shell.await(() -> cache.getText().length() == 0);
		assertEquals(menu.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.setting_update).performClick();
		// With the default seed the update check finds a newer version and opens the update
		// dialog. The test that sets versionCode to 1 gets the no-update toast instead.
		Shell.await(() -> menu.getString(R.string.soft_update_title).equals(Shell.dialogTitle()));

		// rows and screens are parallel arrays: clicking rows[i] must start the activity named
		// screens[i] in the activity package.
		int[] rows = { R.id.setting_about, R.id.setting_qqGroup, R.id.setting_recommend, R.id.setting_feedback, R.id.setting_notification };
		String[] screens = { "AboutActivity", "QQGroupActivity", "RecommendActivity", "FeedbackActivity", "NotificationSettingActivity" };
		for (int i = 0; i < rows.length; i++) {
			menu.findViewById(rows[i]).performClick();
			assertEquals("com.telmefen.android.activity." + screens[i], Shell.started(menu));
		}
		menu.findViewById(R.id.setting_share).performClick();
		// The share row opens a platform dialog instead of starting an activity.
		assertEquals(menu.getString(R.string.share_plat), Shell.dialogTitle());
	}

	@Test
	public void feedbackFromSettingsReachesTheServer() {
		Shell.user(7401, "阿花");
		MenuActivity menu = Shell.launch();
		Shell.open(menu, R.id.menu_item_8);
		menu.findViewById(R.id.setting_feedback).performClick();
		Activity feedback = Shell.next(menu);
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("地图能离线就好了");
		((EditText) feedback.findViewById(R.id.feedback_email)).setText("ahua@example.com");
		feedback.findViewById(R.id.btn_send).performClick();
		// The screen finishes as soon as send is pressed, before the server has the form, which is
		// why the form is awaited.
		assertTrue(feedback.isFinishing());
		Shell.await(() -> TravelServer.lastForm("/v1/adviceSave") != null);
		assertEquals("地图能离线就好了", TravelServer.lastForm("/v1/adviceSave").get("content"));
		assertEquals("ahua@example.com", TravelServer.lastForm("/v1/adviceSave").get("contact"));
	}

	@Test
	public void feedbackNeedsTextWithoutEmojiUpTo140CharsAndAValidEmail() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText content = (EditText) feedback.findViewById(R.id.feedback_content);
		EditText email = (EditText) feedback.findViewById(R.id.feedback_email);
		// Each case is content, email and expected message. The order is empty content, an emoji
		// surrogate pair, 141 characters (one over 140), empty email, and an email without '@'.
		String[][] cases = { { "", "a@b.cn", feedback.getString(R.string.feedback_null_tip) },
				{ "好玩\uD83D\uDE00", "a@b.cn", feedback.getString(R.string.feedback_emoji_tip) },
				{ new String(new char[141]).replace('\0', '字'), "a@b.cn", feedback.getString(R.string.feedback_length_tip) },
				{ "好玩", "", "请填写您的邮箱！" }, { "好玩", "ab.cn", "邮箱格式不正确！" } };
		for (String[] c : cases) {
			content.setText(c[0]);
			email.setText(c[1]);
			feedback.findViewById(R.id.btn_send).performClick();
			assertEquals(c[2], Shell.msg(feedback));
		}
		// No bad case may close the screen or send a feedback form.
		assertFalse(feedback.isFinishing());
		assertEquals(null, TravelServer.lastForm("/v1/adviceSave"));
	}

	@Test
	public void notificationTogglesAreSavedOnTheServerAndLocally() {
		Store.User u = Shell.user(7501, "小李");
		MenuActivity menu = Shell.launch();
		Shell.open(menu, R.id.menu_item_8);
		menu.findViewById(R.id.setting_notification).performClick();
		// A controller, not just the activity, so the test can take the settings screen through
		// pause, stop and destroy itself.
		ActivityController<? extends Activity> c = Shell.nextController(menu);
		c.get().findViewById(R.id.notification_comment).performClick();
		c.get().findViewById(R.id.btn_back).performClick();
		assertTrue(c.get().isFinishing());
		// The save is only checked after the screen is destroyed. The test then expects the
		// comment toggle (index 1) to be 1 both locally and on the server's user, and index 0 to
		// stay 0.
		c.pause().stop().destroy();
		Shell.await(() -> UserDefaults.getNotificationConfig(menu)[1] == 1);
		assertEquals(1, u.config[1]);
		assertEquals(0, UserDefaults.getNotificationConfig(menu)[0]);
	}

	@Test
	public void notificationTogglesStayUnsavedWhenTheServerDoesNotApplyThem() {
		// Only the local login is set; no Store user 7601 is seeded for the server.
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), 7601, "无名", "", 0);
		ActivityController<NotificationSettingActivity> c = Robolectric.buildActivity(NotificationSettingActivity.class).setup();
		c.get().findViewById(R.id.notification_weather).performClick();
		c.get().findViewById(R.id.btn_back).performClick();
		c.pause().stop().destroy();
		// A posted system notification is the signal that the save attempt was handled. The
		// weather toggle (index 5) must still read 0 locally.
		Shell.await(() -> shadowOf((android.app.NotificationManager) c.get()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size() > 0);
		assertEquals(0, UserDefaults.getNotificationConfig(c.get())[5]);
	}

	@Test
	public void messagesShowTheBadgeListTheServersNotificationsAndOpenEachKind() {
		Shell.user(7701, "小吴");
		Store st = TravelServer.store();
		synchronized (st) {
			// Two notices of types 1 and 5, with ids 7711 and 7715 and push times differing in the
			// last second digit.
			for (int type : new int[] { 1, 5 }) {
				Store.Notice n = new Store.Notice();
				n.id = 7710 + type;
				n.userId = 7701;
				n.type = type;
				n.pushTime = "2030-01-01 00:00:0" + type;
				n.row = new HashMap<String, Object>(Map.of("id", n.id, "type", type, "title", "有人赞了你", "pushTime", n.pushTime, "noteId", 7720,
						"travelId", 7730, "travelTitle", "环湖"));
				st.notices.add(n);
			}
		}
		MenuActivity menu = Shell.launch();
		View menuBadge = menu.findViewById(R.id.menu_notification_count);
		Shell.await(() -> menuBadge.getVisibility() == View.VISIBLE);
		View hot = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		assertEquals(View.VISIBLE, hot.findViewById(R.id.menu_notification_count).getVisibility());

		assertTrue(Shell.open(menu, R.id.menu_item_7) instanceof NotificationFragment);
		assertTrue(menu.findViewById(R.id.menu_item_7).isSelected());
		ListView list = (ListView) menu.findViewById(R.id.list_notification);
		// The list must reach six data rows on top of its header and footer views.
		Shell.await(() -> list.getAdapter().getCount() == 6 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		// Showing the messages list hides the menu badge.
		assertEquals(View.GONE, menuBadge.getVisibility());
		Set<String> screens = new HashSet<String>();
		// Each data row is clicked in turn and the started activity's simple name is collected. A
		// set makes the check independent of row order, and six distinct names mean every row
		// opens a different kind of screen.
		for (int i = 0; i < 6; i++) {
			list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
			screens.add(Shell.started(menu).replace("com.telmefen.android.activity.", ""));
		}
		assertEquals(Set.of("NoteActivity", "TravelDetailActivity", "WeatherMapActivity", "EventActivity", "NewsActivity", "ScenicDetailActivity"),
				screens);
	}

	@Test
	public void draftsRowOpensAgainAfterTheBackgroundSync() {
		Store.User u = Shell.user(7801, "小赵");
		travel(u, 7802, "自驾游");
		// A local copy of the server travel 7802, so the draft below has a travel to belong to.
		DBUtils.insertTravel(7802, 7801, "小赵", "", "自驾游", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, "2024-05-01 08:00:00", null, null, 0, 0, 0,
				0, 0, null, 0, null);
		// Draft 7803 for travel 7802. Its last argument is the private status that the synced note
		// must keep.
		DBUtils.insertDraft(7803, 7801, 7802, 0, "路边小店", "", "镇上", "成都", "美食", 30.6, 104.0, 2, 1);
		// Current menu 8 makes the menu open straight on settings instead of hot travels.
		UserDefaults.setCurrentMenu(RuntimeEnvironment.getApplication(), 8);
		Shell.namedNetworks();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
		assertTrue(menu.findViewById(R.id.menu_item_8).isSelected());
		TextView sync = (TextView) menu.findViewById(R.id.draft_sync);
		assertEquals("1", ((TextView) menu.findViewById(R.id.draft_count)).getText().toString());
		// Runs the sync job directly instead of waiting for its timer.
		menu.syncJob();
		Shell.await(() -> sync.getVisibility() == View.VISIBLE);
		menu.findViewById(R.id.setting_draft).performClick();
		// While the sync label is showing, clicking the drafts row starts nothing.
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
		Shell.await(() -> sync.getVisibility() == View.GONE);
		assertEquals("路边小店", TravelServer.store().notes.values().iterator().next().content);
		assertEquals(1, TravelServer.store().notes.values().iterator().next().privateStatus); // as the draft kept it
		// Once the sync label is gone, the draft has become a server note, the count label is
		// empty, and the row opens the draft list.
		assertEquals("", ((TextView) menu.findViewById(R.id.draft_count)).getText().toString());
		menu.findViewById(R.id.setting_draft).performClick();
		assertEquals("com.telmefen.android.activity.DraftActivity", Shell.started(menu));
	}

	@Test
	public void theHalfHourlySyncEndsWithTheMainScreen() {
		Shell.user(7901, "小钱");
		// Timer threads that exist before setup, so the ones the menu starts can be told apart.
		Set<Thread> before = timers();
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
		Set<Thread> started = timers().stream().filter(t -> !before.contains(t)).collect(Collectors.toSet());
		// java.util.Timer threads are named "Timer-N" by default. Exactly one new one is expected
		// for the signed-in user.
		assertEquals(1, started.size()); // the signed-in user's sync
		menu.pause().stop().destroy();
		// Every timer thread started by this menu must end once the menu is destroyed.
		Shell.await(() -> started.stream().noneMatch(Thread::isAlive));
	}

	private static Set<Thread> timers() {
		// getAllStackTraces' key set is every live thread. Only those named like Timer threads are
		// kept.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void eachMenuItemOpensItsScreenAndIsHighlighted() {
		MenuActivity menu = Shell.launch();
		// items and screens are parallel arrays. menu_item_9 sits between items 5 and 6 and opens
		// the user top list.
		int[] items = { R.id.menu_item_1, R.id.menu_item_2, R.id.menu_item_3, R.id.menu_item_4, R.id.menu_item_5, R.id.menu_item_9,
				R.id.menu_item_6, R.id.menu_item_7, R.id.menu_item_8 };
		Class<?>[] screens = { SearchFragment.class, MyTravelFragment.class, TravelFragment.class, HotTravelFragment.class,
				ScenicFragment.class, UserTopFragment.class, FavoriteFragment.class, NotificationFragment.class, SettingFragment.class };
		// Walks from settings back to search, so the first click always moves away from the launch
		// default. After each click only the clicked item may be selected.
		for (int i = items.length - 1; i >= 0; i--) {
			assertEquals(screens[i], Shell.open(menu, items[i]).getClass());
			for (int item : items) {
				assertEquals(item == items[i], menu.findViewById(item).isSelected());
			}
		}
	}

	@Test
	public void pushShowsTheBadgeOpensTheMessagesAndBootStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
		View badge = c.get().findViewById(R.id.menu_notification_count);
		assertEquals(View.GONE, badge.getVisibility());
		// A received push shows the badge. Idling the main looper lets the broadcast be delivered
		// before the check.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, badge.getVisibility());

		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra("cn.jpush.android.ALERT", "新消息"));
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		// Opening a push starts an activity whose intent carries code 6.
		assertEquals(6, open.getIntExtra("code", 0));
		// Handing that intent to the running menu must switch it to the messages fragment.
		c.newIntent(open);
		ShadowLooper.idleMainLooper();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationFragment);
		assertTrue(c.get().findViewById(R.id.menu_item_7).isSelected());

		// Started services are cleared so the next started service can only come from the boot
		// broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void anOpenedPushStartsTheClosedAppOnTheMessagesWithTheirItemHighlighted() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("code", 6);
		// On a cold start, code 6 selects menu item 7, not item 6.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, open).setup().get();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationFragment);
		assertTrue(menu.findViewById(R.id.menu_item_7).isSelected());
		assertFalse(menu.findViewById(R.id.menu_item_6).isSelected());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void updateCheckSaysNoUpdateWhenTheVersionFileIsNotNewer() {
		Store st = TravelServer.store();
		synchronized (st) {
			((Map<String, Object>) st.seed.get("version")).put("versionCode", 1);
		}
		UserDefaults.setCurrentMenu(RuntimeEnvironment.getApplication(), 8);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.setting_update).performClick();
		Shell.await(() -> menu.getString(R.string.soft_update_no).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tencentLoginFromTheMessagesScreenKeepsTheLargeAvatar() {
		ShareSDK.setAccount(TencentWeibo.NAME, new HashMap<String, Object>(Map.of("openid", "q7901", "nick", "腾讯用户", "location", "深圳",
				"head", "http://image.travelapp.example/qq/7901")));
		// Current menu 7 opens messages with nobody signed in, and the login chooser is started
		// right away.
		UserDefaults.setCurrentMenu(RuntimeEnvironment.getApplication(), 7);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Activity sheet = Shell.next(menu);
		Shell.withText(sheet.getWindow().getDecorView(), menu.getString(R.string.tencentweibo)).performClick();
		Shell.await(() -> sheet.isFinishing());
		assertEquals("q7901", TravelServer.lastForm("/v1/login").get("qqId"));
		// The saved avatar is the account's head value with "/180" appended.
		assertEquals("http://image.travelapp.example/qq/7901/180", UserDefaults.getUserHead(menu));
		assertEquals("腾讯用户", ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
	}

	/** the messages and settings screens closed while their work runs: the answers and delayed updates are dropped */
	@Test
	public void messagesAndSettingsClosedWhileBusyDropTheirWork() throws Exception {
		Shell.user(7951, "小钱");
		Application app = RuntimeEnvironment.getApplication();
		// Each phase records its exception instead of throwing, so all three phases run and one
		// assertion reports every failure.
		List<String> failed = new ArrayList<String>();
		// the list's answer comes after the screen is closed (the server waits for the lock)
		UserDefaults.setCurrentMenu(app, 7);
		// Holding the Store lock while the menu is built and destroyed keeps the server from
		// answering until the screen is gone.
		synchronized (TravelServer.store()) {
			Robolectric.buildActivity(MenuActivity.class).setup().pause().stop().destroy();
		}
		try {
			Shell.settle();
		} catch (RuntimeException e) {
			failed.add("messages answer: " + e);
		}
		// closed right after the list was updated, before its refresh mark is stopped a second later
		ActivityController<MenuActivity> messages = Robolectric.buildActivity(MenuActivity.class).setup();
		ListView list = (ListView) messages.get().findViewById(R.id.list_notification);
		// Waits until the list has at least one data row beyond its header and footer views.
		Shell.await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		try {
			messages.pause().stop().destroy();
			Shell.settle();
		} catch (RuntimeException e) {
			failed.add("messages update: " + e);
		}
		// a big cache cleared, and the screen closed while it is being cleared
		File cached = new File(app.getFilesDir(), "cached");
		// One 2048-byte file plus 2999 empty ones, so clearing the cache takes long enough for the
		// screen to close during it.
		cached.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(cached, "0.bin"))) {
			out.write(new byte[2048]);
		}
		for (int i = 1; i < 3000; i++) {
			new FileOutputStream(new File(cached, i + ".bin")).close();
		}
		UserDefaults.setCurrentMenu(app, 8);
		ActivityController<MenuActivity> settings = Robolectric.buildActivity(MenuActivity.class).setup();
		// Advances the main looper by one second before the cache row is clicked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		settings.get().findViewById(R.id.setting_cache).performClick();
		try {
			settings.pause().stop().destroy();
			// Waits three seconds of wall time so the clearing can run on past the destroyed
			// screen.
			long end = System.currentTimeMillis() + 3000;
			Shell.await(() -> System.currentTimeMillis() > end);
		} catch (RuntimeException e) {
			failed.add("settings cache: " + e);
		}
		// An empty list prints as "[]", meaning no phase failed.
		assertEquals("[]", failed.toString());
	}
}
