package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data of the app's web API server (www.travelapp.example): what the app has posted, kept in memory,
 * next to the seed (stubs/server/resources/seed.json) for what the app cannot create. Tests read it to see what the
 * server received.
 */
public final class Store {

	public static final class User {
		public int id;
		public String sinaId = "", qqId = "", userName, userCover, address, phone, createTime;
		/** configLike/Comment/Reply/Shared/Favorite/Weather/EventStatus: 0 on, 1 off (notification types 1-7) */
		public final int[] config = new int[7];
	}

	public static final class Point {
		public int localId;
		public double lat, lng;
		public String createTime;
	}

	public static final class Travel {
		public int id, userId, privateStatus, peopleNumber, noteWifiSyncEnabled, locationKeepEnabled, finishFlag, viewSum;
		public double cost;
		public String title, cover, createTime, modifyTime, updateTime;
		public final List<Point> points = new ArrayList<>();
	}

	public static final class Note {
		public int id, travelId, userId, type, privateStatus, destinationId, viewSum;
		public String content, address, tag, city, province, createTime;
		public double lat, lng;
		public byte[] image;
	}

	/** a like, a share or a comment (replyId/replyUserId only for replies) */
	public static final class Act {
		public int id, noteId, userId, replyId, replyUserId;
		public String content, createTime;
	}

	/** type 0 travel, 1 destination */
	public static final class Favorite {
		public int userId, type, targetId;
		public String createTime;
	}

	/** userId 0: a seeded notice for every user */
	public static final class Notice {
		public int id, userId, type;
		public String pushTime;
		public Map<String, Object> row;
	}

	public final Map<String, Object> seed;
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Travel> travels = new LinkedHashMap<>();
	public final Map<Integer, Note> notes = new LinkedHashMap<>();
	public final List<Act> likes = new ArrayList<>(), comments = new ArrayList<>(), shares = new ArrayList<>();
	public final List<Favorite> favorites = new ArrayList<>();
	public final List<Notice> notices = new ArrayList<>();
	/** feedback posted to adviceSave */
	public final List<Map<String, String>> advice = new ArrayList<>();
	/** path (e.g. "/v1/noteSave") → query and form parameters of its last request */
	public final Map<String, Map<String, String>> lastForms = new HashMap<>();
	private final Map<String, Integer> seq = new HashMap<>();

	Store(Map<String, Object> seed) {
		this.seed = seed;
		seq.put("notice", 100);
	}

	int next(String kind) {
		return seq.merge(kind, 1, Integer::sum);
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) seed.get(name);
	}

	Map<String, Object> find(String name, int id) {
		for (Map<String, Object> m : list(name)) {
			if (((Number) m.get("id")).intValue() == id) {
				return m;
			}
		}
		return null;
	}
}
