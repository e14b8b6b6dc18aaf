/*
 * Robolectric tests that write rows through DBUtils and read them back with its queries. They
 * cover drafts by user, route points still to upload, a travel's photo notes and draft notes, and
 * favourites. Each test uses its own user and travel ids, so another test's rows can't match its
 * queries.
 */
package com.telmefen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local data that MenuActivity's background sync reads and updates, and local queries no screen calls yet.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftSyncTest {

	@Test
	public void draftsComeBackUnderTheKeysTheSyncReadsAndGoAfterSending() {
		int userId = 9101;
		// as CreateNoteActivity.insertDraft stores a photo note and a text note
		DBUtils.insertDraft(71, userId, 5, 1, "湖边", "/sdcard/draft/71.jpg", "西湖", "杭州", "风景", 30.25, 120.15, 3, 0);
		DBUtils.insertDraft(72, userId, 5, 0, "午饭", "", "楼外楼", "杭州", "美食", 30.26, 120.16, 2, 0);
		// Another user's draft: findDraftList(userId) leaves it out, and the deletes below leave
		// it in place.
		DBUtils.insertDraft(73, userId + 1, 5, 0, "other user", "", "", "", "", 1.0, 2.0, 2, 0);

		List<Map<String, Object>> list = DBUtils.findDraftList(userId);
		assertEquals(DBUtils.findDraftCountByUserId(userId), list.size());
		// Draft 71, inserted first, is at index 0, and draft 72 is at index 1.
		Map<String, Object> map = list.get(0);
		// the casts of MenuActivity.background()
		assertEquals(71, (int) (Integer) map.get("draftId"));
		assertEquals(1, (int) (Integer) map.get("type"));
		assertEquals("/sdcard/draft/71.jpg", (String) map.get("imagePath"));
		assertEquals("西湖", (String) map.get("position"));
		assertEquals("风景", (String) map.get("category"));
		assertEquals("杭州", (String) map.get("city"));
		// The 30.25 and 120.15 passed in come back as Doubles, under lat and lon.
		assertEquals(120.15, (Double) map.get("lon"), 1e-9);
		assertEquals(30.25, (Double) map.get("lat"), 1e-9);
		// The insert fills orderValue with a yyyy-MM-dd HH:mm:ss time; no argument carries it.
		assertTrue(((String) map.get("orderValue")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(72, (int) (Integer) list.get(1).get("draftId"));

		DBUtils.deleteDraft(71);
		DBUtils.deleteDraft(72);
		// deleteDraft works by draft id, so user userId + 1 still has draft 73.
		assertEquals(0, DBUtils.findDraftCountByUserId(userId));
		assertEquals(1, DBUtils.findDraftCountByUserId(userId + 1));
	}

	@Test
	public void savedRouteMarksOnlyPointsUpToTheServerTime() {
		int travelId = 9201;
		DBUtils.insertTravelPoint(travelId, 30.1, 120.1, "2026-01-01 10:00:00", 1);
		DBUtils.insertTravelPoint(travelId, 30.2, 120.2, "2026-01-01 10:05:00", 1);
		DBUtils.insertTravelPoint(travelId, 30.3, 120.3, "2026-01-01 10:10:00", 1);
		// The status-0 point is not pending: the query with true finds only the three status-1
		// points.
		DBUtils.insertTravelPoint(travelId, 30.0, 120.0, "2026-01-01 09:00:00", 0);
		assertEquals(3, DBUtils.findUpdateTravelPoint(travelId, true).size());

		// updatePoint marks the points up to 10:06:00, so only the 10:10:00 point is still
		// pending.
		assertTrue(DBUtils.updatePoint(travelId, "2026-01-01 10:06:00"));

		List<Map<String, Object>> pending = DBUtils.findUpdateTravelPoint(travelId, true);
		assertEquals(1, pending.size());
		assertEquals("2026-01-01 10:10:00", pending.get(0).get("createTime"));
	}

	@Test
	public void notePhotosAndDraftsOfATravel() {
		int userId = 9301, travelId = 9302;
		// a cached photo note and text note of the user's travel, status 1 and 3; another user's status-1 note
		DBUtils.insertNote(9311, travelId, userId, "雪山", "/photo/9311.jpg", 0, "稻城", 1, 1, 29.1, 100.3, 2, 0, 0, 1, 0,
				"2026-01-02 10:00:00", 0, "稻城", "风景", 0, "四川", "", "", "", 1);
		DBUtils.insertNote(9312, travelId, userId, "午饭", "", 0, "稻城", 0, 3, 29.1, 100.3, 0, 0, 0, 0, 0,
				"2026-01-02 12:00:00", 0, "稻城", "美食", 0, "四川", "", "", "", 0);
		DBUtils.insertNote(9313, travelId + 1, userId + 1, "other user", "", 0, "", 0, 1, 1.0, 2.0, 0, 0, 0, 0, 0,
				"2026-01-02 13:00:00", 0, "", "", 0, "", "", "", "", 0);

		// Of this travel's notes, only 9311, the one with an image path, counts as a photo, and
		// its path comes back under cover.
		List<Map<String, Object>> photos = DBUtils.listTravelPhoto(travelId);
		assertEquals(1, photos.size());
		assertEquals("/photo/9311.jpg", photos.get(0).get("cover"));

		List<Map<String, Object>> drafts = DBUtils.listNoteDraft(userId, 4); // status 3 or 1
		assertEquals(2, drafts.size());
		// 9312 (status 3, 12:00) comes before 9311 (status 1, 10:00). 9313 belongs to another user
		// and is left out.
		assertEquals(9312, (int) (Integer) drafts.get(0).get("id"));
		assertEquals(9311, (int) (Integer) drafts.get(1).get("id"));
	}

	@Test
	public void unfavouritedTravelIsNoLongerAFavourite() {
		int userId = 9401, travelId = 9402;
		DBUtils.insertTravel(travelId, 9403, "老王", "", "川西", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, "2026-01-01 10:00:00",
				"2026-01-01 10:00:00", "2026-01-01 10:00:00", 0, 0, 0, 1, 0, "2026-01-01", 0, "");
		// The second argument turns the favourite on (1) or off (0); hasFavorite reads that state
		// for the same user and last argument.
		DBUtils.setFavorite(travelId, 1, userId, 0);
		assertTrue(DBUtils.hasFavorite(travelId, userId, 0));
		DBUtils.setFavorite(travelId, 0, userId, 0);
		assertFalse(DBUtils.hasFavorite(travelId, userId, 0));
	}
}
