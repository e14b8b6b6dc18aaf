/*
 * Answers the app's /v1 requests for a stub server from a shared Store. Each Api holds the Store,
 * the request's parameters and an optional uploaded body, and call(name) dispatches on the path
 * name to handlers that read and change the Store's users, travels, points, notes, likes,
 * comments, shares, favourites and notices. Answers are insertion-ordered maps built by row, ok
 * and fail, which drop null values, so absent data means an absent key rather than a null.
 * Parameters are read leniently through s, d and i, where missing or unparsable values become ""
 * or 0, and lists are cut into pages by page from the cur and limit parameters. Hot scores, ranks
 * and totals are not stored but recomputed from the Store each time a row is built. seedNotices
 * fills the Store's seeded notices, and json turns an answer into UTF-8 bytes.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

import stubserver.Store.Act;
import stubserver.Store.Favorite;
import stubserver.Store.Note;
import stubserver.Store.Notice;
import stubserver.Store.Point;
import stubserver.Store.Travel;
import stubserver.Store.User;

/**
 * Stand-in for the app's web API (www.travelapp.example/v1/...): answers each path as the app's callers read it
 * from what the app posted and from the seed.
 */
final class Api {

	static final String DOMAIN = "http://www.travelapp.example", IMG = "http://image.travelapp.example";
	/**
	 * Every stored time is a string in this pattern, so comparing or sorting the strings orders
	 * them by time; newNotificationCount, addPoints and the list sorts rely on that.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** radius of nearby lists and of a note's city (km), and the distance within which a note is at a destination (km) */
	static final double NEAR_KM = 100, AT_KM = 10;
	/**
	 * The order matters: index k here is index k of a user's config array. notify checks
	 * config[type - 1], so notice types 1 to 5 map to like, comment, reply, share and favourite.
	 * notices checks indexes 5 and 6 for seeded types 6 (weather) and 7 (event). A value of 0
	 * means the notice is wanted.
	 */
	static final String[] CONFIG = { "configLikeStatus", "configCommentStatus", "configReplyStatus", "configSharedStatus",
			"configFavoriteStatus", "configWeatherStatus", "configEventStatus" };

	private final Store st;
	private final Map<String, String> p;
	/**
	 * The raw uploaded body, or null; saveNote uses it as the note's image in preference to a
	 * data: URL in the image parameter.
	 */
	private final byte[] upload;

	Api(Store st, Map<String, String> p, byte[] upload) {
		this.st = st;
		this.p = p;
		this.upload = upload;
	}

