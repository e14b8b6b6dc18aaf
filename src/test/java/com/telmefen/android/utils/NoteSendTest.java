/*
 * Sends a photo note through HttpUtils to the in-process TravelServer and checks the note the
 * server stored. A user made with postUser and a travel made through JSON2Map on
 * HTTP_URL_SAVE_TRAVEL give the ids that sendNote takes, and the travel id is passed twice.
 */
package com.telmefen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store.Note;
import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class NoteSendTest {

	@Test
	@SuppressWarnings("unchecked")
	public void noteWithPhotoIsStoredOnTheServer() {
		TravelServer.start();
		// reset runs after start and empties the store, so the only note afterwards is the one
		// this test sends.
		TravelServer.reset();
		HttpUtils http = new HttpUtils();
		int userId = (Integer) ((Map<String, Object>) http.postUser(0, "sina-7", "", "游客", "杭州", "").get("user")).get("id");
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		form.add(new BasicNameValuePair("travelId", "0"));
		form.add(new BasicNameValuePair("title", "西湖"));
		int travelId = (Integer) ((Map<String, Object>) http.JSON2Map(Constants.HTTP_URL_SAVE_TRAVEL, form).get("travel")).get("id");

		// Longitude comes before latitude here: "120.15" is stored as lng and "30.25" as lat. With
		// an image given, the server records type 1.
		Map<String, Object> result = http.sendNote("湖边", "断桥", "风景", "120.15", "30.25", "data:image/jpeg;base64,/9j/4AAQ", userId,
				travelId, travelId, "2026-01-01 10:00:00", 0);

		assertEquals("success", result.get("status"));
		assertNotNull(result.get("weibo"));
		Note note = TravelServer.store().notes.values().iterator().next();
		assertEquals(travelId, note.travelId);
		assertEquals("湖边", note.content);
		assertEquals("断桥", note.address);
		assertEquals("风景", note.tag);
		assertEquals(30.25, note.lat, 1e-9);
		assertEquals(120.15, note.lng, 1e-9);
		assertEquals(1, note.type);
		assertEquals("2026-01-01 10:00:00", note.createTime);
	}
}
