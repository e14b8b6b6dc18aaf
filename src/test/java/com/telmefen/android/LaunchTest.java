/*
 * Robolectric check of the launch path. With the stub server running, LanucherActivity shows its
 * splash, creates the picture and draft folders and broadcasts a shortcut install. After its delay
 * it starts MenuActivity and finishes, and MenuActivity comes up from that intent.
 */
package com.telmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmefen.android.activity.LanucherActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.utils.Constants;

import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsSplashMakesFoldersThenStartsMenu() {
		// Started first so any requests made during activity setup reach the stub server.
		TravelServer.start();
		Activity launcher = Robolectric.buildActivity(LanucherActivity.class).setup().get();
		// The splash is the first child of the content view, and its second child must hold the
		// app name.
		ViewGroup splash = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(launcher.getString(R.string.app_name), ((TextView) splash.getChildAt(1)).getText().toString());
		assertTrue(new File(Constants.IMAGE_PATH + "/pic/").isDirectory());
		assertTrue(new File(Constants.IMAGE_PATH + "/draft/").isDirectory());
		// The shortcut install must be the first broadcast sent.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// No activity at 1400 ms but one by 1500 ms places the launcher's delay between those two
		// times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(launcher).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// MenuActivity is built from the captured intent so it sees the same extras the launcher
		// sent.
		Activity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
		assertTrue(menu.getWindow().getDecorView().isShown());
	}
}
