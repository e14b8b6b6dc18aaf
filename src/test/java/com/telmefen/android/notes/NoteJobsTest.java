/*
 * Drives the notes screens through Robolectric the way a user would, then checks what the screens
 * show and what TravelServer.store() recorded. Notes helpers first set up users, trips and notes.
 * Each screen is built with an ActivityController and driven by clicks. Intents and results are
 * carried between screens by hand through shadowOf(...).getNextStartedActivity and receiveResult.
 * Answers that arrive asynchronously are polled with await. Tasks.hold and Tasks.release hold
 * queued work until a screen has been destroyed, which tests the late-answer paths. Across the
 * file, trip[0] is passed where a user id is expected and trip[1] where a trip id is expected.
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.telmefen.android.R;
import com.telmefen.android.Tasks;
import com.telmefen.android.activity.AreaActivity;
import com.telmefen.android.activity.CommentActivity;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.DraftActivity;
import com.telmefen.android.activity.LocationActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NoteActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.TravelHorizontalActivity;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.NoteImageDialog;
import com.telmefen.android.view.XListView;

import stubserver.Store.Act;
import stubserver.Store.Note;
import stubserver.TravelServer;

/** The notes jobs, each through the screens as the app opens them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	/** Job 10: the destination list's province picker finds the current province from the fix; picking it returns it. */
	@Test
	public void provinceIsFoundFromTheFixAndPicked() {
		// as ScenicFragment opens it
		ActivityController<AreaActivity> area = Robolectric.buildActivity(AreaActivity.class,
				new Intent(app(), AreaActivity.class)).setup();
		// The fix comes after setup, so the province button is filled in from the fix rather than
		// at creation, and it is read right after.
		fix(30.6574, 104.0658); // 天府广场, 成都
		Button province = (Button) area.get().findViewById(R.id.btn_province);
		assertEquals("四川", province.getText().toString());

		// Nothing here calls the picker for a result, so its result code and extras are read from
		// the ShadowActivity after the click finishes it.
		province.performClick();
		ShadowActivity shadow = shadowOf(area.get());
		assertEquals(2, shadow.getResultCode());
		assertEquals("25", shadow.getResultIntent().getStringExtra("provinceId"));
		assertEquals("四川", shadow.getResultIntent().getStringExtra("province"));
		area.pause().stop().destroy();
		// Moving the main looper clock 16 s passes a 15 s delay, so any callback the destroyed
		// screen still had posted runs now, inside this test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the screen's 15 s location check must not outlive it
	}

	/** Job 2: the note's place picked by hand on the map list. */
	@Test
	public void placeIsPickedByHandFromTheMapList() {
		// trip[1] is the trip id that fromTripMap takes; the same index is used with
		// store().travels elsewhere.
		int[] trip = Notes.userWithTrip("picker");
		ActivityController<CreateNoteActivity> note = Robolectric.buildActivity(CreateNoteActivity.class,
				Notes.fromTripMap(trip[1])).setup();
		fix(30.6574, 104.0658); // 天府广场
		assertEquals("天府广场", text(note.get(), R.id.address));

		note.get().findViewById(R.id.address).performClick();
		// This pops the intent and request code started by the address click; pick.intent is
		// reused below so the result answers that same request.
		ShadowActivity.IntentForResult pick = shadowOf(note.get()).getNextStartedActivityForResult();
		ActivityController<LocationActivity> places = Robolectric.buildActivity(LocationActivity.class, new Intent(pick.intent)).setup();
		// The place screen gets its own fix after its setup, and its list is checked only after
		// that.
		fix(30.6574, 104.0658);
		XListView list = (XListView) places.get().findViewById(R.id.location_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// the preselected place first, then the places around it, nearest first
		assertEquals("0 天府广场", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.location_name)).getText());
		assertEquals("2 人民公园", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.location_name)).getText());

		// Position 3 is the row asserted above as "2 人民公园", so that place is the one picked.
		list.performItemClick(null, 3, 3);
		ShadowActivity picked = shadowOf(places.get());
		// As on a device, the picker is gone before its result reaches the caller; receiveResult
		// hands over its result code and intent with the original request.
		places.pause().stop().destroy();
		shadowOf(note.get()).receiveResult(pick.intent, picked.getResultCode(), picked.getResultIntent());
		// The address is read only after resume, which follows result delivery as Android orders
		// it.
		note.resume();
		assertEquals("人民公园", text(note.get(), R.id.address));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the place screen's 15 s check is gone with it
	}

	/** Jobs 2 and 10: load-more tapped on the place list before the first fix waits for it; searches that answer after the place or province screen closed are dropped. */
	@Test
	public void placeAndProvinceScreensBeforeTheFixAndAfterClosing() {
		ActivityController<LocationActivity> places = Robolectric.buildActivity(LocationActivity.class,
				new Intent(app(), LocationActivity.class)).setup();
		XListView list = (XListView) places.get().findViewById(R.id.location_list);
		// Load-more is pressed before any fix exists; the assertion after the fix shows that the
		// first row still holds the fixed place, so the early request waited for it.
		Notes.more(list);
		fix(30.6574, 104.0658); // 天府广场
		assertEquals("0 天府广场", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.location_name)).getText());
		places.pause().stop().destroy();

		ActivityController<LocationActivity> closed = Robolectric.buildActivity(LocationActivity.class,
				new Intent(app(), LocationActivity.class)).setup();
		// fixTaken is used instead of fix, and each screen is destroyed right after it, so the
		// searches started from the fix can only answer once the screen is closed.
		Notes.fixTaken(30.6574, 104.0658);
		closed.pause().stop().destroy();
		ActivityController<AreaActivity> area = Robolectric.buildActivity(AreaActivity.class,
				new Intent(app(), AreaActivity.class)).setup();
		Notes.fixTaken(30.6574, 104.0658);
		area.pause().stop().destroy();
		// Idling delivers those late answers. The test passes only if handling them on the
		// destroyed screens throws nothing.
		ShadowLooper.idleMainLooper(); // the answers
	}

	/** Job 4: a note with its text, photo, place and tag; likes, comments and shares tabs page by page; the photo full screen. */
	@Test
	public void noteShowsItsContentAndPagedTabs() {
		int[] trip = Notes.trip("owner");
		int noteId = Notes.note(trip[0], trip[1], "兔头很辣", true);
		int eater = Notes.user("eater");
		// Eleven comments are one more than a page: the first load shows 10, and load-more brings
		// the 11th.
		for (int i = 1; i <= 11; i++) {
			Notes.post("noteCommentSave", "noteId", noteId, "userId", eater, "content", "第" + i + "条");
		}
		// One like, so the likes tab later has exactly one row.
		Notes.post("noteScoreSave", "noteId", noteId, "userId", eater, "status", 0);
		Notes.login("reader");
		final NoteActivity note = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		final XListView list = (XListView) note.findViewById(R.id.note_list);
		// Worked count: 2 headers + 10 comments + 2 footers = 14 adapter rows.
		await(() -> list.getAdapter().getCount() == 2 + 10 + 2); // two headers, the first page of comments, two footers
		assertEquals("11 评论", text(note, R.id.btn_list_comment));
		assertEquals("兔头很辣", text(note, R.id.note_content));
		assertEquals("成都.宽窄巷子", text(note, R.id.note_address));
		assertEquals("美食", text(note, R.id.note_tag_text));
		assertEquals(View.VISIBLE, note.findViewById(R.id.note_image).getVisibility());

		Notes.more(list);
		// After load-more: 2 + 11 + 2 = 15.
		await(() -> list.getAdapter().getCount() == 2 + 11 + 2);
		note.findViewById(R.id.btn_list_score).performClick();
		// Switching to the likes tab replaces the comment rows with the single like: 2 + 1 + 2 =
		// 5.
		await(() -> list.getAdapter().getCount() == 2 + 1 + 2);
		assertEquals("1 赞", text(note, R.id.btn_list_score));

		note.findViewById(R.id.note_image).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoteImageDialog);
	}

	/** Job 5: like on a trip's timeline right after logging in there, then unlike; like and unlike on the note itself. */
	@Test
	public void likeAndUnlikeOnTheTimelineAfterLoginAndOnTheNote() {
		int[] trip = Notes.trip("owner");
		int noteId = Notes.note(trip[0], trip[1], "日落", false);
		// A like that already exists before anyone logs in, so the timeline starts at 1 and the
		// new like is the second one stored.
		Notes.post("noteScoreSave", "noteId", noteId, "userId", Notes.user("fan"), "status", 0);
		TravelDetailActivity detail = Notes.timeline(trip, "owner");
		ListView timeline = (ListView) detail.findViewById(R.id.list_note);
		// The row at adapter position 2 is kept and reused below, so its like_sum view is the one
		// polled.
		View row = timeline.getAdapter().getView(2, null, timeline);
		row.findViewById(R.id.like_view).performClick();
		// The like was tapped while logged out. Logging in on the sheet lets the like go through,
		// so the count reaches 2 and likes.get(1) belongs to the new user.
		Notes.loginOnSheet(detail, "liker");
		int liker = UserDefaults.getUser(app());
		await(() -> "2".equals(((TextView) row.findViewById(R.id.like_sum)).getText().toString()));
		assertEquals(liker, TravelServer.store().likes.get(1).userId);

		// Passing row back as the convert view rebinds it to the current like state before the
		// second tap, which must unlike rather than like again.
		timeline.getAdapter().getView(2, row, timeline); // shown again (scrolled back)
		row.findViewById(R.id.like_view).performClick();
		await(() -> "1".equals(((TextView) row.findViewById(R.id.like_sum)).getText().toString()));
		// Only the first like remains after the unlike.
		assertEquals(1, TravelServer.store().likes.size());

		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		// The note screen starts from the stored count: the first like only.
		await(() -> "1 赞".equals(text(note, R.id.btn_list_score)));
		note.findViewById(R.id.like_view).performClick();
		await(() -> "2 赞".equals(text(note, R.id.btn_list_score)));
		note.findViewById(R.id.like_view).performClick();
		await(() -> "1 赞".equals(text(note, R.id.btn_list_score)));
		// Like then unlike on the note leaves the store where it started, with one like.
		assertEquals(1, TravelServer.store().likes.size());
	}

	/** Job 6: comment on a note, reply to another's comment, delete one's own comment. */
	@Test
	public void commentReplyAndDeleteOwnComment() {
		int[] trip = Notes.trip("owner");
		int noteId = Notes.note(trip[0], trip[1], "火锅", false);
		// Stored before any other comment, so comments.get(0) is this one.
		Notes.post("noteCommentSave", "noteId", noteId, "userId", Notes.user("eater"), "content", "辣吗");
		int me = Notes.login("guest");
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		ListView list = (ListView) note.findViewById(R.id.note_list);
		await(() -> "1 评论".equals(text(note, R.id.btn_list_comment)));

		note.findViewById(R.id.btn_comment).performClick();
		comment(note, "很香");
		await(() -> "2 评论".equals(text(note, R.id.btn_list_comment)));
		// Newest first under the two rows before the comments: position 2 is my new comment and
		// position 3 is the earlier one.
		View eaters = list.getAdapter().getView(3, null, list); // newest first: mine, then the eater's
		assertEquals("@eater", ((TextView) eaters.findViewById(R.id.comment_user_name)).getText().toString());
		// The reply button opens the comment screen again; comment() takes the next started
		// intent, so each call takes the screen its own click opened.
		eaters.findViewById(R.id.comment_user_reply).performClick();
		CommentActivity reply = comment(note, "不辣");
		assertEquals("回复@eater", text(reply, R.id.comment_title));
		await(() -> "3 评论".equals(text(note, R.id.btn_list_comment)));
		// Third stored comment: the earlier one, mine, then this reply, whose replyId must point
		// at comments.get(0).
		Act answer = TravelServer.store().comments.get(2);
		assertEquals(TravelServer.store().comments.get(0).id, answer.replyId);
		assertEquals(me, answer.userId);

		View mine = list.getAdapter().getView(2, null, list);
		assertEquals("我回复@eater", ((TextView) mine.findViewById(R.id.comment_user_name)).getText().toString());
		mine.findViewById(R.id.comment_user_delete).performClick();
		// Deletion asks for confirmation; the button is found by its text on the top window's
		// decor view.
		Notes.tap(Notes.page(note).getWindow().getDecorView(), "删除");
		await(() -> "2 评论".equals(text(note, R.id.btn_list_comment)));
		// The reply object itself is gone from the store, not just hidden from the count.
		assertFalse(TravelServer.store().comments.contains(answer));
	}

	/** The comment screen the note screen just opened: types the text and sends it. */
	private static CommentActivity comment(NoteActivity note, String text) {
		// getNextStartedActivity consumes the intent, so a second call finds the next screen the
		// note screen opened.
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, shadowOf(note).getNextStartedActivity()).setup().get();
		((EditText) screen.findViewById(R.id.comment_content)).setText(text);
		screen.findViewById(R.id.btn_send).performClick();
		// Sending is finished once the screen is finishing. The screen is returned so callers can
		// check its title, as the reply check does.
		await(() -> screen.isFinishing());
		return screen;
	}

	/** Job 7: the owner makes a note private, public again, then deletes it. */
	@Test
	public void ownerMakesTheNotePrivateThenPublicAndDeletesIt() {
		// Unlike Notes.trip, the creator here is the current user, which is why the owner's edit
		// button appears once the note has loaded.
		int[] trip = Notes.userWithTrip("owner");
		int noteId = Notes.note(trip[0], trip[1], "私房菜", false);
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		await(() -> note.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
		ownerMenu(note, "设为私密");
		// The menu choices map to privateStatus 1 for private and 0 for public.
		await(() -> TravelServer.store().notes.get(noteId).privateStatus == 1);
		ownerMenu(note, "设为公开");
		await(() -> TravelServer.store().notes.get(noteId).privateStatus == 0);
		ownerMenu(note, "删除");
		await(() -> note.isFinishing());
		// After deleting, the screen finishes and the note's key is gone from the store.
		assertFalse(TravelServer.store().notes.containsKey(noteId));
	}

	/**
	 * Opens the owner's menu with the edit button and taps the entry by its text on the top page's
	 * window.
	 */
	private static void ownerMenu(NoteActivity note, String choice) {
		note.findViewById(R.id.btn_edit).performClick();
		Notes.tap(Notes.page(note).getWindow().getDecorView(), choice);
	}

	/** Job 9: share a note from the note screen and from the trip's timeline; each share is recorded as a share. */
	@Test
	public void shareFromTheNoteAndFromTheTimeline() {
		int[] trip = Notes.trip("owner");
		int noteId = Notes.note(trip[0], trip[1], "熊猫", false);
		int me = Notes.login("sharer");
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		await(() -> "0 评论".equals(text(note, R.id.btn_list_comment)));
		note.findViewById(R.id.btn_share).performClick();
		// The share text is checked by its start only; Notes.share returns it after the share
		// button is tapped.
		assertTrue(Notes.share(note).startsWith("我分享了@owner 的[owner的旅行]中在成都的精彩内容"));
		await(() -> "1 分享".equals(text(note, R.id.btn_list_share)));
		assertEquals(me, TravelServer.store().shares.get(0).userId);
		// The local cache counts the share under shareSum and leaves commentSum at 0, even though
		// the comments tab is the one open.
		Map<String, Object> cached = DBUtils.selectNote(noteId); // counted as a share, not on the open comments tab
		assertEquals(1, cached.get("shareSum"));
		assertEquals(0, cached.get("commentSum"));

		TravelDetailActivity detail = Notes.timeline(trip, "owner");
		ListView timeline = (ListView) detail.findViewById(R.id.list_note);
		// The share button on the timeline row at position 2 shares the same note a second time.
		timeline.getAdapter().getView(2, null, timeline).findViewById(R.id.btn_note_share_lay).performClick();
		Notes.share(detail);
		// Both shares are recorded, one from each screen.
		await(() -> TravelServer.store().shares.size() == 2);
	}

	/** Job 8: the trip's photos side by side: "n/total", swipe, the next page, the owner's cover, a visitor's album. */
	@Test
	public void photoPagerSwipesLoadsMoreSetsCoverAndSaves() {
		int[] trip = Notes.userWithTrip("owner");
		// Twenty-one photo notes: one more than the first page the pager loads.
		for (int i = 1; i <= 21; i++) {
			Notes.note(trip[0], trip[1], "照片" + i, true);
		}
		TravelHorizontalActivity pager = photos(trip);
		// Opening from the first timeline photo starts at item 0, which is shown as 1/21.
		assertEquals("1/21", text(pager, R.id.tv_cur));
		pager.findViewById(R.id.btn_cover).performClick();
		await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// The owner's cover button sets the trip's stored cover to the first photo's image address
		// and shows a success toast.
		assertEquals(TravelServer.store().travels.get(trip[1]).cover, "http://image.travelapp.example/note/1/");

		ViewPager photos = (ViewPager) pager.findViewById(R.id.pager);
		photos.setCurrentItem(1);
		assertEquals("2/21", text(pager, R.id.tv_cur));
		// Items 0 to 19 are the first 20, so item 19 is the last loaded; reaching it asks for the
		// next page, and the count grows to 21.
		photos.setCurrentItem(19); // the last one of the first page: the next page comes
		await(() -> photos.getAdapter().getCount() == 21);
		// Item 19 is shown as 20/21, because the shown number is the index plus one.
		assertEquals("20/21", text(pager, R.id.tv_cur));

		Notes.login("visitor");
		TravelHorizontalActivity visit = photos(trip);
		// Logged in as someone else, the cover button is gone but saving to the album still works.
		assertEquals(View.GONE, visit.findViewById(R.id.btn_cover).getVisibility());
		visit.findViewById(R.id.btn_album).performClick();
		await(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The owner sets the cover and swipes to the next page, then closes the pager before either answer. */
	@Test
	public void photoPagerClosedBeforeItsAnswersKeepsTheCover() {
		int[] trip = Notes.userWithTrip("owner");
		for (int i = 1; i <= 21; i++) {
			Notes.note(trip[0], trip[1], "照片" + i, true);
		}
		TravelDetailActivity detail = Notes.timeline(trip, "owner");
		ListView timeline = (ListView) detail.findViewById(R.id.list_note);
		timeline.getAdapter().getView(2, null, timeline).findViewById(R.id.note_image).performClick();
		ActivityController<TravelHorizontalActivity> pager = Robolectric.buildActivity(TravelHorizontalActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		// From here on, queued work is kept in held instead of running, so both requests below are
		// still pending when the pager is destroyed.
		List<Runnable> held = Tasks.hold();
		pager.get().findViewById(R.id.btn_cover).performClick();
		((ViewPager) pager.get().findViewById(R.id.pager)).setCurrentItem(19); // the next page is asked for
		pager.pause().stop().destroy();
		Tasks.release(held);
		// Exactly two pieces of work were held: the cover request and the next-page request.
		assertEquals(2, held.size());
		// Even though the pager was closed before the answer, the cover still reaches the local
		// travel cache.
		assertEquals("http://image.travelapp.example/note/1/", DBUtils.findTravelById(trip[1]).get("cover"));
	}

	/** The note screen closed while its note is on the way, and again (the note kept from a visit) while its list is. */
	@Test
	public void noteScreenClosedBeforeItsAnswers() {
		int[] trip = Notes.trip("owner");
		int noteId = Notes.note(trip[0], trip[1], "串串香", false);
		Notes.login("reader");
		List<Runnable> held = Tasks.hold();
		// The screen is opened and torn down in one chain, so its note request is still held when
		// it is destroyed.
		Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().pause().stop().destroy();
		Tasks.release(held);
		assertFalse(held.isEmpty()); // its request was held until the screen had gone
		// This visit lets the note load fully, so the next opening already has the note and only
		// its list request is still on the way.
		NoteActivity visit = Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().get();
		await(() -> "串串香".equals(text(visit, R.id.note_content)));
		held = Tasks.hold();
		// The same close-before-answer path, now with the note already known.
		Robolectric.buildActivity(NoteActivity.class, Notes.fromTimeline(noteId, trip[1])).setup().pause().stop().destroy();
		Tasks.release(held);
		assertFalse(held.isEmpty()); // its request was held until the screen had gone
	}

	/** The photo pager as a photo on the trip's timeline opens it. */
	private static TravelHorizontalActivity photos(int[] trip) {
		// Position 2 on the timeline is the first photo, so the pager opens at 1/21.
		TravelDetailActivity detail = Notes.timeline(trip, "owner");
		ListView timeline = (ListView) detail.findViewById(R.id.list_note);
		timeline.getAdapter().getView(2, null, timeline).findViewById(R.id.note_image).performClick();
		return Robolectric.buildActivity(TravelHorizontalActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	/** Job 1: on the trip map, a photo note with text, tag and auto-share at the nearest place, sent through MenuActivity. */
	@Test
	public void noteFromTheTripMapIsSentIntoTheTrip() throws Exception {
		int[] trip = Notes.trip("writer");
		Notes.signIn("writer");
		MenuActivity menu = Notes.launch();
		// The media provider is registered before the photo button is tapped, so the camera flow
		// that follows can use MediaStore.
		Robolectric.setupContentProvider(Notes.Media.class, MediaStore.AUTHORITY);
		menu.findViewById(R.id.btn_photo).performClick();
		CreateNoteActivity write = Robolectric.buildActivity(CreateNoteActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(write).getNextStartedActivityForResult();
		// The app named the camera's output file through EXTRA_OUTPUT. The test writes Notes.JPEG
		// bytes there, creating missing folders first.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), Base64.getDecoder().decode(Notes.JPEG));
		// RESULT_OK with null data, as a camera does when it writes straight to EXTRA_OUTPUT; the
		// app must then read the photo from its own file.
		shadowOf(write).receiveResult(camera.intent, Activity.RESULT_OK, null);
		fix(30.6574, 104.0658);
		assertEquals("天府广场", text(write, R.id.address));
		((EditText) write.findViewById(R.id.travel_name)).setText("熊猫基地门口");
		write.findViewById(R.id.btn_tag).performClick();
		// Going by the comment's "4th tag", child 0 of the second row is the fourth tag, so each
		// row holds three.
		View scenic = ((ViewGroup) ((ViewGroup) write.findViewById(R.id.tag_view)).getChildAt(1)).getChildAt(0); // the 4th tag
		scenic.performClick();
		assertEquals("风景", text(write, R.id.btn_select_tag));
		// The first tap turns the setting at index 0 from 0 to 1, and the second turns it back to
		// 0.
		write.findViewById(R.id.btn_share_sina).performClick(); // signed in with Sina Weibo: auto-share off, then on again
		assertEquals(1, UserDefaults.getTravelSetting(app())[0]);
		write.findViewById(R.id.btn_share_sina).performClick();
		assertEquals(0, UserDefaults.getTravelSetting(app())[0]);
		write.findViewById(R.id.btn_private).performClick();
		assertTrue(write.findViewById(R.id.btn_private).isSelected());

		write.findViewById(R.id.btn_send).performClick();
		assertTrue(write.isFinishing());
		await(() -> TravelServer.store().notes.size() == 1);
		boolean onMap = false; // the trip map marks the new photo note
		for (Marker marker : ((MapView) menu.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
			// OR-assigning keeps the flag true once any marker titled "1" has been seen.
			onMap |= "1".equals(marker.getTitle());
		}
		assertTrue(onMap);
		Note note = TravelServer.store().notes.values().iterator().next();
		assertEquals(trip[1], note.travelId);
		assertEquals("熊猫基地门口", note.content);
		assertEquals("天府广场", note.address);
		assertEquals("风景", note.tag);
		// Type 1 for the photo note, private as selected, and the latitude checked to 1e-6 against
		// the fix.
		assertEquals(1, note.type);
		assertEquals(1, note.privateStatus);
		assertEquals(30.6574, note.lat, 1e-6);
		// The photo folder lasts for the whole run, so the file is removed to keep later tests
		// clean.
		photo.delete(); // the app keeps its photos in one folder for the whole run
	}

	/** Job 3: a note cancelled and kept as a draft; Drafts (from Settings) lists it, opens it and sends it. */
	@Test
	public void cancelledNoteKeptAsDraftIsOpenedFromDraftsAndSent() {
		int[] trip = Notes.trip("writer");
		Notes.signIn("writer");
		CreateNoteActivity write = Robolectric.buildActivity(CreateNoteActivity.class, Notes.fromTripMap(trip[1])).setup().get();
		fix(30.6574, 104.0658);
		((EditText) write.findViewById(R.id.travel_name)).setText("未完待续");
		write.findViewById(R.id.btn_private).performClick();
		// Cancel asks what to do with the unsent note; the choice is tapped by its text on the top
		// window.
		write.findViewById(R.id.btn_cancel).performClick();
		Notes.tap(Notes.page(write).getWindow().getDecorView(), "存为草稿");
		// The draft is stored locally for the user in trip[0] before anything is sent.
		assertEquals(1, DBUtils.findDraftCountByUserId(trip[0]));

		MenuActivity menu = Notes.launch();
		menu.findViewById(R.id.menu_item_8).performClick(); // Settings in the sliding menu
		// Idling lets the settings page open in the sliding menu before its draft entry is
		// clicked.
		ShadowLooper.idleMainLooper();
		menu.findViewById(R.id.setting_draft).performClick();
		DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = (ListView) drafts.findViewById(R.id.list_draft);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("未完待续", ((TextView) row.findViewById(R.id.travel_item_conent)).getText().toString());
		// Opening a draft starts the note screen for a result; open.intent is kept so that result
		// goes back to the drafts list.
		list.performItemClick(row, 0, 0);
		ShadowActivity.IntentForResult open = shadowOf(drafts).getNextStartedActivityForResult();
		CreateNoteActivity again = Robolectric.buildActivity(CreateNoteActivity.class, open.intent).setup().get();
		assertEquals("未完待续", text(again, R.id.travel_name));
		// The draft keeps the address taken from the earlier fix, so no new fix is needed.
		assertEquals("天府广场", text(again, R.id.address));

		again.findViewById(R.id.btn_send).performClick();
		// The drafts list gets the note screen's result by hand, and it then shows that sending
		// goes on in the background.
		shadowOf(drafts).receiveResult(open.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals("正在后台发送…", text(drafts, R.id.draft_title));
		// Both must hold together: the note reached the store and the draft count for the user
		// dropped from 1 to 0.
		await(() -> TravelServer.store().notes.size() == 1 && DBUtils.findDraftCountByUserId(trip[0]) == 0);
		assertEquals("未完待续", TravelServer.store().notes.values().iterator().next().content);
		assertEquals(1, TravelServer.store().notes.values().iterator().next().privateStatus); // as the draft kept it
	}
}
