/*
 * Robolectric tests for the checks on the trip setting screen when it is opened for a new trip
 * (code 1, travelId 0) by a signed-in user. A helper fills title, people and cost, presses the
 * save button and settles pending work. The tests then read the message shown, the form sent to
 * the stub server, or the notification posted.
 */
package com.telmefen.android.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.telmefen.android.R;
import com.telmefen.android.activity.TravelSettingActivity;

import stubserver.TravelServer;

/** The checks and answers that starting a trip (job 1) rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTripRulesTest {

	/**
	 * Rebuilt in setUp for every test. The third test replaces it with a second screen.
	 */
	private Activity screen;

	@Before
	public void setUp() {
		Trips.freshServer();
		Trips.login("小北");
		// as My trips opens it for a new trip
		Intent intent = new Intent(Trips.app(), TravelSettingActivity.class);
		intent.putExtra("code", 1);
		intent.putExtra("travelId", 0);
		screen = Robolectric.buildActivity(TravelSettingActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		Trips.freshServer();
	}

	@Test
	public void eachBadFieldGetsItsMessageAndNothingIsSent() {
		// Bad inputs are checked in order: empty title, emoji, a 13-character title, too many
		// people, too high a cost. Each gets its own message.
		start("", "", "");
		assertEquals(text(R.string.travel_null_tip), Trips.message(screen));
		start("看海\uD83D\uDE00", "", "");
		assertEquals(text(R.string.travel_emoji_tip), Trips.message(screen));
		start("一二三四五六七八九十壹贰叁", "", "");
		assertEquals(text(R.string.travel_length_tip), Trips.message(screen));
		start("看海", "10000000", "");
		assertEquals(text(R.string.travel_people_tip), Trips.message(screen));
		start("看海", "2", "1000000");
		assertEquals(text(R.string.travel_cost_tip), Trips.message(screen));
		// None of the bad inputs may send a save or close the screen.
		assertNull(TravelServer.lastForm("/v1/travelSave"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void numbersThatDoNotCountAreMended() {
		// People 0 is sent as "1", and a negative cost is sent as an empty string.
		start("看海", "0", "-5");
		Trips.requested("/v1/travelSave");
		assertEquals("1", TravelServer.lastForm("/v1/travelSave").get("peopleNumber"));
		assertEquals("", TravelServer.lastForm("/v1/travelSave").get("cost"));
	}

	@Test
	public void aTripAlreadyOpenClosesTheProgressAndSaysSo() {
		start("看海", "", "");
		Trips.requested("/v1/travelSave");
		// Recorded forms are cleared so the next check sees only the second screen's save.
		TravelServer.store().lastForms.clear();
		Intent intent = new Intent(Trips.app(), TravelSettingActivity.class);
		intent.putExtra("code", 1);
		screen = Robolectric.buildActivity(TravelSettingActivity.class, intent).setup().get();
		start("第二趟", "", "");
		Trips.requested("/v1/travelSave");

		Dialog progress = ShadowDialog.getLatestDialog();
		// The second save must close its progress dialog and post a notification saying a trip is
		// already open. The server keeps only the first trip.
		assertFalse(progress.isShowing());
		NotificationManager notices = (NotificationManager) Trips.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(text(R.string.to_stop_travel), shadowOf(notices).getAllNotifications().get(0).tickerText.toString());
		assertTrue(TravelServer.store().travels.size() == 1);
	}

	/**
	 * Fills the three fields, presses save and settles, so the request and the screen's reply are
	 * done before the caller asserts.
	 */
	private void start(String title, String people, String cost) {
		((EditText) screen.findViewById(R.id.edit_title)).setText(title);
		((EditText) screen.findViewById(R.id.edit_num)).setText(people);
		((EditText) screen.findViewById(R.id.edit_cost)).setText(cost);
		screen.findViewById(R.id.btn_update).performClick();
		Trips.settle();
	}

	private String text(int id) {
		return screen.getString(id);
	}
}
