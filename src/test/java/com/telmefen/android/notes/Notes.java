/*
 * Gives the notes tests their shared setup and actions: a reset stub server with a user and an
 * open trip, network state set through Robolectric's ConnectivityManager shadow, GPS fixes fed to
 * one LocationService, intents as the app's screens open each other, and logins through a ShareSDK
 * Sina Weibo account. Screens and pages the app starts are built by hand from the intents the
 * shadows record, and ShareSDK pages run inside FakeActivityHost. The app's AsyncTasks run on real
 * threads, so tests wait with await, which idles the main looper between polls. Server calls go
 * through the app's own HttpUtils to Constants.DOMAIN.
 */
package com.telmefen.android.notes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.FakeActivityHost;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.telmefen.android.R;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.LanucherActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NoteActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.utils.DBHelper;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.LoginPlatformActionListener;
import com.telmefen.android.utils.UserDefaults;

import stubserver.TravelServer;

/** What the notes tests share: a user with an open trip, the network, location fixes, waiting for the app's tasks. */
final class Notes {
	/**
	 * The application Robolectric made for the running test; each test gets a new one.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh server, a user logged in on this device ("sina-" + name) and an open trip of that user: {userId, travelId}. */
	static int[] userWithTrip(String name) {
		int[] trip = trip(name);
		// keepUser stores the login in the app's preferences, so the screens treat this user as
		// logged in.
		UserDefaults.keepUser(app(), trip[0], name, "", 0);
		return trip;
	}

	/** A fresh server with a user (not logged in here) and an open trip of that user: {userId, travelId}. */
	static int[] trip(String owner) {
		// The server is started and then reset, so each test begins with an empty store whatever
		// earlier tests left.
		TravelServer.start();
		TravelServer.reset();
		// The local database keeps rows from earlier tests; without this, old drafts and cached
		// notes would leak into counts such as findDraftCountByUserId.
		for (String table : new String[] { "note", "travel", "draft" }) {
			DBHelper.getInstance().getWritableDatabase().delete(table, null, null); // the app's cache of the last server
		}
		// Wi-Fi by default, so the network holds nothing back.
		online(true);
		int userId = user(owner);
		// The trip is made through the web API, and its id is read from the "travel" map of the
		// reply.
		Map<String, Object> travel = post("travelSave", "userId", userId, "travelId", 0, "title", owner + "的旅行");
		return new int[] { userId, (Integer) ((Map<?, ?>) travel.get("travel")).get("id") };
	}

	/** A user logged in on this device. */
	static int login(String name) {
		int userId = user(name);
		UserDefaults.keepUser(app(), userId, name, "", 0);
		return userId;
	}

