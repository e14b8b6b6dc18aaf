package com.telmefen.android.notes;

import static com.telmefen.android.notes.Notes.app;
import static com.telmefen.android.notes.Notes.await;
import static com.telmefen.android.notes.Notes.fix;
import static com.telmefen.android.notes.Notes.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telmefen.android.R;
import com.telmefen.android.activity.AreaActivity;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.LocationActivity;
import com.telmefen.android.view.XListView;

/** The notes jobs, each through the screens as the app opens them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	/** Job 10: the destination list's province picker finds the current province, or any, or all. */
	@Test
	public void provinceIsFoundFromTheFixAndPicked() {
		// as ScenicFragment opens it
		ActivityController<AreaActivity> area = Robolectric.buildActivity(AreaActivity.class,
				new Intent(app(), AreaActivity.class)).setup();
		fix(30.6574, 104.0658); // 天府广场, 成都
		Button province = (Button) area.get().findViewById(R.id.btn_province);
		assertEquals("四川", province.getText().toString());

		province.performClick();
		ShadowActivity shadow = shadowOf(area.get());
		assertEquals(2, shadow.getResultCode());
		assertEquals("25", shadow.getResultIntent().getStringExtra("provinceId"));
		assertEquals("四川", shadow.getResultIntent().getStringExtra("province"));
		area.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the screen's 15 s location check must not outlive it
	}

	/** Job 2: the note's place picked by hand on the map list. */
	@Test
	public void placeIsPickedByHandFromTheMapList() {
		int[] trip = Notes.userWithTrip("picker");
		ActivityController<CreateNoteActivity> note = Robolectric.buildActivity(CreateNoteActivity.class,
				Notes.fromTripMap(trip[1], false)).setup();
		fix(30.6574, 104.0658); // 天府广场
		assertEquals("天府广场", text(note.get(), R.id.address));

		note.get().findViewById(R.id.address).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(note.get()).getNextStartedActivityForResult();
		ActivityController<LocationActivity> places = Robolectric.buildActivity(LocationActivity.class, new Intent(pick.intent)).setup();
		fix(30.6574, 104.0658);
		XListView list = (XListView) places.get().findViewById(R.id.location_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// the preselected place first, then the places around it, nearest first
		assertEquals("0 天府广场", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.location_name)).getText());
		assertEquals("2 人民公园", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.location_name)).getText());

		list.performItemClick(null, 3, 3);
		ShadowActivity picked = shadowOf(places.get());
		places.pause().stop().destroy();
		shadowOf(note.get()).receiveResult(pick.intent, picked.getResultCode(), picked.getResultIntent());
		note.resume();
		assertEquals("人民公园", text(note.get(), R.id.address));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the place screen's 15 s check is gone with it
	}
}
