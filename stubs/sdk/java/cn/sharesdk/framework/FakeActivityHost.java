/* Stand-in for ShareSDK's host activity of a FakeActivity page (cn.sharesdk.framework); declared in the manifest. */
package cn.sharesdk.framework;

import android.app.Activity;
import android.os.Bundle;

public class FakeActivityHost extends Activity {
	private FakeActivity page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = FakeActivity.take(getIntent());
		if (page == null) {
			// no page waits for this host (e.g. recreated after the process ended)
			super.finish();
			return;
		}
		page.activity = this;
		page.onCreate();
	}

	/** The page finishes first (it may animate out); its FakeActivity.finish closes this activity. */
	@Override
	public void finish() {
		if (page == null || page.finished) {
			super.finish();
		} else {
			page.finish();
		}
	}

	/** Back closes through the page's finish. */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (page != null) {
			page.onDestroy();
		}
		super.onDestroy();
	}
}