	/**
	 * Sets a Sina Weibo account on ShareSDK, which the login flow reads as the authorised user;
	 * its id carries the same "sina-" prefix that user sends.
	 */
	private static void account(String name) {
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "sina-" + name);
		account.put("name", name);
		account.put("location", "成都");
		account.put("avatar_large", "");
		ShareSDK.setAccount(SinaWeibo.NAME, account);
	}

	/** Logs in from the login sheet the screen just showed, with a Sina Weibo account of this name. */
	static void loginOnSheet(Activity screen, String name) {
		account(name);
		tap(page(screen).getWindow().getDecorView(), "新浪微博");
		// The login is done once the app has stored a user id above 0.
		await(() -> UserDefaults.getUser(app()) > 0);
		// Clearing the account keeps a later login from reusing it.
		ShareSDK.setAccount(SinaWeibo.NAME, null);
	}

	/** Logs in as the login sheet does (Sina Weibo account of this name): the app then keeps the user's open trip. */
	static void signIn(String name) {
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals but must still set a flag.
		final boolean[] done = new boolean[1];
		account(name);
		Platform sina = ShareSDK.getPlatform(app(), SinaWeibo.NAME);
		sina.setPlatformActionListener(new LoginPlatformActionListener(app(), new LoginPlatformActionListener.OnLoginListener() {
			public void callback() {
				done[0] = true;
			}

			// Errors and cancels set nothing, so await times out after 10 s and fails the test.
			public void onError() {
			}

			public void onCancel() {
			}
		}));
		// showUser starts the platform's user lookup, which reports to the listener; its callback
		// sets the flag.
		sina.showUser(null);
		await(() -> done[0]);
	}

	/** The app from its launcher: the splash, then the MenuActivity it starts. */
	static MenuActivity launch() {
		Activity launcher = Robolectric.buildActivity(LanucherActivity.class).setup().get();
		// The splash waits 1.5 s of looper time before it starts MenuActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// getNextStartedActivity takes the intent the launcher sent, and MenuActivity is built
		// from it.
		return Robolectric.buildActivity(MenuActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	/** Posts to the web API as the app does (e.g. another user's comment). */
	static Map<String, Object> post(String path, Object... pairs) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// pairs alternate name and value, so post("notePrivate", "noteId", 7, "type", 1) sends
		// noteId=7 and type=1. An odd count throws ArrayIndexOutOfBoundsException, and
		// String.valueOf turns a null value into the text "null".
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair((String) pairs[i], String.valueOf(pairs[i + 1])));
		}
		// JSON2Map sends the form and parses the reply into a map.
		return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/" + path, form);
	}

	/** A user known to the server (not logged in here). */
	@SuppressWarnings("unchecked")
	static int user(String name) {
		// postUser is called with user id 0 and the "sina-" account id; the id is taken from the
		// "user" map of the reply.
		return (Integer) ((Map<String, Object>) new HttpUtils().postUser(0, "sina-" + name, "", name, "成都", "").get("user")).get("id");
	}

	/**
	 * Built once, when Notes is loaded, and reused by every photo note.
	 */
	static final String JPEG = jpeg();

	private static String jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A new TYPE_INT_RGB image has all pixels zero, so this is a small black JPEG; Base64
			// turns it into text for a data URI.
			ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			// ImageIO.write declares IOException, so it must be handled, and it fails the test
			// here.
			throw new AssertionError(e);
		}
	}

	/** A note of the trip on the server, as the app sends it; its id. */
	static int note(int userId, int travelId, String content, boolean photo) {
		// With photo false, null goes in place of the data URI.
		new HttpUtils().sendNote(content, "宽窄巷子", "美食", "104.0556", "30.6697", photo ? "data:image/jpeg;base64," + JPEG : null,
				userId, travelId, travelId, "2026-05-01 10:00:00", 0);
		// sendNote's result is not used: the new note is taken to be the highest id in the
		// server's store, which assumes ids only grow. On an empty store getAsInt throws
		// NoSuchElementException.
		return TravelServer.store().notes.keySet().stream().mapToInt(Integer::intValue).max().getAsInt();
	}

	static void online(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected network whose type, Wi-Fi or mobile, the app reads from the active network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void offline() {
		// No active network is how the app sees being offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * One LocationService built through Robolectric and shared by all fixes of a test, because the
	 * start requests the screens make are only recorded, never run.
	 */
	private static LocationService service;

	/** Starts location updates as the screens ask the service (category 1) and gives it a GPS fix. */
	static void fix(double lat, double lng) {
		give(lat, lng);
		// Idling delivers the fix to the screen that is listening.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * As fix, but runs the main looper only until the screen has taken the fix (it asks the service to stop,
	 * category 2), so the search the screen started is still to answer.
	 */
	static void fixTaken(double lat, double lng) {
		give(lat, lng);
		// Runs at most 100 main-looper tasks one at a time, checking after each whether the screen
		// has asked to stop updates.
		for (int i = 0; i < 100; i++) {
			Intent started = shadowOf(app()).getNextStartedService();
			// getNextStartedService also removes the intent, so each request is looked at only
			// once.
			if (started != null && started.getIntExtra("category", 0) == 2) {
				return;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		fail("the screen took no fix");
	}

	private static void give(double lat, double lng) {
		// getNextStartedService removes one recorded intent per call, so the empty body drains
		// them all and fixTaken then sees only requests made after this fix.
		while (shadowOf(app()).getNextStartedService() != null) {
			// the screen's own start (and stop) requests: one service serves them here
		}
		// A service built for an earlier test's application is replaced.
		if (service == null || service.getApplication() != app()) {
			service = Robolectric.buildService(LocationService.class).create().get();
		}
		// The service has to listen before the location is simulated, or the location would reach
		// no one.
		service.locationServiceStart();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// An accuracy of 10 m and the current time give a fresh, precise fix.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The note screen as a trip's timeline (TravelDetailActivity) opens it. */
	static Intent fromTimeline(int noteId, int travelId) {
		// The extras the timeline passes: type 1, user id 0 and zero share, comment and like
		// counts.
		return new Intent(app(), NoteActivity.class).putExtra("travelId", travelId).putExtra("noteId", noteId).putExtra("type", 1)
				.putExtra("travelTitle", "旅行").putExtra("userId", 0).putExtra("shareSum", 0).putExtra("commentSum", 0).putExtra("likeSum", 0);
	}

	/** The trip's timeline as a trip card opens it, once its first page of notes is shown. */
	static TravelDetailActivity timeline(int[] trip, String owner) {
		Intent open = new Intent(app(), TravelDetailActivity.class).putExtra("travelId", trip[1]).putExtra("userId", trip[0])
				.putExtra("title", owner + "的旅行").putExtra("userName", owner).putExtra("userCover", "");
		TravelDetailActivity detail = Robolectric.buildActivity(TravelDetailActivity.class, open).setup().get();
		ListView notes = (ListView) detail.findViewById(R.id.list_note);
		// More than four rows in the adapter marks the first page of notes as loaded.
		await(() -> notes.getAdapter().getCount() > 4);
		return detail;
	}

	/** Shares to Sina Weibo through the platform chooser and the edit page the screen just opened; the text offered. */
	static String share(Activity screen) {
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The first platform in the chooser is checked, then the positive button confirms it.
		chooser.getListView().setItemChecked(0, true);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity host = page(screen);
		// The FakeActivity the host shows is read from the host's private "page" field.
		Object editPage = ReflectionHelpers.getField(host, "page");
		// currentPlat is set by a background thread, so the edit page is not ready while it is
		// null.
		await(() -> ReflectionHelpers.getField(editPage, "currentPlat") != null); // the page's platform lookup thread
		String text = ((EditText) find(host.getWindow().getDecorView(), EditText.class)).getText().toString();
		((TitleLayout) find(host.getWindow().getDecorView(), TitleLayout.class)).getBtnRight().performClick();
		return text;
	}

	/** Taps a list's load-more footer. */
	static void more(ListView list) {
		// getView builds a new view for the last position, the footer, instead of taking the one
		// on screen, and clicks it.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** The note screen as the trip map's text button opens it. */
	static Intent fromTripMap(int travelId) {
		// Zero coordinates and an empty city; the tests that send then give the place with fix.
		return new Intent(app(), CreateNoteActivity.class).putExtra("travelId", travelId).putExtra("lat", 0d).putExtra("lng", 0d)
				.putExtra("city", "");
	}

	/**
	 * Android's media provider, for the camera intent: Android hands a file:// output of an app this old to the media
	 * scanner and passes on the Uri it answers (Robolectric has no media provider).
	 */
	static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers with the file Uri of the path in arg, under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Nothing to set up; the query and write methods below do nothing and return null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
	static void await(Callable<Boolean> done) {
		// A 10 s deadline in real time.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// Runs what the main looper has queued, including the results the background
				// threads posted.
				ShadowLooper.idleMainLooper();
				if (done.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					// fail throws AssertionError, an Error, so it passes the catch below
					// unchanged.
					fail("timed out");
				}
				// The pause gives the real threads time to work.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition or from an interrupted sleep becomes an
			// AssertionError.
			throw new AssertionError(e);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The latest message strip (AppMsg) the screen shows, or null. */
	static String appMsg(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// AppMsg adds its strip as the last child of the content frame; if that child has no
		// R.id.text view, the result is null.
		View text = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.text);
		return text == null ? null : ((TextView) text).getText().toString();
	}

	/** Taps the view showing this text (e.g. a button of a bottom sheet built in code). */
	static void tap(View view, String label) {
		View found = find(view, label);
		if (found == null) {
			// fail throws, so performClick is never reached with null.
			fail("no " + label);
		}
		found.performClick();
	}

	private static View find(View view, Object label) {
		// A Class label matches any view of that type; any other label is compared with a
		// TextView's text. Each view is checked before its children, so the first match in
		// depth-first order wins, and null means no match.
		if (label instanceof Class ? ((Class<?>) label).isInstance(view)
				: view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The page (FakeActivity: login, bottom sheet, share editor) that the screen just showed, in its host. */
	static Activity page(Activity screen) {
		// getNextStartedActivity takes the intent the screen sent to show the page, and the host
		// is built from it.
		return Robolectric.buildActivity(FakeActivityHost.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}
}
