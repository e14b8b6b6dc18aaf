/*
 * Drives the note-writing, Drafts, comment and note-viewing screens under Robolectric against a
 * stub server, and checks what they store locally, send or show. Each test first gets a fresh
 * server, cleared local tables and a user with an open trip from Notes. It then builds screens
 * with Robolectric, sets the network state and location fixes, and asserts on views, drafts in
 * DBUtils, notifications, message strips and the server's store. Background work is waited for
 * with Notes.await, which idles the main looper until a condition holds.
 */
package com.telmefen.android.notes;

import static com.telmefen.android.notes.Notes.app;
import static com.telmefen.android.notes.Notes.await;
import static com.telmefen.android.notes.Notes.fix;
import static com.telmefen.android.notes.Notes.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telmefen.android.R;
import com.telmefen.android.activity.CommentActivity;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.DraftActivity;
import com.telmefen.android.activity.NoteActivity;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.UserDefaults;

import stubserver.TravelServer;

/** The rules and error paths the notes jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

	/** Offline, or on Wi-Fi-only away from Wi-Fi, a note is kept as a draft (status 3) and the user is told so. */
	@Test
	public void noteWithoutUsableNetworkIsKeptAsDraft() {
		// userWithTrip returns {userId, travelId}: trip[0] keys the drafts, and trip[1] opens the
		// note screen.
		int[] trip = Notes.userWithTrip("traveller");
		Notes.offline();
		assertEquals("没有网络，已存为草稿", sendOnTripMap(trip, "山里没信号"));
		// Connected again, but on a mobile network, so only the Wi-Fi-only setting below keeps the
		// note back.
		Notes.online(false);
		UserDefaults.keepTravelSetting(app(), 0); // notes on Wi-Fi only
		assertEquals("不在Wi-Fi下，已存为草稿", sendOnTripMap(trip, "流量贵"));
		// Both sends were kept as drafts: one offline, one on mobile with the Wi-Fi-only setting.
		assertEquals(2, DBUtils.findDraftCountByUserId(trip[0]));
		assertEquals(3, DBUtils.findDraftListByUserId(trip[0]).get(0).get("status"));
		// The stub server received neither note.
		assertTrue(TravelServer.store().notes.isEmpty());
	}

	/**
	 * Writes one note from the trip map screen, sends it and returns the ticker text of the first
	 * notification listed, which is how the send path tells the user the outcome.
	 */
	private static String sendOnTripMap(int[] trip, String text) {
		CreateNoteActivity write = Robolectric.buildActivity(CreateNoteActivity.class, Notes.fromTripMap(trip[1])).setup().get();
		// The fix comes after setup because give first drains the service requests the screen made
		// while starting, then feeds the one shared LocationService.
		fix(30.6574, 104.0658);
		((EditText) write.findViewById(R.id.travel_name)).setText(text);
		write.findViewById(R.id.btn_send).performClick();
		// Sending finishes the screen whether the note went out or became a draft.
		assertTrue(write.isFinishing());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().get(0).tickerText.toString();
	}

	/** Sending needs a place, and 1 to 140 characters; the counter shows what is left, or the excess in red. */
	@Test
	public void sendNeedsAPlaceAndAtMost140Characters() {
		int[] trip = Notes.userWithTrip("counter");
		CreateNoteActivity write = Robolectric.buildActivity(CreateNoteActivity.class, Notes.fromTripMap(trip[1])).setup().get();
		EditText content = (EditText) write.findViewById(R.id.travel_name);
		View send = write.findViewById(R.id.btn_send);
		content.setText("早");
		// Text alone is not enough: with no place yet the send button stays disabled.
		assertFalse(send.isEnabled()); // no place yet
		fix(30.6574, 104.0658);
		content.setText("早安");
		assertTrue(send.isEnabled());
		// The counter shows 140 minus the length: the two-character text leaves 140 - 2 = 138.
		assertEquals("138", text(write, R.id.text_num));
		// 150 copies of one character, built by replacing the zero chars of a new char array.
		content.setText(new String(new char[150]).replace('\0', '字'));
		assertFalse(send.isEnabled());
		// Over the limit the counter shows the excess, 150 - 140 = 10, and send is disabled.
		assertEquals("10", text(write, R.id.text_num));
	}

	/** Cancelling a begun note and choosing not to keep it leaves no draft. */
	@Test
	public void discardedNoteLeavesNoDraft() {
		int[] trip = Notes.userWithTrip("quitter");
		CreateNoteActivity write = Robolectric.buildActivity(CreateNoteActivity.class, Notes.fromTripMap(trip[1])).setup().get();
		((EditText) write.findViewById(R.id.travel_name)).setText("算了");
		// Cancel opens a page asking whether to keep the note; tapping its do-not-save button in
		// the page's host discards the text.
		write.findViewById(R.id.btn_cancel).performClick();
		Notes.tap(Notes.page(write).getWindow().getDecorView(), "不保存");
		assertEquals(0, DBUtils.findDraftCountByUserId(trip[0]));
	}

	/** A draft deleted in Drafts is gone; with none left the screen says so. */
	@Test
	public void draftDeletedInDrafts() {
		int[] trip = Notes.userWithTrip("tidy");
		// A draft stored straight into the local database, so the Drafts screen starts with one
		// row.
		DBUtils.insertDraft(4711, trip[0], trip[1], 0, "旧草稿", "", "天府广场", "成都", "", 30.6574, 104.0658, 2, 0);
		DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
		ListView list = (ListView) drafts.findViewById(R.id.list_draft);
		// Without idling, the ListView has no child rows yet and getChildAt(0) would be null.
		shadowOf(Looper.getMainLooper()).idle(); // the list lays out its rows
		// Manager mode shows a delete button on each row.
		drafts.findViewById(R.id.btn_draft_manager).performClick();
		View delete = list.getChildAt(0).findViewById(R.id.travel_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The database delete happens after the row's fold animation, so the looper clock is
		// advanced in 100 ms steps until the count reaches 0.
		await(() -> { // the row folds away first
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return DBUtils.findDraftCountByUserId(trip[0]) == 0;
		});
		// With no drafts left, the empty-list tip is shown.
		assertEquals(View.VISIBLE, drafts.findViewById(R.id.no_draft_tip).getVisibility());
	}

	/** Drafts opened with none; a draft kept meanwhile shows when the screen comes back. */
	@Test
	public void draftsOpenedEmptyShowADraftKeptLater() {
		int[] trip = Notes.userWithTrip("later");
		ActivityController<DraftActivity> drafts = Robolectric.buildActivity(DraftActivity.class).setup();
		assertEquals(View.VISIBLE, drafts.get().findViewById(R.id.no_draft_tip).getVisibility());
		// The screen is paused before the insert, so the new draft can only reach the list through
		// the resume path.
		drafts.pause();
		DBUtils.insertDraft(4712, trip[0], trip[1], 0, "路上", "", "天府广场", "成都", "", 30.6574, 104.0658, 2, 0);
		drafts.resume();
		ListView list = (ListView) drafts.get().findViewById(R.id.list_draft);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, drafts.get().findViewById(R.id.no_draft_tip).getVisibility());
		// The adapter now holds exactly the one draft kept while the screen was paused.
		assertEquals(1, list.getAdapter().getCount());
	}

	/** A draft sent from the editor: back in Drafts the list stays locked and says it is sending. */
	@Test
	public void draftBeingSentStaysLockedBackInDrafts() {
		int[] trip = Notes.userWithTrip("sender");
		DBUtils.insertDraft(4713, trip[0], trip[1], 0, "快发出去", "", "天府广场", "成都", "", 30.6574, 104.0658, 2, 0);
		ActivityController<DraftActivity> drafts = Robolectric.buildActivity(DraftActivity.class).setup();
		ListView list = (ListView) drafts.get().findViewById(R.id.list_draft);
		// Clicking the first row starts the editor for a result; the adapter builds a fresh row
		// view to stand in for the clicked one.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowActivity.IntentForResult open = shadowOf(drafts.get()).getNextStartedActivityForResult();
		// Pausing before the result arrives matches Android, which delivers activity results
		// before onResume.
		drafts.pause();
		// the editor sends the draft and hands its id back, as CreateNoteActivity does
		shadowOf(drafts.get()).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("draftId", 4713));
		drafts.resume();
		// The returned draftId marks that draft as sending: the title shows the sending text and
		// the whole list is disabled.
		assertEquals("正在后台发送…", text(drafts.get(), R.id.draft_title));
		assertFalse(list.isEnabled());
	}

	/** In manager mode, after a delete, the rows scrolled into view show their delete button and none is blank. */
	@Test
	public void managerModeAndADeleteHoldForRowsScrolledIntoView() {
		int[] trip = Notes.userWithTrip("many");
		// Fifteen drafts with ids 4721 to 4735, more than one screen holds, so scrolling recycles
		// row views.
		for (int i = 1; i <= 15; i++) {
			DBUtils.insertDraft(4720 + i, trip[0], trip[1], 0, "草稿" + i, "", "天府广场", "成都", "", 30.6574, 104.0658, 2, 0);
		}
		DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
		ListView list = (ListView) drafts.findViewById(R.id.list_draft);
		shadowOf(Looper.getMainLooper()).idle();
		drafts.findViewById(R.id.btn_draft_manager).performClick();
		// Deletes the first row while in manager mode.
		list.getChildAt(0).findViewById(R.id.travel_item_delete).performClick();
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// One of the fifteen is gone once the count reaches 14.
			return DBUtils.findDraftCountByUserId(trip[0]) == 14;
		});
		// Two setSelection jumps, each followed by layout, so the rows shown at the end are built
		// from views already used for other positions.
		for (int position : new int[] { 7, 14 }) { // scrolled down in two steps: the second reuses the first rows
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Shows that the list did scroll past the first rows.
		assertTrue(list.getFirstVisiblePosition() > 7);
		for (int i = 0; i < list.getChildCount(); i++) {
			// No recycled row stays hidden from the folded delete, and each still shows its delete
			// button.
			assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.travel_item_delete).getVisibility());
		}
	}

	/** A comment must not be empty, contain emoji or exceed 140 characters; nothing is sent then. */
	@Test
	public void commentIsCheckedBeforeSending() {
		int[] trip = Notes.userWithTrip("critic");
		// A note without a photo on the server; its id and the trip id open the comment screen.
		int noteId = Notes.note(trip[0], trip[1], "面", false);
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class,
				new Intent(app(), CommentActivity.class).putExtra("noteId", noteId).putExtra("travelId", trip[1])).setup().get();
		// Whitespace only counts as empty.
		assertEquals("请输入评论内容", comment(screen, "   "));
		// The text ends in a surrogate pair, a character outside the Basic Multilingual Plane,
		// which the check rejects as emoji.
		assertEquals("评论不能包含表情", comment(screen, "好吃\uD83D\uDE00"));
		// 141 characters, one over the limit.
		assertEquals("评论不能超过140字", comment(screen, new String(new char[141]).replace('\0', '好')));
		// None of the three rejected comments reached the server.
		assertTrue(TravelServer.store().comments.isEmpty());
	}

	/**
	 * Types the text, taps send and returns the message strip the screen then shows; it is read at
	 * once, without await, so the check must answer synchronously.
	 */
	private static String comment(CommentActivity screen, String text) {
		((EditText) screen.findViewById(R.id.comment_content)).setText(text);
		screen.findViewById(R.id.btn_send).performClick();
		return Notes.appMsg(screen);
	}

	/** A note that is gone, or another user's private note, is reported as not found. */
	@Test
	public void missingOrOthersPrivateNoteIsNotFound() {
		// trip rather than userWithTrip: the owner exists on the server but is not logged in on
		// this device.
		int[] trip = Notes.trip("owner");
		int noteId = Notes.note(trip[0], trip[1], "秘密", false);
		// Marks the owner's note private on the server before another user logs in.
		Notes.post("notePrivate", "noteId", noteId, "type", 1);
		Notes.login("stranger");
		// noteId + 1 is no note: trip reset the server, which holds only the note just made, and
		// that note has the highest id.
		NoteActivity missing = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId + 1, trip[1])).setup().get();
		await(() -> "内容不存在或已删除".equals(Notes.appMsg(missing)));
		// With nothing loaded, the like view stays disabled.
		assertFalse(missing.findViewById(R.id.like_view).isEnabled());
		NoteActivity secret = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		await(() -> "内容不存在或已删除".equals(Notes.appMsg(secret)));
		// The content of the private note is never filled in for the other user.
		assertEquals("", text(secret, R.id.note_content));
	}
}
