/*
 * Helpers for the shell tests: they start the app through its launcher, follow the activities it
 * starts, open menu screens, put a logged-in user into the stub server and read message bars,
 * dialogs and texts. await and settle move the main looper's clock forward with real time, because
 * the app's AsyncTasks run on real threads and post their results to the looper.
 */
package com.telmefen.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmefen.android.R;
import com.telmefen.android.activity.LanucherActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.utils.UserDefaults;

import stubserver.Store;
import stubserver.TravelServer;

/** Starts the app as Android does, acts on its screens and waits for its background work. */
final class Shell {
	private Shell() {
	}

	/** runs the main looper, its clock keeping pace, until the condition holds (AsyncTasks work on real threads) */
	static void await(BooleanSupplier condition) {
		// A 15 s deadline in real time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round moves the looper clock 20 ms, so delayed posts come due about as fast as
			// real time passes.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails once the deadline has passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** runs the main looper until the app's AsyncTasks are done, then 2 s more of delayed work */
	static void settle() {
		// AsyncTask's shared pool counts as idle when no task is running and none is queued.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Then 2 s more of looper time, so posts delayed after the tasks also run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** the launcher, its 1.5 s splash, then the MenuActivity it starts */
	static MenuActivity launch() {
		LanucherActivity launcher = Robolectric.buildActivity(LanucherActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// The launcher must have finished itself after the splash.
		assertTrue(launcher.isFinishing());
		return (MenuActivity) next(launcher);
	}

	/** builds the activity that from started last */
	static Activity next(Activity from) {
		return nextController(from).get();
	}

	static ActivityController<? extends Activity> nextController(Activity from) {
		// Takes the intent off the shadow's queue, so another call sees the next one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The activity class is loaded by the intent's component name and set up with that
			// intent.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** the class name of the activity that from started last */
	static String started(Activity from) {
		// This also takes the intent off the queue, so a later next(from) will not see this one.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** taps a menu item and gives the screen it shows */
	static Fragment open(MenuActivity menu, int itemId) {
		menu.findViewById(itemId).performClick();
		// Idling lets the fragment transaction run before the lookup.
		ShadowLooper.idleMainLooper();
		return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** a user known to the server who logged in before (the app keeps the login in its preferences) */
	static Store.User user(int id, String name) {
		Store.User u = new Store.User();
		u.id = id;
		u.userName = name;
		u.userCover = "http://image.travelapp.example/user/" + id + "/";
		Store st = TravelServer.store();
		// The store is locked while the user is added.
		synchronized (st) {
			st.users.put(id, u);
		}
		// Also kept in the app's preferences, so the app starts logged in as this user.
		UserDefaults.keepUser(RuntimeEnvironment.getApplication(), id, name, u.userCover, 0);
		return u;
	}

	/** the text of the message bar (AppMsg) shown last */
	static String msg(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		View last = content.getChildAt(content.getChildCount() - 1);
		// If the last child has no R.id.text view, findViewById returns null and getId throws
		// instead of asserting.
		assertEquals(R.id.text, last.findViewById(R.id.text).getId());
		return ((TextView) last.findViewById(R.id.text)).getText().toString();
	}

	/** the view showing text under root */
	static View withText(View root, String text) {
		// Depth-first, each view before its children; the first match wins, and null means none.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** the device's networks carry their type names, as a phone's do */
	static void namedNetworks() {
		for (NetworkInfo info : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo()) {
			// Each network gets "WIFI" or "MOBILE" in its private mTypeName field, set by
			// reflection according to its type.
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	/** the title of the dialog shown last */
	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was shown; String.valueOf turns a null title into "null".
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}
}