	/** the answer of /v1/<name>, or null for an unknown path */
	Map<String, Object> call(String name) {
		// A missing userId reads as 0. The user is null when no user has that id, and handlers
		// that need an acting user then answer exists 0 or error.
		int userId = i("userId");
		User user = st.users.get(userId);
		switch (name) {
		case "login":
			return login();
		case "updateStatus":
			// Two calls share this path: with a travelId the call edits that travel, and without
			// one it changes the user's notice switches.
			return p.containsKey("travelId") ? updateTravel(user) : updateConfig(user);
		case "notificationList":
			return ok("result", page(notices(userId).stream().map(n -> n.row).collect(Collectors.toList()), 10));
		case "newNotificationCount": {
			String time = s("time");
			// This is a string comparison against the caller's time, so it counts correctly only
			// when that time uses the TIME pattern; a notice pushed at 10:05:00 counts against
			// 10:00:00 of the same day.
			return ok("count", (int) notices(userId).stream().filter(n -> n.pushTime.compareTo(time) > 0).count());
		}
		case "adviceSave":
			// The whole parameter map is copied and kept as sent.
			st.advice.add(new LinkedHashMap<>(p));
			return ok();
		case "appComment":
			// The type filter applies only when the parameter is present; a non-numeric type reads
			// as 0.
			return ok("result", st.list("apps").stream().filter(a -> !p.containsKey("type") || inum(a.get("type")) == i("type"))
					.map(a -> row("name", a.get("name"), "description", a.get("description"), "logo", IMG + "/app/" + a.get("id") + "/", "url",
							a.get("url"))).collect(Collectors.toList()));
		case "travelSave":
			return saveTravel(user);
		case "travelPointSave": {
			Travel t = st.travels.get(i("travelId"));
			if (t == null) {
				return fail();
			}
			addPoints(t);
			// The update time moves even when the json parameter is empty or cannot be parsed and
			// no point was added.
			t.updateTime = now();
			return ok("updateTime", t.updateTime);
		}
		case "travelPointList": {
			// A private travel of another user gives an empty list rather than an error.
			Travel t = visible(st.travels.get(i("travelId")), userId);
			return ok("result", t == null ? List.of() : points(t));
		}
		case "travelLocation": {
			Travel t = visible(st.travels.get(i("travelId")), userId);
			// Points and notes are empty when the travel is not visible, but nearbyList is always
			// answered from the lat and lng parameters.
			return ok("pointList", t == null ? List.of() : points(t), "noteList", t == null ? List.of() : noteRows(notesOf(t, userId), userId),
					"nearbyList", nearby());
		}
		case "nearbyList":
			return ok("result", nearby());
		case "sharePhotoInfo": {
			Travel t = st.travels.get(i("travelId"));
			boolean ready = t != null && t.finishFlag == 1;
			// A share photo exists only for finished travels, and its path splits the id with
			// idPath, so travel 123 gets the segment 23/01/00.
			return ok("sharePhotoFlag", ready ? 1 : 0, "photo", ready ? IMG + "/share/" + idPath(t.id) + "/" : "");
		}
		case "travelList":
			return travelList(userId);
		case "myTravelList": {
			// userId names whose travels are listed and currentUserId who is looking, so another
			// viewer sees only public travels while the owner sees all.
			int viewer = p.containsKey("currentUserId") ? i("currentUserId") : userId;
			List<Travel> list = st.travels.values().stream().filter(t -> t.userId == userId && visible(t, viewer) != null)
					.sorted(Comparator.comparing((Travel t) -> t.createTime).thenComparing(t -> t.id).reversed()).collect(Collectors.toList());
			Map<String, Object> r = ok("result", travelRows(page(list, 10), viewer));
			if (user != null) {
				// The totals count all of the user's travels and notes, private ones too, not only
				// those the viewer can see.
				int[] sum = totals(user.id);
				r.putAll(row("travelSum", sum[0], "mileageSum", sum[1], "destinationSum", sum[2]));
			}
			return r;
		}
		case "travelDetail":
			return travelDetail(userId);
		case "travelPrivate": {
			Travel t = st.travels.get(i("travelId"));
			if (t != null) {
				// Any nonzero type makes the travel owner-only for visible().
				t.privateStatus = i("type");
				t.modifyTime = now();
			}
			return ok("exists", t == null ? 0 : 1);
		}
		case "travelCover": {
			Note n = st.notes.get(i("noteId"));
			// Only a note with an image can become the cover.
			if (n == null || n.image == null) {
				return ok("exists", 0);
			}
			// The cover becomes the note's image URL; noteDelete clears it again when that note is
			// removed.
			st.travels.get(n.travelId).cover = cover(n);
			return ok("exists", 1, "cover", cover(n));
		}
		case "rankingList":
			return ranking();
		case "noteSave":
			return saveNote(user);
		case "noteDetail": {
			Note n = st.notes.get(i("noteId"));
			if (n == null || visible(st.travels.get(n.travelId), userId) == null) {
				return ok("exists", 0);
			}
			// The owner's own views are not counted.
			if (n.userId != userId) {
				n.viewSum++;
			}
			Map<String, Object> r = noteRow(n, userId);
			r.put("userName", st.users.get(n.userId).userName);
			r.put("travelTitle", st.travels.get(n.travelId).title);
			return ok("exists", 1, "result", r);
		}
		case "noteScoreList":
			return acts(st.likes);
		case "noteCommentList":
			return acts(st.comments);
		case "noteShareList":
			return acts(st.shares);
		case "noteScoreSave":
			return like(user);
		case "noteCommentSave":
			return comment(user);
		case "noteShareSave": {
			Note n = st.notes.get(i("noteId"));
			if (n == null || user == null) {
				return ok("exists", 0);
			}
			// Every share is recorded and notified, even a repeated share by the same user.
			Act a = act(st.shares, n, user);
			notify(n.userId, 4, user, n, null, "shareId", a.id);
			return ok("exists", 1);
		}
		case "notePrivate": {
			Note n = st.notes.get(i("noteId"));
			if (n != null) {
				// A note's privacy is separate from its travel's; notesOf hides private notes from
				// everyone but the travel's owner.
				n.privateStatus = i("type");
			}
			return ok("exists", n == null ? 0 : 1);
		}
		case "noteDelete": {
			Note n = st.notes.remove(i("noteId"));
			if (n == null) {
				return ok("exists", 0);
			}
			Predicate<Act> of = a -> a.noteId == n.id;
			// The note's likes, comments and shares go with it, so no count in travelRow or totals
			// still includes them.
			st.likes.removeIf(of);
			st.comments.removeIf(of);
			st.shares.removeIf(of);
			Travel t = st.travels.get(n.travelId);
			// The call is made on cover(n), which is never null, so a travel without a cover
			// compares as unequal and is left alone.
			if (cover(n).equals(t.cover)) {
				t.cover = null;
			}
			return ok("exists", 1);
		}
		case "favoriteSave":
			return favorite(user);
		case "favoriteList":
			return favoriteList(userId);
		case "destinationList": {
			List<Map<String, Object>> list = destinations().stream()
					.filter(d -> !p.containsKey("provinceId") || inum(d.get("provinceId")) == i("provinceId")).collect(Collectors.toList());
			// With sort 1 the list is ordered by hot, highest first; otherwise it keeps the seed
			// order.
			if (i("sort") == 1) {
				list.sort(Comparator.comparing((Map<String, Object> d) -> hot(d)).reversed());
			}
			// Rows are built only for the page, since every destinationRow call ranks all
			// destinations again.
			return ok("result", page(list, 20).stream().map(d -> destinationRow(d, userId)).collect(Collectors.toList()));
		}
		case "destinationDetail": {
			Map<String, Object> d = st.find("destinations", i("id"));
			return d == null ? ok("exists", 0) : ok("exists", 1, "result", destinationRow(d, userId));
		}
		case "destinationWeather": {
			Map<String, Object> d = st.find("destinations", i("destinationId"));
			return ok("result", d == null ? List.of() : forecast(st.find("weather", inum(d.get("weatherId")))));
		}
		case "destinationTravelList": {
			List<Travel> list = travelsAt(i("destinationId"));
			// totalSum counts all matching travels, but the answer holds at most the first ten,
			// whatever cur asks for.
			return ok("totalSum", list.size(), "result", list.stream().limit(10).map(t -> row("id", t.id, "cover", cover(t), "userId", t.userId,
					"title", t.title, "userName", st.users.get(t.userId).userName, "userCover", st.users.get(t.userId).userCover))
					.collect(Collectors.toList()));
		}
		case "searchList":
			return search();
		case "suggest":
			return suggest();
		case "messageDetail": {
			Map<String, Object> e = st.find("events", i("id"));
			// An unknown event id gives a bare success with no fields.
			return e == null ? ok() : event(e);
		}
		case "servicesDetail": {
			Map<String, Object> s = st.find("services", i("servicesId"));
			return s == null ? ok("exists", 0) : ok("exists", 1, "result", row("id", s.get("id"), "title", s.get("title"), "description",
					s.get("description"), "phone", s.get("phone"), "lat", num(s.get("lat")), "lng", num(s.get("lng")), "type", s.get("type")));
		}
		default:
			// Null lets the caller treat the path as unknown.
			return null;
		}
	}

	// ---- account ----

