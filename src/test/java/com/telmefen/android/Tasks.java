/*
 * Holds back the app's AsyncTasks and takes the stub server down for the length of a block, so a
 * test can close a screen before its work runs or make every request fail. Each hold() must be
 * followed by release(), which puts the executor back and then runs what was collected. serverDown
 * puts the store back even when the steps throw.
 */
package com.telmefen.android;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.TravelServer;

/** Test steps shared by the job tests: the app's AsyncTasks held back until a screen has gone, the server down for a while. */
public final class Tasks {

	/** steps that may throw */
	public interface Steps {
		void run() throws Exception;
	}

	/** from now on the app's AsyncTasks wait for release(), so that a screen can be paused or closed before they run */
	public static List<Runnable> hold() {
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor held::add only records each task, so nothing a screen starts after this
		// call runs until release() walks the list.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** runs the held AsyncTasks in the order started, then what they posted to the main looper */
	public static void release(List<Runnable> held) {
		// The override is cleared before the tasks run, so anything they start is not added to the
		// list while the loop below iterates it.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			task.run();
		}
		// What the tasks posted to the main thread, such as their results, runs only when the
		// looper is idled here.
		ShadowLooper.idleMainLooper();
	}

	/** runs the steps while the server answers every request with an error, as when it is down */
	public static void serverDown(Steps steps) throws Exception {
		Object store = ReflectionHelpers.getStaticField(TravelServer.class, "store");
		// The previous store is read first so the finally block can restore it; while the static
		// field is null, every request gets an error.
		ReflectionHelpers.setStaticField(TravelServer.class, "store", null);
		try {
			steps.run();
		} finally {
			ReflectionHelpers.setStaticField(TravelServer.class, "store", store);
		}
	}

	private Tasks() {
	}
}
