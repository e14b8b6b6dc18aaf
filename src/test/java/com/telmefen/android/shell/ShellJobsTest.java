package com.telmefen.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.fragment.HotTravelFragment;
import com.telmefen.android.view.FocusGallery;
import com.telmefen.android.view.XListView;

import stubserver.Store;
import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	@Before
	public void server() {
		TravelServer.start();
		TravelServer.reset();
	}

	@Test
	public void launchOpensTheMenuShellOnHotTravelsWithBanners() {
		Store st = TravelServer.store();
		synchronized (st) {
			Store.User u = new Store.User();
			u.id = 7001;
			u.userName = "老王";
			st.users.put(u.id, u);
			Store.Travel t = new Store.Travel();
			t.id = 7002;
			t.userId = u.id;
			t.title = "川西环线";
			t.createTime = t.modifyTime = "2024-05-01 08:00:00";
			st.travels.put(t.id, t);
		}
		MenuActivity menu = Shell.launch();
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag("4") instanceof HotTravelFragment);
		XListView list = (XListView) menu.findViewById(R.id.list_travel);
		Shell.await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		TextView title = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.travel_item_title);
		assertEquals("川西环线", title.getText().toString());
		assertTrue(((FocusGallery) menu.findViewById(R.id.focus_gallery)).getAdapter().getCount() > 0);
		assertEquals(menu.getString(R.string.no_login), ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		assertTrue(menu.findViewById(R.id.menu_item_4).isSelected());
	}
}