	private Map<String, Object> login() {
		// At least one of sinaId and qqId is needed; with neither the login fails.
		String sina = s("sinaId"), qq = s("qqId");
		if (sina.isEmpty() && qq.isEmpty()) {
			return fail();
		}
		// A user is matched by either account id; failing that, by the id parameter, which may
		// also find nobody.
		User u = st.users.values().stream().filter(x -> !sina.isEmpty() && sina.equals(x.sinaId) || !qq.isEmpty() && qq.equals(x.qqId))
				.findFirst().orElse(st.users.get(i("id")));
		if (u == null) {
			// An unmatched login creates a new user with the next free id.
			u = new User();
			u.id = st.next("user");
			u.createTime = now();
			st.users.put(u.id, u);
		}
		// An empty id keeps the one stored, so logging in with qqId alone does not erase the
		// stored sinaId.
		u.sinaId = sina.isEmpty() ? u.sinaId : sina;
		u.qqId = qq.isEmpty() ? u.qqId : qq;
		// The profile is overwritten on every login; a missing parameter becomes "".
		u.userName = s("userName");
		u.userCover = s("userCover");
		u.address = s("address");
		u.phone = s("phone");
		int[] sum = totals(u.id);
		// remoteNotificationEnabled is always 0.
		Map<String, Object> user = row("id", u.id, "userName", u.userName, "userCover", u.userCover, "travelSum", sum[0], "mileageSum", sum[1],
				"destinationSum", sum[2], "remoteNotificationEnabled", 0);
		for (int k = 0; k < CONFIG.length; k++) {
			user.put(CONFIG[k], u.config[k]);
		}
		Map<String, Object> r = ok("user", user);
		Travel open = openTravel(u.id);
		if (open != null) {
			Map<String, Object> t = travelRow(open, u.id);
			// Each sync status is 1 when the user has no id for that account and 0 when it has
			// one; locationServicesEnabled repeats locationKeepEnabled.
			t.putAll(row("sinaWeiboSyncStatus", u.sinaId.isEmpty() ? 1 : 0, "qqWeiboSyncStatus", u.qqId.isEmpty() ? 1 : 0, "noteWifiSyncEnabled",
					open.noteWifiSyncEnabled, "locationKeepEnabled", open.locationKeepEnabled, "locationServicesEnabled", open.locationKeepEnabled));
			r.put("travel", t);
		}
		return r;
	}

	private Map<String, Object> updateConfig(User u) {
		if (u == null) {
			return ok("exists", 0);
		}
		for (int k = 0; k < CONFIG.length; k++) {
			// Only switches present in the request change; the others keep their values.
			if (p.containsKey(CONFIG[k])) {
				u.config[k] = i(CONFIG[k]);
			}
		}
		return ok("exists", 1);
	}

	// ---- travels ----

	private Travel openTravel(int userId) {
		// The user's unfinished travel (finishFlag 0), or null; saveTravel creates a travel only
		// while this is null, so a user who only uses saveTravel has at most one open travel.
		return st.travels.values().stream().filter(t -> t.userId == userId && t.finishFlag == 0).findFirst().orElse(null);
	}

	private void setTravel(Travel t) {
		// The title changes only when one is sent, but the other fields are overwritten every
		// time, and missing ones become 0; an update must therefore resend privacy, people and
		// cost.
		if (!s("title").isEmpty()) {
			t.title = s("title");
		}
		t.privateStatus = i("privateStatus");
		t.peopleNumber = i("peopleNumber");
		t.cost = d("cost");
		t.noteWifiSyncEnabled = i("noteWifiSyncEnabled");
		t.locationKeepEnabled = i("locationKeepEnabled");
		t.modifyTime = now();
	}

	private Map<String, Object> saveTravel(User u) {
		if (u == null) {
			return fail();
		}
		// Here exists 1 means an open travel is already there and nothing was created, while
		// exists 0 comes with the new travel's row.
		if (openTravel(u.id) != null) {
			return ok("exists", 1);
		}
		Travel t = new Travel();
		t.id = st.next("travel");
		t.userId = u.id;
		t.createTime = t.updateTime = now();
		setTravel(t);
		st.travels.put(t.id, t);
		return ok("exists", 0, "travel", travelRow(t, u.id));
	}

	private Map<String, Object> updateTravel(User u) {
		Travel t = st.travels.get(i("travelId"));
		if (u == null || t == null || t.userId != u.id) {
			return ok("exists", 0);
		}
		// This is the user's mileage without this travel, taken before new points are added:
		// totals of 120 km with this travel at 20 km gives 100.
		int before = totals(u.id)[1] - km(t);
		setTravel(t);
		addPoints(t);
		Map<String, Object> r = ok("exists", 1);
		// Finishing is one-way: nothing here sets finishFlag back to 0. mileageSum reports the
		// other travels' mileage and travelMileageSum this travel's mileage, new points included.
		if (i("finishFlag") == 1) {
			t.finishFlag = 1;
			int[] sum = totals(u.id);
			r.putAll(row("mileageSum", before, "travelMileageSum", km(t), "travelSum", sum[0], "destinationSum", sum[2]));
		}
		return r;
	}

	/** stores the points of the "json" parameter ([{id, lat, lng, createTime, status}]), each local id and time once */
	@SuppressWarnings("unchecked")
	private void addPoints(Travel t) {
		if (s("json").isEmpty()) {
			return;
		}
		List<Map<String, Object>> list;
		// A json value that cannot be parsed is ignored and no point is added.
		try {
			list = new ObjectMapper().readValue(s("json"), List.class);
		} catch (Exception e) {
			return;
		}
		for (Map<String, Object> m : list) {
			Point pt = new Point();
			// A missing id becomes local id 0.
			pt.localId = (int) num(m.get("id"));
			pt.lat = num(m.get("lat"));
			pt.lng = num(m.get("lng"));
			// A missing time becomes the string "null", which days() skips as not a date.
			pt.createTime = String.valueOf(m.get("createTime"));
			// A point counts as known when its local id and time both match one already stored, so
			// resending a batch adds nothing twice.
			if (t.points.stream().noneMatch(o -> o.localId == pt.localId && o.createTime.equals(pt.createTime))) {
				t.points.add(pt);
			}
		}
		// Points are kept in time order, and km() measures the legs in this order.
		t.points.sort(Comparator.comparing(o -> o.createTime));
	}

	/** the travel when viewer may see it */
	private Travel visible(Travel t, int viewer) {
		// Public means privateStatus 0; any other value is for the owner alone, so a viewer of 0
		// sees only public travels.
		return t != null && (t.privateStatus == 0 || t.userId == viewer) ? t : null;
	}

	private List<Note> notesOf(Travel t, int viewer) {
		// The owner sees every note and others only public ones, oldest first, with the lower id
		// first on equal times.
		return st.notes.values().stream().filter(n -> n.travelId == t.id && (viewer == t.userId || n.privateStatus == 0))
				.sorted(Comparator.comparing((Note n) -> n.createTime).thenComparing(n -> n.id)).collect(Collectors.toList());
	}

	private List<Map<String, Object>> points(Travel t) {
		return t.points.stream().map(o -> row("lat", o.lat, "lng", o.lng, "createTime", o.createTime)).collect(Collectors.toList());
	}

