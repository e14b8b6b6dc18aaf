package com.telmefen.android.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ShareActivity;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.UserDefaults;

import stubserver.TravelServer;

/** Rules the recording and the stop rest on. */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

	@Before
	public void setUp() {
		Trips.freshServer();
	}

	@After
	public void tearDown() {
		Trips.freshServer();
	}

	@Test
	public void inaccurateFixesAreNotRecordedAndOnePendingPointWaitsForTheNext() {
		int userId = Trips.serverUser("阿路");
		int travelId = Trips.serverTrip(userId, "慢行");
		Trips.login("阿路");
		Trips.startLocation();
		MenuActivity menu = Trips.launch().get();
		Trips.fix(30.25, 120.15); // the map's first fix starts the route
		Trips.fix(30.26, 120.16, 150);
		assertEquals(1, DBUtils.findUploadTravelPoint(travelId).size());

		TravelServer.store().lastForms.clear();
		menu.syncJob();
		Trips.settle();
		assertNull(TravelServer.lastForm("/v1/travelPointSave"));
	}

	@Test
	public void aPosterAlreadyOnDiskStillOpensTheShareScreen() throws IOException {
		int userId = Trips.serverUser("阿图");
		int travelId = Trips.serverTrip(userId, "旧图");
		Trips.serverStop(userId, travelId);
		Trips.login("阿图");
		MenuActivity menu = Trips.launch().get();
		String poster = "http://image.travelapp.example/share/" + String.format("%02d/00/00", travelId) + "/share.jpg";
		File file = new File(Commons.getImagePath(poster));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();

		// what the stop broadcasts once the server has ended the trip
		Intent stopped = new Intent("Intent.ACTION_STOP_MESSAGE");
		stopped.putExtra("travelId", travelId);
		menu.sendBroadcast(stopped);
		Trips.until(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent share = shadowOf(menu).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(poster, share.getStringExtra("imagePath"));
		assertEquals(0, UserDefaults.getCurrentTravel(menu));
	}
}
