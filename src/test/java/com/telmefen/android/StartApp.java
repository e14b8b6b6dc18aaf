/*
 * Records the launch as images rather than checking it. Native graphics mode makes drawing produce
 * real pixels, and nothing is asserted.
 */
package com.telmefen.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telmefen.android.activity.LanucherActivity;
import com.telmefen.android.activity.MenuActivity;

import stubserver.TravelServer;

/**
 * The app's start: runs the server stand-in, launches LanucherActivity as Android would, lets its
 * 1.5 s pass, sets up the MenuActivity that it started and writes a PNG of each screen under
 * target/screens/. Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TravelServer.start();
		Activity launcher = Robolectric.buildActivity(LanucherActivity.class).setup().get();
		screenshot(launcher, "1-launcher");
		// Advancing the main looper by 1500 ms lets the launcher's delayed start run, so the next
		// started activity is the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
		// Real sleeps give background threads wall-clock time to fetch, while idle runs whatever
		// they posted to the main thread; the loop waits at most 25 × 200 ms, about 5 s.
		for (int i = 0; i < 25; i++) { // lets the first page arrive from the server
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screenshot(menu, "2-main");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Measured and laid out at exactly 480×800 so every screen is drawn at the bitmap's size,
		// whatever size the test window has.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens relative to the working directory if it is missing.
		file.getParentFile().mkdirs();
		// try-with-resources closes the file even if compress throws. PNG is lossless, so the
		// quality value of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written: " + file.getAbsolutePath());
	}
}