	/** route length in km */
	private int km(Travel t) {
		// The legs between consecutive points are summed and the total is cut to whole km only
		// once, at the end: legs of 1.6 and 2.7 km give 4. Fewer than two points give 0.
		double sum = 0;
		for (int k = 1; k < t.points.size(); k++) {
			sum += distance(t.points.get(k - 1).lat, t.points.get(k - 1).lng, t.points.get(k).lat, t.points.get(k).lng);
		}
		return (int) sum;
	}

	/** days from the first to the last day of the travel, its points and notes */
	private int days(Travel t) {
		List<String> times = new ArrayList<>(List.of(t.createTime));
		t.points.forEach(o -> times.add(o.createTime));
		st.notes.values().stream().filter(n -> n.travelId == t.id).forEach(n -> times.add(n.createTime));
		List<LocalDate> dates = new ArrayList<>();
		for (String s : times) {
			try {
				// The first ten characters are read as a date; shorter or malformed strings throw
				// and are skipped.
				dates.add(LocalDate.parse(s.substring(0, 10)));
			} catch (RuntimeException e) {
				// not a time
			}
		}
		// Plus one makes a single day count as 1; a travel from the 5th to the 7th gives 3.
		return (int) ChronoUnit.DAYS.between(dates.stream().min(Comparator.naturalOrder()).get(), dates.stream().max(Comparator.naturalOrder()).get()) + 1;
	}

	private int count(List<Act> acts, List<Note> notes) {
		// Which notes are passed decides which acts count, so the caller's visibility rules carry
		// through.
		Set<Integer> ids = notes.stream().map(n -> n.id).collect(Collectors.toSet());
		return (int) acts.stream().filter(a -> ids.contains(a.noteId)).count();
	}

	private int favorites(int type, int id) {
		// Type 0 is a travel and type 1 a destination, counted over all users.
		return (int) st.favorites.stream().filter(f -> f.type == type && f.targetId == id).count();
	}

	private int favoriteFlag(int userId, int type, int id) {
		return st.favorites.stream().anyMatch(f -> f.userId == userId && f.type == type && f.targetId == id) ? 1 : 0;
	}

	private int hot(Travel t) {
		// Notes are read as the owner sees them, so private notes count too. Example: 3 likes, 1
		// comment, 0 shares, 10 views and 2 favourites give 16.
		List<Note> all = notesOf(t, t.userId);
		return count(st.likes, all) + count(st.comments, all) + count(st.shares, all) + t.viewSum + favorites(0, t.id);
	}

	private List<Travel> hotList() {
		// reversed() turns the whole chain, giving highest hot first, then the later modifyTime,
		// then the higher id. Private travels are left out, so their rank in travelRow is 0
		// (indexOf -1 plus 1).
		return st.travels.values().stream().filter(t -> t.privateStatus == 0)
				.sorted(Comparator.comparing((Travel t) -> hot(t)).thenComparing(t -> t.modifyTime).thenComparing(t -> t.id).reversed())
				.collect(Collectors.toList());
	}

	private String cover(Travel t) {
		// A travel without a chosen cover gets the default image.
		return t.cover != null ? t.cover : IMG + "/images/default/";
	}

	private Map<String, Object> travelRow(Travel t, int viewer) {
		// The likes, comments, photos, notes and destinations in the row follow what the viewer
		// may see, while hot and rank use all notes.
		List<Note> ns = notesOf(t, viewer);
		User u = st.users.get(t.userId);
		return row("id", t.id, "userId", t.userId, "title", t.title, "cover", cover(t), "userName", u.userName, "userCover", u.userCover,
				"hot", hot(t), "rank", hotList().indexOf(t) + 1, "viewSum", t.viewSum, "likeSum", count(st.likes, ns), "commentSum",
				count(st.comments, ns), "shareSum", count(st.shares, ns), "photoSum", (int) ns.stream().filter(n -> n.type == 1).count(),
				"noteSum", ns.size(), "daySum", days(t), "destinationSum", (int) ns.stream().filter(n -> n.destinationId != 0)
						.map(n -> n.destinationId).distinct().count(), "mileageSum", km(t), "finishFlag", t.finishFlag, "cost", t.cost,
				"peopleNumber", t.peopleNumber, "privateStatus", t.privateStatus, "favoriteFlag", favoriteFlag(viewer, 0, t.id),
				"createTime", t.createTime, "modifyTime", t.modifyTime, "updateTime", t.updateTime, "shortUrl",
				DOMAIN + "/travel/map?travelId=" + t.id);
	}

	private List<Map<String, Object>> travelRows(List<Travel> list, int viewer) {
		return list.stream().map(t -> travelRow(t, viewer)).collect(Collectors.toList());
	}

	/** travelSum, mileageSum, destinationSum, citySum of a user */
	private int[] totals(int userId) {
		// Private travels and notes count too; destinations and cities are counted once each, and
		// empty cities are not counted.
		List<Travel> ts = st.travels.values().stream().filter(t -> t.userId == userId).collect(Collectors.toList());
		List<Note> ns = st.notes.values().stream().filter(n -> n.userId == userId).collect(Collectors.toList());
		return new int[] { ts.size(), ts.stream().mapToInt(this::km).sum(),
				(int) ns.stream().filter(n -> n.destinationId != 0).map(n -> n.destinationId).distinct().count(),
				(int) ns.stream().map(n -> n.city).filter(c -> c != null && !c.isEmpty()).distinct().count() };
	}

	private Map<String, Object> travelList(int viewer) {
		// With a destinationId the list is the travels there, latest first, with no banners.
		if (p.containsKey("destinationId")) {
			return ok("result", travelRows(page(travelsAt(i("destinationId")), 10), viewer));
		}
		Map<String, Object> r = ok("result", travelRows(page(hotList(), 10), viewer));
		// Banners come only with the first page, lowest rank first.
		if (cur() == 1) {
			r.put("commandList", st.list("banners").stream().sorted(Comparator.comparing(b -> inum(b.get("rank"))))
					.map(b -> row("id", b.get("id"), "cover", IMG + "/focus/" + b.get("id") + "/", "title", b.get("title"), "description",
							b.get("description"), "commandId", b.get("commandId"), "type", b.get("type"), "rank", b.get("rank")))
					.collect(Collectors.toList()));
		}
		return r;
	}

