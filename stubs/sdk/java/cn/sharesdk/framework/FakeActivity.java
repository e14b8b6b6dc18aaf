/*
 * Stand-in for ShareSDK's FakeActivity (cn.sharesdk.framework): a page that lives in the host activity
 * FakeActivityHost. show() starts the host, which attaches the page and hands it onCreate, onDestroy and finish.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FakeActivity {
	static final String EXTRA_PAGE = "cn.sharesdk.framework.page";
	private static final HashMap<Integer, FakeActivity> WAITING = new HashMap<Integer, FakeActivity>();
	private static int lastId;

	protected Activity activity;
	boolean finished;

	public Context getContext() {
		return activity;
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	/** Closes the host activity; later calls do nothing. */
	public void finish() {
		if (!finished) {
			finished = true;
			if (activity != null) {
				activity.finish();
			}
		}
	}

	public void show(Context context, Intent i) {
		Intent intent = i == null ? new Intent() : new Intent(i);
		synchronized (WAITING) {
			WAITING.put(++lastId, this);
			intent.putExtra(EXTRA_PAGE, lastId);
		}
		finished = false;
		intent.setClass(context, FakeActivityHost.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The page that show() put in the intent, once. */
	static FakeActivity take(Intent intent) {
		synchronized (WAITING) {
			return WAITING.remove(intent.getIntExtra(EXTRA_PAGE, 0));
		}
	}
}
