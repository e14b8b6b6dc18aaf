package com.telmefen.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import com.telmefen.android.activity.LanucherActivity;
import com.telmefen.android.activity.MenuActivity;

/** Starts the app as Android does and waits for its background work. */
final class Shell {
	private Shell() {
	}

	/** idles the main looper until the condition holds (AsyncTask backgrounds run on real threads) */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** the launcher, its 1.5 s splash, then the MenuActivity it starts */
	static MenuActivity launch() {
		LanucherActivity launcher = Robolectric.buildActivity(LanucherActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(launcher.isFinishing());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MenuActivity.class, next).setup().get();
	}
}