	/** public travels with public notes at a destination, latest first */
	private List<Travel> travelsAt(int destinationId) {
		// Viewer 0 limits the match to public notes. The sort is stable, so travels with equal
		// modifyTime keep their hot order.
		return hotList().stream().filter(t -> notesOf(t, 0).stream().anyMatch(n -> n.destinationId == destinationId))
				.sorted(Comparator.comparing((Travel t) -> t.modifyTime).reversed()).collect(Collectors.toList());
	}

	private Map<String, Object> travelDetail(int viewer) {
		Travel t = visible(st.travels.get(i("travelId")), viewer);
		if (t == null) {
			return ok("exists", 0);
		}
		// Views count only on the first page and only for non-owners, so paging through the notes
		// adds no views.
		if (cur() == 1 && viewer != t.userId) {
			t.viewSum++;
		}
		List<Note> ns = notesOf(t, viewer);
		// result3 is one page of 20 notes, while count is the number of all visible notes.
		return ok("exists", 1, "result1", travelRow(t, viewer), "result2", points(t), "result3", noteRows(page(ns, 20), viewer), "count",
				ns.size());
	}

	private Map<String, Object> ranking() {
		// reversed() covers mileage and travel count, both highest first, and only then is the
		// lower id preferred. Totals are recomputed for every comparison.
		List<User> list = st.users.values().stream()
				.sorted(Comparator.comparing((User u) -> totals(u.id)[1]).thenComparing(u -> totals(u.id)[0]).reversed()
						.thenComparing(u -> u.id)).collect(Collectors.toList());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (User u : page(list, 10)) {
			int[] sum = totals(u.id);
			// The rank is the position in the full list, so the second page of ten starts at 11.
			rows.add(row("rank", list.indexOf(u) + 1, "userId", u.id, "userName", u.userName, "userCover", u.userCover, "mileSum", sum[1],
					"travelSum", sum[0], "citySum", sum[3], "destinationSum", sum[2]));
		}
		return ok("result", rows);
	}

	// ---- notes ----

	static String cover(Note n) {
		// The URL depends only on the note id; noteDelete compares it with the travel's cover.
		return IMG + "/note/" + n.id + "/";
	}

	private Map<String, Object> saveNote(User u) {
		// travelId takes precedence, and routeId is used when travelId is missing or 0.
		Travel t = st.travels.get(i("travelId") > 0 ? i("travelId") : i("routeId"));
		// Only the travel's owner can add notes to it.
		if (u == null || t == null || t.userId != u.id) {
			return fail();
		}
		Note n = new Note();
		n.id = st.next("note");
		n.travelId = t.id;
		n.userId = u.id;
		n.content = s("content");
		n.address = s("address");
		n.tag = s("tag");
		n.lat = d("lat");
		n.lng = d("lng");
		// orderValue becomes the note time only when it matches the TIME pattern exactly;
		// otherwise the note is timed now.
		n.createTime = s("orderValue").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? s("orderValue") : now();
		// Without its own privateStatus the note takes the travel's.
		n.privateStatus = p.containsKey("privateStatus") ? i("privateStatus") : t.privateStatus;
		String image = s("image");
		// Uploaded bytes come first; otherwise a data: URL is decoded from after its first comma
		// (the MIME decoder accepts line breaks); otherwise the note has no image.
		n.image = upload != null && upload.length > 0 ? upload : image.startsWith("data:") ? Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1)) : null;
		n.type = n.image != null ? 1 : 0;
		Map<String, Object> at = nearest(st.list("destinations"), n.lat, n.lng);
		// With no destinations at all the distance is set just past NEAR_KM, so neither test below
		// passes and at is never read.
		double km = at == null ? NEAR_KM + 1 : distance(n.lat, n.lng, num(at.get("lat")), num(at.get("lng")));
		// The nearest destination is the note's destination only within 10 km, and only within 100
		// km does it fill a missing city and province: at 40 km destinationId is 0 but the city
		// comes from it.
		n.destinationId = km <= AT_KM ? inum(at.get("id")) : 0;
		at = km <= NEAR_KM ? at : null;
		n.city = s("city").isEmpty() && at != null ? (String) at.get("city") : s("city");
		n.province = s("province").isEmpty() && at != null ? (String) at.get("province") : s("province");
		st.notes.put(n.id, n);
		// Moving modifyTime also moves the travel in latest-first lists and in hot ties.
		t.modifyTime = now();
		return ok("id", n.id, "weibo", DOMAIN + "/travel/map?travelId=" + t.id + "&noteId=" + n.id);
	}

	private Map<String, Object> noteRow(Note n, int viewer) {
		List<Note> one = List.of(n);
		// The counts come from a list holding only this note. cover is null without an image, and
		// row then leaves the key out. likeFlag tells whether the viewer liked the note, and
		// voiceTime is always 0.
		return row("id", n.id, "travelId", n.travelId, "userId", n.userId, "type", n.type, "photoType", n.type, "cover",
				n.image != null ? cover(n) : null, "content", n.content, "address", n.address, "city", n.city, "province", n.province, "tag",
				n.tag, "lat", n.lat, "lng", n.lng, "createTime", n.createTime, "destinationId", n.destinationId, "privateStatus",
				n.privateStatus, "likeSum", count(st.likes, one), "commentSum", count(st.comments, one), "shareSum", count(st.shares, one),
				"viewSum", n.viewSum, "voiceTime", 0, "likeFlag", st.likes.stream().anyMatch(a -> a.noteId == n.id && a.userId == viewer) ? 1 : 0,
				"shortUrl", DOMAIN + "/travel/map?travelId=" + n.travelId + "&noteId=" + n.id);
	}

	private List<Map<String, Object>> noteRows(List<Note> list, int viewer) {
		return list.stream().map(n -> noteRow(n, viewer)).collect(Collectors.toList());
	}

	private Act act(List<Act> list, Note n, User u) {
		Act a = new Act();
		// Acts are appended, so each list is in creation order; acts() walks it backwards to put
		// the newest first.
		a.id = st.next("act");
		a.noteId = n.id;
		a.userId = u.id;
		a.createTime = now();
		list.add(a);
		return a;
	}

	/** likes, comments or shares of a note, newest first */
	private Map<String, Object> acts(List<Act> list) {
		// sum counts every act on the note, while the rows are one page of 10.
		List<Act> of = list.stream().filter(a -> a.noteId == i("noteId")).collect(Collectors.toList());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int k = of.size() - 1; k >= 0; k--) {
			Act a = of.get(k);
			User u = st.users.get(a.userId);
			Map<String, Object> r = row("id", a.id, "userId", a.userId, "userName", u.userName, "userCover", u.userCover, "createTime",
					a.createTime);
			if (a.content != null) {
				r.put("content", a.content);
			}
			// A replyUserId of 0 means the comment is not a reply.
			if (a.replyUserId != 0) {
				r.putAll(row("replyId", a.replyId, "replyUserId", a.replyUserId, "replyUserName", st.users.get(a.replyUserId).userName));
			}
			rows.add(r);
		}
		return ok("sum", of.size(), "result", page(rows, 10));
	}

	private Map<String, Object> like(User u) {
		Note n = st.notes.get(i("noteId"));
		if (n == null || u == null) {
			return ok("exists", 0);
		}
		// Any like by this user is removed first, so status 0 leaves exactly one like and any
		// other status unlikes. Repeating status 0 renews the like without a second notice.
		boolean liked = st.likes.removeIf(a -> a.noteId == n.id && a.userId == u.id);
		if (i("status") == 0) {
			Act a = act(st.likes, n, u);
			if (!liked) {
				notify(n.userId, 1, u, n, null, "likeId", a.id);
			}
		}
		return ok("exists", 1);
	}

	private Map<String, Object> comment(User u) {
		Note n = st.notes.get(i("noteId"));
		if (n == null || u == null) {
			return ok("exists", 0);
		}
		if (i("status") == 1) {
			// Status 1 deletes the named comment; the comment's author or the note's owner may do
			// so, and exists is 1 only when a comment was removed.
			return ok("exists", st.comments.removeIf(a -> a.id == i("commentId") && a.noteId == n.id && (a.userId == u.id || n.userId == u.id)) ? 1 : 0);
		}
		// A replyId naming another comment on the same note makes this comment a reply.
		Act to = st.comments.stream().filter(a -> a.id == i("replyId") && a.noteId == n.id).findFirst().orElse(null);
		Act a = act(st.comments, n, u);
		a.content = s("content");
		if (to != null) {
			a.replyId = to.id;
			a.replyUserId = to.userId;
			notify(to.userId, 3, u, n, a.content, "commentId", a.id, "replyId", to.id);
		}
		// The note's owner gets a comment notice unless the reply notice already went to them;
		// notify itself skips notices to oneself.
		if (to == null || to.userId != n.userId) {
			notify(n.userId, 2, u, n, a.content, "commentId", a.id);
		}
		return ok("exists", 1, "commentId", a.id);
	}

	// ---- favourites ----

	private Map<String, Object> favorite(User u) {
		int type = i("type"), id = i("favoriteId");
		// A travel must be visible to the userId, who is the acting user; any other type must name
		// a seeded destination.
		Travel t = type == 0 ? visible(st.travels.get(id), i("userId")) : null;
		if (u == null || (type == 0 ? t == null : st.find("destinations", id) == null)) {
			return ok("exists", 0);
		}
		// This works like like(): status 0 leaves one favourite, any other status removes it.
		boolean had = st.favorites.removeIf(f -> f.userId == u.id && f.type == type && f.targetId == id);
		if (i("status") == 0) {
			Favorite f = new Favorite();
			f.userId = u.id;
			f.type = type;
			f.targetId = id;
			f.createTime = now();
			st.favorites.add(f);
			// Only travels notify, and only when the favourite is new.
			if (t != null && !had) {
				notify(t.userId, 5, u, null, null, "travelId", t.id, "travelTitle", t.title, "travelCover", cover(t), "favoriteId", t.id);
			}
		}
		return ok("exists", 1);
	}

	private Map<String, Object> favoriteList(int userId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Walking backwards lists the newest favourites first; travels no longer visible are
		// skipped.
		for (int k = st.favorites.size() - 1; k >= 0; k--) {
			Favorite f = st.favorites.get(k);
			if (f.userId != userId || f.type != i("type")) {
				continue;
			}
			Map<String, Object> r;
			if (f.type == 0) {
				Travel t = visible(st.travels.get(f.targetId), userId);
				if (t == null) {
					continue;
				}
				r = travelRow(t, userId);
				// The ids are renamed so they do not read as the favourite's own id.
				r.put("travelId", r.remove("id"));
				r.put("travelUserId", r.remove("userId"));
			} else {
				r = destinationRow(st.find("destinations", f.targetId), userId);
				r.put("destinationId", r.remove("id"));
			}
			r.put("favoriteTime", f.createTime);
			rows.add(r);
		}
		// Pages hold 10 travels or 20 destinations.
		return ok("result", page(rows, i("type") == 0 ? 10 : 20));
	}

	// ---- notifications ----

	/** a notice to a note's or travel's owner from another user, when the owner's config of that type is on */
	private void notify(int to, int type, User from, Note n, String content, Object... more) {
		User owner = st.users.get(to);
		// The owner's switch for this type is config[type - 1], and 0 means on; no one is notified
		// of their own action.
		if (owner == null || to == from.id || owner.config[type - 1] != 0) {
			return;
		}
		String[] what = { "赞了你的笔记", "评论了你的笔记", "回复了你的评论", "分享了你的笔记", "收藏了你的旅程" };
		Notice x = new Notice();
		x.id = st.next("notice");
		x.userId = to;
		x.type = type;
		x.pushTime = now();
		x.row = row("id", x.id, "type", type, "title", from.userName + what[type - 1], "pushTime", x.pushTime, "fromUserId", from.id,
				"fromUserName", from.userName, "fromUserCover", from.userCover);
		if (n != null) {
			Travel t = st.travels.get(n.travelId);
			// A comment or reply shows its own text; other notices show the note's content.
			x.row.putAll(row("content", content != null ? content : n.content, "noteId", n.id, "travelId", t.id, "travelTitle", t.title,
					"travelCover", cover(t)));
		}
		// The extra pairs go in last, so they override any key of the same name.
		x.row.putAll(row(more));
		st.notices.add(x);
	}

	/** the user's notices and the seeded ones that the user's config lets through, newest first */
	private List<Notice> notices(int userId) {
		User u = st.users.get(userId);
		if (u == null) {
			return List.of();
		}
		List<Notice> list = new ArrayList<>();
		for (Notice n : st.notices) {
			// Seeded notices (userId 0) of types 6 and 7 pass only when the user's weather or
			// event switch (config 5 or 6) is 0; other seeded types always pass.
			if (n.userId == userId || n.userId == 0 && (n.type < 6 || n.type > 7 || u.config[n.type - 1] == 0)) {
				list.add(n);
			}
		}
		// reversed() covers both keys: newest first, with the higher id first on equal times.
		list.sort(Comparator.comparing((Notice n) -> n.pushTime).thenComparing(n -> n.id).reversed());
		return list;
	}

	/** the seeded notices (weather, traffic, news, destination) for every user */
	static void seedNotices(Store st) throws Exception {
		for (Map<String, Object> s : st.list("notifications")) {
			Notice x = new Notice();
			x.id = inum(s.get("id"));
			x.type = inum(s.get("type"));
			// The time is fixed when seeding runs, minutesAgo before that moment.
			x.pushTime = ago(inum(s.get("minutesAgo")));
			x.row = row("id", x.id, "type", x.type, "title", s.get("title"), "content", s.get("content"), "pushTime", x.pushTime);
			if (x.type == 6) {
				Map<String, Object> w = st.find("weather", inum(s.get("weatherId")));
				// The forecast travels inside the notice as a JSON string.
				x.row.putAll(row("city", w.get("city"), "lat", num(w.get("lat")), "lng", num(w.get("lng")), "weatherJson",
						new ObjectMapper().writeValueAsString(forecast(w)), "weatherId", w.get("id"), "weatherType", s.get("weatherType")));
			} else if (x.type == 7) {
				Map<String, Object> e = st.find("events", inum(s.get("eventId")));
				// The event's title and trafficTip replace the seed's own title and content.
				x.row.putAll(row("title", e.get("title"), "content", e.get("trafficTip"), "messageId", e.get("id"), "messageType", e.get("messageType")));
			} else if (x.type == 8) {
				Map<String, Object> news = st.find("news", inum(s.get("newsId")));
				x.row.putAll(row("title", news.get("title"), "content", news.get("description"), "advertId", news.get("id")));
			} else if (x.type == 9) {
				Map<String, Object> d = st.find("destinations", inum(s.get("destinationId")));
				x.row.putAll(row("destinationId", d.get("id"), "destinationName", d.get("title"), "destinationCover", destinationCover(d)));
			}
			st.notices.add(x);
		}
	}

	// ---- destinations, weather, services, events, search ----

	private List<Map<String, Object>> destinations() {
		// A copy, so sorting it never reorders the Store's list.
		return new ArrayList<>(st.list("destinations"));
	}

	static String destinationCover(Map<String, Object> d) {
		return IMG + "/destination/" + d.get("id") + "/";
	}

	/** users who posted notes there */
	private int beenNumber(Map<String, Object> d) {
		return (int) st.notes.values().stream().filter(n -> n.destinationId == inum(d.get("id"))).map(n -> n.userId).distinct().count();
	}

	private int hot(Map<String, Object> d) {
		// Seeded hot plus distinct note authors there plus favourites: 50 + 3 + 2 gives 55.
		return inum(d.get("hot")) + beenNumber(d) + favorites(1, inum(d.get("id")));
	}

	private Map<String, Object> destinationRow(Map<String, Object> d, int viewer) {
		List<Map<String, Object>> byHot = destinations();
		// The rank is the position by hot among all destinations, sorted on a copy; indexOf
		// matches maps by content.
		byHot.sort(Comparator.comparing((Map<String, Object> o) -> hot(o)).reversed());
		return row("id", d.get("id"), "title", d.get("title"), "cover", destinationCover(d), "description",
				d.get("description"), "province", d.get("province"), "city", d.get("city"), "address", d.get("address"), "bestTime",
				d.get("bestTime"), "tips", d.get("tips"), "lat", num(d.get("lat")), "lng", num(d.get("lng")), "star", num(d.get("star")), "hot",
				hot(d), "beenNumber", beenNumber(d), "favoriteFlag", favoriteFlag(viewer, 1, inum(d.get("id"))), "rank", byHot.indexOf(d) + 1,
				"createTime", d.get("createTime"), "modifyTime", d.get("createTime"));
	}

	/** the days of a seeded weather entry, dated from today */
	static List<Map<String, Object>> forecast(Map<String, Object> w) {
		List<Map<String, Object>> list = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> days = (List<Map<String, Object>>) w.get("days");
		for (int k = 0; k < days.size(); k++) {
			// Day k is dated today plus k; the seeded day's keys go in after, so a seeded
			// weatherTime would replace it.
			Map<String, Object> r = row("weatherTime", LocalDate.now().plusDays(k).toString());
			r.putAll(days.get(k));
			list.add(r);
		}
		return list;
	}

	private Map<String, Object> event(Map<String, Object> e) {
		Map<String, Object> r = ok();
		// The answer is the event's own fields, with minutesAgo replaced by a pubTime computed
		// now.
		r.putAll(e);
		r.remove("minutesAgo");
		r.putAll(row("pubTime", ago(inum(e.get("minutesAgo"))), "lat", num(e.get("lat")), "lng", num(e.get("lng"))));
		return r;
	}

	/** destinations, weather, service points and (event=1) traffic events within NEAR_KM of lat/lng, nearest first */
	private List<Map<String, Object>> nearby() {
		double lat = d("lat"), lng = d("lng");
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> d : st.list("destinations")) {
			list.add(row("type", 1, "id", d.get("id"), "name", d.get("title"), "cover", destinationCover(d), "lat", num(d.get("lat")), "lng",
					num(d.get("lng"))));
		}
		for (Map<String, Object> w : st.list("weather")) {
			list.add(row("type", 2, "id", w.get("id"), "name", w.get("city"), "lat", num(w.get("lat")), "lng", num(w.get("lng")), "weather",
					forecast(w)));
		}
		for (Map<String, Object> s : st.list("services")) {
			// Service types are shifted by 2, so service type 1 is listed as type 3; events are
			// type 8.
			list.add(row("type", inum(s.get("type")) + 2, "id", s.get("id"), "title", s.get("title"), "lat", num(s.get("lat")), "lng",
					num(s.get("lng"))));
		}
		if (i("event") == 1) {
			for (Map<String, Object> e : st.list("events")) {
				list.add(row("type", 8, "id", e.get("id"), "title", e.get("title"), "exceptionId", e.get("exceptionId"), "level", e.get("level"),
						"lat", num(e.get("lat")), "lng", num(e.get("lng"))));
			}
		}
		// Entries farther than 100 km are dropped before the rest are sorted by distance.
		list.removeIf(m -> distance(lat, lng, num(m.get("lat")), num(m.get("lng"))) > NEAR_KM);
		list.sort(Comparator.comparing(m -> distance(lat, lng, num(m.get("lat")), num(m.get("lng")))));
		return list;
	}

	private Map<String, Object> search() {
		// Matching is a case-insensitive substring test, and an empty keyword gives no groups.
		String key = s("keyword").trim().toLowerCase();
		List<Map<String, Object>> groups = new ArrayList<>();
		if (!key.isEmpty()) {
			group(groups, 1, "景点", st.list("destinations").stream().filter(d -> has(key, d.get("title"), d.get("city"), d.get("province")))
					.map(d -> row("id", d.get("id"), "name", d.get("title"), "title", d.get("title"), "lat", num(d.get("lat")), "lng",
							num(d.get("lng"))))
					.collect(Collectors.toList()));
			// Only public travels are searched, in hot order.
			group(groups, 2, "旅程", hotList().stream().filter(t -> has(key, t.title)).map(t -> row("id", t.id, "name", t.title, "title", t.title))
					.collect(Collectors.toList()));
			@SuppressWarnings("unchecked")
			Map<String, Object> names = (Map<String, Object>) st.seed.get("serviceTypes");
			for (Map.Entry<String, Object> type : names.entrySet()) {
				// Service groups are numbered by their key plus 2, like nearby(); a service's type
				// matches when its text equals the key.
				group(groups, Integer.parseInt(type.getKey()) + 2, (String) type.getValue(), st.list("services").stream()
						.filter(s -> String.valueOf(s.get("type")).equals(type.getKey()) && has(key, s.get("title"), s.get("description")))
						.map(s -> row("id", s.get("id"), "name", s.get("title"), "title", s.get("title"), "lat", num(s.get("lat")), "lng",
								num(s.get("lng"))))
						.collect(Collectors.toList()));
			}
		}
		return ok("result", groups);
	}

	private static void group(List<Map<String, Object>> groups, int type, String name, List<Map<String, Object>> items) {
		// Groups without items are left out.
		if (!items.isEmpty()) {
			groups.add(row("type", type, "name", name, "sum", items.size(), "result", items));
		}
	}

	private Map<String, Object> suggest() {
		String key = s("keyword").trim().toLowerCase();
		// The set drops repeated words and keeps them in the order first met: destination names,
		// cities and provinces, then travel titles, then services.
		Set<String> words = new LinkedHashSet<>();
		if (!key.isEmpty()) {
			st.list("destinations").forEach(d -> words.addAll(List.of((String) d.get("title"), (String) d.get("city"), (String) d.get("province"))));
			hotList().forEach(t -> words.add(t.title));
			st.list("services").forEach(s -> words.add((String) s.get("title")));
		}
		return ok("result", words.stream().filter(w -> has(key, w)).limit(10).map(w -> row("keyword", w)).collect(Collectors.toList()));
	}

	private static boolean has(String key, Object... texts) {
		for (Object t : texts) {
			// Null texts are skipped, and the key must already be lower case.
			if (t != null && t.toString().toLowerCase().contains(key)) {
				return true;
			}
		}
		return false;
	}

	// ---- helpers ----

	static Map<String, Object> nearest(List<Map<String, Object>> list, double lat, double lng) {
		// Null for an empty list.
		return list.stream().min(Comparator.comparing(m -> distance(lat, lng, num(m.get("lat")), num(m.get("lng"))))).orElse(null);
	}

	/** great-circle distance in km */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula on an earth radius of 6371 km; one degree of latitude gives about
		// 111.2 km.
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		// The min keeps rounding from passing a value above 1 to asin.
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** "23/01/00" for travel 123: the last three digit pairs of 1000000 + id, last first */
	static String idPath(int travelId) {
		String s = String.valueOf(1000000 + travelId);
		int n = s.length();
		return s.substring(n - 2) + "/" + s.substring(n - 4, n - 2) + "/" + s.substring(n - 6, n - 4);
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static String ago(int minutes) {
		return LocalDateTime.now().minusMinutes(minutes).format(TIME);
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Arguments are key-value pairs; pairs with a null value are dropped, and a trailing key
		// without a value is ignored: row("a", 1, "b", null) gives {a=1}.
		for (int k = 0; k + 1 < kv.length; k += 2) {
			if (kv[k + 1] != null) {
				m.put((String) kv[k], kv[k + 1]);
			}
		}
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		// status comes first; a status pair in kv would replace it.
		Map<String, Object> m = row("status", "success");
		m.putAll(row(kv));
		return m;
	}

	static Map<String, Object> fail() {
		return row("status", "error");
	}

	static double num(Object o) {
		// Numbers pass through, null and "" give 0, and other text is parsed, throwing on
		// non-numbers.
		return o instanceof Number ? ((Number) o).doubleValue() : o == null || o.toString().isEmpty() ? 0 : Double.parseDouble(o.toString());
	}

	static int inum(Object o) {
		// The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2.
		return (int) num(o);
	}

	private String s(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private double d(String key) {
		try {
			// The value is trimmed, and unparsable text gives 0: " 12.5 " reads 12.5, "abc" reads
			// 0.
			return num(s(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private int i(String key) {
		// Truncates, so "3.7" reads 3.
		return (int) d(key);
	}

	private int cur() {
		// Missing, zero or negative cur means page 1.
		return Math.max(1, i("cur"));
	}

	/** page cur (from 1) of limit rows (the "limit" parameter, else the path's page size) */
	private <T> List<T> page(List<T> list, int size) {
		// With cur 3 and limit 10, rows 20 to 29 are returned; a page past the end is empty, and
		// limit is at least 1.
		int limit = p.containsKey("limit") ? Math.max(1, i("limit")) : size, from = (cur() - 1) * limit;
		return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + limit)));
	}

	static byte[] json(Object o) throws Exception {
		return new ObjectMapper().writeValueAsString(o).getBytes(StandardCharsets.UTF_8);
	}
}
