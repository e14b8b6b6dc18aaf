/*
 * Reads and writes the app's local SQLite cache of travel records, their notes and track points,
 * scenic spots, a focus list, notifications, user info, a user ranking and drafts, each in its own
 * table. Each public method runs its SQL on the database fetched by getWsd for writes or getRsd
 * for reads, either directly or through another method here. Query methods turn each cursor row
 * into a HashMap, sometimes under keys that differ from the column names (mileSum comes out as
 * mileageSum, path as cover). Favourites have no table of their own: they are the favUserId,
 * favoriteFlag and favoriteTime columns on travel and scenic rows, so replacing or clearing those
 * rows changes favourites too. Track points hold status 1 while findUploadTravelPoint should
 * return them, and updatePoint or updateTravelPoint move them to 0.
 */
package com.telmefen.android.utils;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库相关工具
 * 
 */
public class DBUtils {

	/**
	 * 获取可写实例
	 * 
	 * @return
	 */
	private static SQLiteDatabase getWsd() {
		// Nothing is cached in this class, so every write statement asks DBHelper.getInstance()
		// for the writable database again rather than reusing one handle.
		return DBHelper.getInstance().getWritableDatabase();
	}

	/**
	 * 获取只读实例
	 * 
	 * @return
	 */
	private static SQLiteDatabase getRsd() {
		// Every query method reads through this and closes the cursor it opens before returning on
		// its normal path.
		return DBHelper.getInstance().getReadableDatabase();
	}

	/**
	 * 添加足迹缓存
	 * 
	 * @param id
	 *            足迹编号
	 * @param userId
	 *            用户编号
	 * @param userName
	 *            用户昵称
	 * @param userCover
	 *            用户头像
	 * @param title
	 *            标题
	 * @param cover
	 *            封面
	 * @param view
	 *            游览数量
	 * @param hot
	 *            热度
	 * @param rank
	 *            排行
	 * @param comment
	 *            评论数
	 * @param score
	 *            点赞数
	 * @param share
	 *            分享数
	 * @param distance
	 *            里程
	 * @param cost
	 *            花费
	 * @param finishFlag
	 *            是否完成
	 * @param privateStatus
	 *            是否私有
	 * @param peopleNumber
	 *            同行人数
	 * @param createTime
	 *            创建时间
	 * @param updateTime
	 *            更新时间
	 * @param modifyTime
	 *            修改时间
	 * @param status
	 *            状态
	 * @param photoSum
	 *            照片数量
	 * @param destinationSum
	 *            景点数量
	 * @param daySum
	 *            天数数量
	 * @param noteSum
	 *            笔记数量
	 * @param loadTime
	 *            缓存时间
	 * @param favoriteFlag
	 *            是否收藏
	 * @param shortUrl
	 *            缩略地址
	 */
	public static void insertTravel(int id, int userId, String userName, String userCover, String title, String cover, int view, int hot,
			int rank, int comment, double score, int share, double distance, double cost, int finishFlag, int privateStatus, int peopleNumber,
			String createTime, String updateTime, String modifyTime, int status, int photoSum, int destinationSum, int daySum, int noteSum,
			String loadTime, int favoriteFlag, String shortUrl) {
		// REPLACE deletes any row that clashes with the new one on a unique constraint and inserts
		// afresh. favUserId and favoriteTime are taken over from the cached row (favUserId 0 for
		// a new one); other columns not listed here return to their defaults.
		String sql = "replace into travel(id,userId,userName,userCover,title,cover,viewSum,hot,rank,commentSum,likeSum,shareSum,mileSum," +
				"cost,finishFlag,privateStatus,peopleNumber,createTime,updateTime,modifyTime,status,photoSum,destinationSum,daySum,noteSum,loadTime," +
				"favoriteFlag,shortUrl,favUserId,favoriteTime) values(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?," +
				"ifnull((select favUserId from travel where id=?),0),(select favoriteTime from travel where id=?))";
		// The 28 values must follow the column list above, not the parameter names: score goes to
		// likeSum, comment to commentSum, view to viewSum, share to shareSum and distance to
		// mileSum. The id is passed twice more for the two sub-selects.
		getWsd().execSQL(
				sql,
				new Object[] { id, userId, userName, userCover, title, cover, view, hot, rank, comment, score, share, distance, cost, finishFlag,
						privateStatus, peopleNumber, createTime, updateTime, modifyTime, status, photoSum, destinationSum, daySum, noteSum, loadTime,
						favoriteFlag, shortUrl, id, id });
	}

	/**
	 * 添加收藏的足迹缓存
	 * 
	 * @param favUserId
	 *            收藏用户编号
	 * @param favoriteFlag
	 *            是否收藏
	 * @param favoriteTime
	 *            收藏时间
	 */
	public static void insertTravel(int id, int userId, String userName, String userCover, String title, String cover, int view, int hot,
			int rank, int comment, double score, int share, double distance, double cost, int finishFlag, int privateStatus, int peopleNumber,
			int favUserId, int favoriteFlag, String createTime, String updateTime, String modifyTime, int photoSum, int destinationSum,
			int daySum, int noteSum, String shortUrl, String favoriteTime) {

		// Unlike the other overload, favUserId, favoriteFlag and favoriteTime come straight from
		// the arguments instead of the cached row. Because status and loadTime are not in the
		// column list, REPLACE leaves them at the table defaults. The 28 values follow the column
		// list in order, so score fills likeSum and distance fills mileSum here as well.
		String sql = "REPLACE INTO travel(id,userId,userName,userCover,title,cover,viewSum,hot," + "rank,commentSum,likeSum,shareSum,mileSum,cost,"
				+ "finishFlag,privateStatus,peopleNumber,favUserId,favoriteFlag,createTime,updateTime," + "modifyTime,photoSum,destinationSum,daySum,"
				+ "noteSum,shortUrl,favoriteTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Favourite rows written through this overload therefore carry no loadTime until
		// updateTravel(int) or the other insertTravel stamps one.
		getWsd().execSQL(
				sql,
				new Object[] { id, userId, userName, userCover, title, cover, view, hot, rank, comment, score, share, distance, cost, finishFlag,
						privateStatus, peopleNumber, favUserId, favoriteFlag, createTime, updateTime, modifyTime, photoSum, destinationSum, daySum,
						noteSum, shortUrl, favoriteTime });
	}

	/***
	 * 更新足迹公私开关状态
	 * 
	 * @param travelId
	 *            足迹编号
	 * @param value
	 *            状态
	 * @param time
	 *            更新时间
	 * @param flag
	 *            true 完成状态 false 隐私状态
	 */
	public static void updateTravel(int travelId, int value, Date time, boolean flag) {
		// SimpleDateFormat uses the default time zone and a 0 to 23 hour, so 9:05:03 in the
		// evening ends in 21:05:03. A null time throws NullPointerException before any SQL runs.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = format.format(time);
		String sql = "";
		if (flag) {
			// flag true writes finishFlag and false writes privateStatus. Either way modifyTime is
			// set and the other flag keeps its value. A travelId with no row changes nothing.
			sql = "update travel set finishFlag=?,modifyTime=? where id=?";
		} else {
			sql = "update travel set privateStatus=?,modifyTime=? where id=?";
		}
		getWsd().execSQL(sql, new Object[] { value, strTime, travelId });
	}

	/**
	 * 更新足迹主信息
	 * 
	 * @param travelId
	 *            足迹编号
	 * @param title
	 *            标题
	 * @param privateStatus
	 *            是否私有
	 * @param peopleNumber
	 *            同行人数
	 * @param cost
	 *            花费
	 * @param finishFlag
	 *            是否完成
	 * @param time
	 *            更新时间
	 */
	public static void updateTravel(int travelId, String title, int privateStatus, int peopleNumber, double cost, int finishFlag, Date time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = format.format(time);
		// Each call overwrites all five fields together with modifyTime, so a value that should
		// stay the same must be passed as it currently is. status, cover and loadTime are not
		// touched.
		String sql = "update travel set title=?,privateStatus=?,peopleNumber=?,cost=?,modifyTime=?,finishFlag=? where id=?";
		getWsd().execSQL(sql, new Object[] { title, privateStatus, peopleNumber, cost, strTime, finishFlag, travelId });
	}

	/**
	 * 更新足迹封面
	 * 
	 * @param travelId
	 *            足迹编号
	 * @param cover
	 *            封面
	 * @param time
	 *            更新时间
	 */
	public static void updateTravel(int travelId, String cover, Date time) {
		// Same timestamp pattern as the other Date overloads. Only cover and modifyTime change on
		// the row.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = format.format(time);
		String sql = "update travel set cover=?,modifyTime=? where id=?";
		getWsd().execSQL(sql, new Object[] { cover, strTime, travelId });
	}

	/**
	 * 更新足迹状态
	 * 
	 * @param travelId
	 *            编号
	 * @param status
	 *            状态
	 */
	public static void updateTravel(int travelId, int status) {
		// Only status is written. modifyTime is left alone, unlike the overloads that take a Date.
		String sql = "update travel set status=? where id=?";
		getWsd().execSQL(sql, new Object[] { status, travelId });
	}

	/**
	 * 更新足迹缓存时间
	 */
	public static void updateTravel(int travelId) {
		// loadTime keeps only the day, the same yyyy-MM-dd pattern insertTravelList uses, so two
		// calls on one calendar day store the same string. modifyTime keeps seconds instead.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String loadTime = format.format(new Date());
		String sql = "update travel set loadTime=? where id=?";
		getWsd().execSQL(sql, new Object[] { loadTime, travelId });
	}

	/**
	 * 修改足迹
	 * 
	 * @param map
	 */
	public static void updateTravel(Map<String, Object> map) {
		// The id is unboxed from the map, so a missing id throws NullPointerException and a
		// non-Integer id throws ClassCastException. The row is rebuilt through insertTravelList,
		// whose REPLACE swaps it in one statement, so a map that makes the insert throw leaves
		// the cached row as it was. It comes back with today's loadTime and status 0, and keeps
		// its favUserId and favoriteTime.
		int id = (int) map.get("id");
		List<Map<String, Object>> travelList = new ArrayList<Map<String, Object>>();
		travelList.add(map);
		insertTravelList(travelList);
	}

	/***
	 * 删除所有足迹
	 */
	public static void deleteTravel() {
		// Every travel row goes, including the favourites of any user, since favourites are
		// columns on these same rows.
		String sql = "delete from travel";
		getWsd().execSQL(sql);
	}

	/**
	 * 删除足迹
	 * 
	 * @param id
	 *            足迹编号
	 */
	public static void deleteTravel(int id) {
		String sql = "delete from travel where id=?";
		getWsd().execSQL(sql, new Object[] { id });
	}

	/**
	 * 删除用户相关的travel
	 * 
	 * @param userId
	 */
	public static void deleteTravelByUser(int userId) {
		// Drops every cached travel owned by userId, including rows that another user has as a
		// favourite.
		String sql = "delete from travel where userId=?";
		getWsd().execSQL(sql, new Object[] { userId });
	}

	/**
	 * 插入自己的足迹列表
	 * 
	 * @param list
	 *            list
	 */
	public static void insertTravelList(List<Map<String, Object>> list) {
		// A null list does nothing, and an empty list only builds the date string. Each map gets
		// its own REPLACE with no surrounding transaction, so a map that throws stops the loop and
		// leaves the rows before it written.
		if (list != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// Formatted once before the loop, so every row of one call shares the same loadTime
			// even if the loop runs past midnight.
			String loadTime = format.format(new Date());
			for (Map<String, Object> map : list) {
				// Values cast to Integer or String must have exactly that type, or
				// ClassCastException is thrown. An Integer that is absent is null and throws
				// NullPointerException when insertTravel unboxes it into its int parameter.
				Integer id = (Integer) map.get("id");
				Integer userId = (Integer) map.get("userId");
				String title = (String) map.get("title");
				String cover = (String) map.get("cover");
				String userCover = (String) map.get("userCover");
				Integer hot = (Integer) map.get("hot");
				Integer rank = (Integer) map.get("rank");
				// The map's mileageSum lands in the mileSum column. It is read as an int and
				// widened to insertTravel's double, so 12 is passed as 12.0.
				int distance = Commons.getMapInteger(map, "mileageSum", 0);
				Integer score = (Integer) map.get("likeSum");
				Integer comment = (Integer) map.get("commentSum");
				Integer view = Commons.getMapInteger(map, "viewSum", 0);
				String createTime = (String) map.get("createTime");
				String userName = (String) map.get("userName");
				String modifyTime = (String) map.get("modifyTime");
				int finishFlag = Commons.getMapInteger(map, "finishFlag", 0);
				// Whatever the map holds for shares, rows rebuilt here start with shareSum 0. The
				// status argument below is also fixed at 0.
				int share = 0;
				// cost is a boxed Double unboxed into insertTravel's double parameter, so a null
				// value at this point throws NullPointerException.
				Double cost = Commons.getMapDouble(map, "cost");
				int peopleNumber = Commons.getMapInteger(map, "peopleNumber", 0);
				String updateTime = (String) map.get("updateTime");
				// These six casts unbox at once, so photoSum, destinationSum, daySum, noteSum,
				// privateStatus and favoriteFlag must be present as Integer values. Otherwise
				// NullPointerException or ClassCastException stops the loop.
				int photoSum = (int) map.get("photoSum");
				int destinationSum = (int) map.get("destinationSum");
				int daySum = (int) map.get("daySum");
				int noteSum = (int) map.get("noteSum");
				int privateStatus = (int) map.get("privateStatus");
				int favoriteFlag = (int) map.get("favoriteFlag");
				String shortUrl = (String) map.get("shortUrl");

				// score and distance are integers here but reach insertTravel as doubles. The
				// literal 0 after modifyTime is the status column.
				DBUtils.insertTravel(id, userId, userName, userCover, title, cover, view, hot, rank, comment, score, share, distance, cost,
						finishFlag, privateStatus, peopleNumber, createTime, updateTime, modifyTime, 0, photoSum, destinationSum, daySum,
						noteSum, loadTime, favoriteFlag, shortUrl);
			}
		}
	}

	/***
	 * 删除所有新鲜
	 */
	public static void deleteTravelFocus() {
		// insertTravelFocusList only appends, so this is the method that removes older focus rows.
		String sql = "delete from travel_focus";
		getWsd().execSQL(sql);
	}

	/**
	 * 插入新鲜事列表
	 * 
	 * @param list
	 *            新鲜事列表
	 */
	public static void insertTravelFocusList(List<Map<String, Object>> list) {
		if (list != null && list.size() > 0) {
			// This is a plain INSERT, not the REPLACE used for travel rows, so rows already in
			// travel_focus are not swapped out here.
			String sql = "insert into travel_focus(id,cover,title,description,commandId,type,rank) values(?,?,?,?,?,?,?)";
			for (Map<String, Object> map : list) {
				// id must be present as an Integer. commandId, type and rank are read through
				// Commons.getMapInteger with 0 as the default argument.
				int id = (int) map.get("id");
				String cover = (String) map.get("cover");
				String title = (String) map.get("title");
				String description = (String) map.get("description");
				int commandId = Commons.getMapInteger(map, "commandId", 0);
				int type = Commons.getMapInteger(map, "type", 0);
				int rank = Commons.getMapInteger(map, "rank", 0);
				getWsd().execSQL(sql, new Object[] { id, cover, title, description, commandId, type, rank });
			}
		}
	}

	/**
	 * 获取新鲜事列表
	 * 
	 * @return List
	 */
	public static List<Map<String, Object>> findTravelFocus() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// select * ties the indexes below to the table's column order: id, cover, title,
		// description, commandId, type, rank, the same order the insert names. The highest rank
		// comes first.
		String sql = "select * from travel_focus order by rank desc";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("cover", cursor.getString(1));
			map.put("title", cursor.getString(2));
			map.put("description", cursor.getString(3));
			map.put("commandId", cursor.getInt(4));
			map.put("type", cursor.getInt(5));
			map.put("rank", cursor.getInt(6));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 取消收藏足迹
	 * 
	 * @param favUserId
	 *            用户编号
	 */
	public static void cancelFavoriteTravelList(int favUserId) {
		// Only rows this user still flags as favourites lose their favUserId. favoriteFlag itself
		// stays 1, and every other travel row is untouched.
		String sql = "update travel set favUserId=0  where favUserId=? and favoriteFlag=?";
		getWsd().execSQL(sql, new Object[] { favUserId, 1 });
	}

	/**
	 * 添加最新的收藏足迹列表
	 * 
	 * @param list
	 * @param favUserId
	 * @param favoriteFlag
	 */
	@SuppressWarnings("unchecked")
	public static void insertFavoriteTravelList(List<Map<String, Object>> list, int favUserId, int favoriteFlag) {
		// favUserId and favoriteFlag apply to every row of the list. The travel id comes from the
		// travelId key and the owner from travelUserId, the same keys findFavoriteTravelListbyId
		// writes out.
		if (list != null && list.size() > 0) {
			for (Map<String, Object> map : list) {
				int id = (int) map.get("travelId");
				int userId = (int) map.get("travelUserId");
				String title = (String) map.get("title");
				String cover = (String) map.get("cover");
				String userCover = (String) map.get("userCover");
				// hot, rank, likeSum, commentSum, destinationSum, daySum and noteSum are unboxed
				// with (int), so each must be present as an Integer. The other counts are read
				// with a default argument of 0.
				int hot = (int) map.get("hot");
				int rank = (int) map.get("rank");
				int distance = Commons.getMapInteger(map, "mileageSum", 0);
				int score = (int) map.get("likeSum");
				int comment = (int) map.get("commentSum");
				int view = Commons.getMapInteger(map, "viewSum", 0);
				String createTime = (String) map.get("createTime");
				String userName = (String) map.get("userName");
				String modifyTime = (String) map.get("modifyTime");
				int finishFlag = Commons.getMapInteger(map, "finishFlag", 0);
				Double cost = Commons.getMapDouble(map, "cost");
				int peopleNumber = Commons.getMapInteger(map, "peopleNumber", 0);
				String updateTime = (String) map.get("updateTime");
				int photoSum = Commons.getMapInteger(map, "photoSum", 0);
				int destinationSum = (int) map.get("destinationSum");
				int daySum = (int) map.get("daySum");
				int noteSum = (int) map.get("noteSum");
				String shortUrl = (String) map.get("shortUrl");
				String favoriteTime = (String) map.get("favoriteTime");
				// share and privateStatus are passed as 0 for every favourite stored this way.
				// favoriteTime is taken from the map, and REPLACE resets status and loadTime to
				// the defaults.
				DBUtils.insertTravel(id, userId, userName, userCover, title, cover, view, hot, rank, comment, score, 0, distance, cost,
						finishFlag, 0, peopleNumber, favUserId, favoriteFlag, createTime, updateTime, modifyTime, photoSum, destinationSum,
						daySum, noteSum, shortUrl, favoriteTime);
			}
		}
	}

	/***
	 * 获取用户收藏的足迹列表
	 * 
	 * @param favUserId
	 *            用户编号
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findFavoriteTravelListbyId(int favUserId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Returns only rows this user still flags (favoriteFlag 1), newest favoriteTime first, at
		// most 10. The cursor indexes follow the select list, so index 8 is mileSum, which is put
		// under mileageSum. The ids go out as travelId and travelUserId.
		String sql = "select id,userId,title,cover,userCover,commentSum,viewSum,likeSum,mileSum,userName,createTime," + "finishFlag,favoriteFlag,"
				+ "photoSum,destinationSum,daySum,rank,privateStatus from travel where " + " favUserId=" + favUserId
				+ " and favoriteFlag=1 order by favoriteTime desc limit 10";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("travelId", cursor.getInt(0));
			map.put("travelUserId", cursor.getInt(1));
			map.put("title", cursor.getString(2));
			map.put("cover", cursor.getString(3));
			map.put("userCover", cursor.getString(4));
			map.put("commentSum", cursor.getInt(5));
			map.put("viewSum", cursor.getInt(6));
			map.put("likeSum", cursor.getInt(7));
			map.put("mileageSum", cursor.getInt(8));
			map.put("userName", cursor.getString(9));
			map.put("createTime", cursor.getString(10));
			map.put("finishFlag", cursor.getInt(11));
			map.put("photoSum", cursor.getInt(13));
			map.put("destinationSum", cursor.getInt(14));
			map.put("daySum", cursor.getInt(15));
			map.put("privateStatus", cursor.getInt(17));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}
	
	/***
	 * 获取用户顶尖足迹
	 * @return
	 */
	public static List<Map<String, Object>> listTravel(int userId,int status) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "select id,userId,title,cover,userCover,commentSum,viewSum,likeSum,mileSum,userName,createTime,"
				+ "finishFlag,favoriteFlag,photoSum,destinationSum,daySum,rank,privateStatus from travel where 1=1";
		// A non-zero status ignores userId and returns the 10 highest-ranked cached travels of any
		// owner. Status 0 returns userId's own 10 newest rows by createTime. For example,
		// listTravel(5, 1) may hold rows of user 9, while listTravel(5, 0) holds only user 5's.
		if (status!=0) {
			sql = sql + " order by rank desc ";
			sql=sql+" limit 10";
		}else {
			// userId is an int, so concatenating it yields only digits in the SQL text.
			sql = sql + " and userId=" + userId + " order by createTime desc limit 10";
		}
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("userId", cursor.getInt(1));
			map.put("title", cursor.getString(2));
			map.put("cover", cursor.getString(3));
			map.put("userCover", cursor.getString(4));
			map.put("commentSum", cursor.getInt(5));
			map.put("viewSum", cursor.getInt(6));
			map.put("likeSum", cursor.getInt(7));
			map.put("mileageSum", cursor.getInt(8));
			map.put("userName", cursor.getString(9));
			map.put("createTime", cursor.getString(10));
			map.put("finishFlag", cursor.getInt(11));
			map.put("photoSum", cursor.getInt(13));
			map.put("destinationSum", cursor.getInt(14));
			map.put("daySum", cursor.getInt(15));
			map.put("privateStatus", cursor.getInt(17));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 获取自己收藏的足迹列表
	 * 
	 * @param userId
	 *            用户编号
	 */
	public static List<Map<String, Object>> listFavoriteTravel(int userId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Filters on favUserId alone, with no favoriteFlag test and no ORDER BY, returning at most
		// 10 rows. cancelFavoriteTravelList sets favUserId to 0, which removes detached rows from
		// this list.
		String sql = "select id,userId,title,cover,userCover,commentSum,viewSum,likeSum,mileSum,userName,createTime,"
				+ "finishFlag,favoriteFlag,photoSum,destinationSum,daySum from travel where favUserId=? limit 10";
		Cursor cursor = getRsd().rawQuery(sql, new String[] { String.valueOf(userId) });
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			// The same id is stored under both id and travelId, so either key finds it.
			map.put("travelId", cursor.getInt(0));
			map.put("userId", cursor.getInt(1));
			map.put("title", cursor.getString(2));
			map.put("cover", cursor.getString(3));
			map.put("userCover", cursor.getString(4));
			map.put("commentSum", cursor.getInt(5));
			map.put("viewSum", cursor.getInt(6));
			map.put("likeSum", cursor.getInt(7));
			map.put("mileageSum", cursor.getInt(8));
			map.put("userName", cursor.getString(9));
			map.put("createTime", cursor.getString(10));
			map.put("finishFlag", cursor.getInt(11));
			map.put("favoriteFlag", cursor.getInt(12));
			map.put("photoSum", cursor.getInt(13));
			map.put("destinationSum", cursor.getInt(14));
			map.put("daySum", cursor.getInt(15));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 查找足迹信息
	 * 
	 * @param id
	 *            足迹编号
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> findTravelById(int id) {
		// Returns null when no row has this id. The 25 columns are read by position, so adding one
		// to the select list shifts every later index. mileSum comes out as mileageSum, and cost
		// is read with getDouble.
		String sql = "select id,userId,title,cover,userCover,commentSum,viewSum,likeSum,mileSum,userName," + "createTime,finishFlag,favUserId,"
				+ "favoriteFlag,peopleNumber,cost,modifyTime,updateTime," + "photoSum,destinationSum,daySum,noteSum,loadTime,privateStatus,shortUrl"
				+ " from travel where id=" + id;
		Cursor cursor = getRsd().rawQuery(sql, null);
		Map<String, Object> map = null;
		while (cursor.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("userId", cursor.getInt(1));
			map.put("title", cursor.getString(2));
			map.put("cover", cursor.getString(3));
			map.put("userCover", cursor.getString(4));
			map.put("commentSum", cursor.getInt(5));
			map.put("viewSum", cursor.getInt(6));
			map.put("likeSum", cursor.getInt(7));
			map.put("mileageSum", cursor.getInt(8));
			map.put("userName", cursor.getString(9));
			map.put("createTime", cursor.getString(10));
			map.put("finishFlag", cursor.getInt(11));
			map.put("favUserId", cursor.getInt(12));
			map.put("favoriteFlag", cursor.getInt(13));
			map.put("peopleNumber", cursor.getInt(14));
			map.put("cost", cursor.getDouble(15));
			map.put("modifyTime", cursor.getString(16));
			map.put("updateTime", cursor.getString(17));
			map.put("photoSum", cursor.getInt(18));
			map.put("destinationSum", cursor.getInt(19));
			map.put("daySum", cursor.getInt(20));
			map.put("noteSum", cursor.getInt(21));
			map.put("loadTime", cursor.getString(22));
			map.put("privateStatus", cursor.getInt(23));
			map.put("shortUrl", cursor.getString(24));
		}
		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

	/**
	 * 获取用户指定完成状态的最新足迹编号
	 * 
	 * @param userId
	 *            用户编号
	 * @param finishFlag
	 *            完成状态
	 * @return 足迹编号，没有时为0
	 */
	public static int hasTravel(int userId, int finishFlag) {
		int result = 0;
		// The highest id wins, so with rows 12 and 15 for the same user and finishFlag the result
		// is 15. The result is 0 when no row matches.
		String sql = "select id from travel where userId=" + userId + " and finishFlag=" + finishFlag + " order by id desc limit 1";
		Cursor cursor = getRsd().rawQuery(sql, null);
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * 添加笔记记录
	 * 
	 * @param id
	 *            编号
	 * @param travelId
	 *            足迹编号
	 * @param userId
	 *            用户编号
	 * @param content
	 *            内容
	 * @param path
	 *            路径
	 * @param voiceTime
	 *            语音长度
	 * @param address
	 *            地址
	 * @param type
	 *            类型
	 * @param status
	 *            缓存状态
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	public static void insertNote(int id, int travelId, int userId, String content, String path, double voiceTime, String address, int type,
			int status, double lat, double lng, int score, int view, int privateStatus, int comment, int share, String time, int destinationId,String city,String tag,int likeFlag,String province,String shortUrl,String travelName,String userName,int photoType) {
		// A plain INSERT with 26 placeholders. The values do not follow the parameter order:
		// comment, share, score and view fill commentSum, shareSum, likeSum and viewSum, and time
		// fills createTime.
		String sql = "insert into note(id,travelId,userId,content,path,voiceTime,address,commentSum,shareSum,likeSum,viewSum,privateStatus,type,status,lat,lng,createTime,destinationId,city,tag,likeFlag,province,shortUrl,travelName,userName,photoType) " + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		getWsd().execSQL(sql, new Object[] { id, travelId, userId, content, path, voiceTime, address, comment,share,score, view, privateStatus,type,status,lat,lng,time,destinationId,city,tag,likeFlag,province,shortUrl,travelName,userName,photoType});
	}
	
	/**
	 * 更新笔记点赞状态
	 * @param noteId
	 * @param likeSum
	 * @param likeFlag
	 */
	public static void updateNote(int noteId,int likeSum,int likeFlag) {
		String sql = "update note set likeFlag=?  where id=?";
		getWsd().execSQL(sql, new Object[] { likeFlag,noteId});
	}
	
	/**
	 * 更新笔记私有状态
	 * @param noteId
	 * @param privateStatus
	 */
	public static void updateNote(int noteId,int privateStatus) {
		String sql = "update note set privateStatus=? where id=?";
		getWsd().execSQL(sql, new Object[] {privateStatus,noteId});
	}

	/**
	 * 删除笔记
	 */
	public static void deleteNote(int id) {
		String sql = "delete from note where id=?";
		getWsd().execSQL(sql, new Object[] { id });
	}

	/**
	 * 删除所有草稿
	 */
	public static void deleteAllDraft() {
		// Removes every note whose type is not 0, across all travels and users. A NULL type does
		// not satisfy != in SQL, so such rows stay.
		String sql = "delete from note where type!=?";
		getWsd().execSQL(sql, new Object[] { 0 });
	}

	/**
	 * 根据足迹编号批量删除
	 * 
	 * @param travelId
	 *            足迹编号
	 */
	public static void deleteNoteByTravelId(int travelId) {
		String sql = "delete from note where travelId=?";
		getWsd().execSQL(sql, new Object[] { travelId });
	}

	/**
	 * 删除足迹下状态不等于指定状态的笔记
	 * 
	 * @param travelId
	 * @param status
	 */
	public static void deleteNoteByTravel(int travelId, int status) {
		// Keeps the travel's notes that have the given status and deletes the rest. With status 2,
		// notes in status 0, 1 or 3 go. Rows with a NULL status stay, because NULL != 2 is not
		// true in SQL.
		String sql = "delete from note where travelId=? and status!=?";
		getWsd().execSQL(sql, new Object[] { travelId, status });
	}

	/**
	 * 删除足迹下状态为0的笔记
	 * 
	 * @param travelId
	 */
	public static void deleteNoteByTravel(int travelId) {
		// Only the travel's status-0 notes are removed, the rows insertNoteList writes. travelId
		// is an int, so the concatenation yields digits only.
		String sql = "delete from note where travelId=" + travelId + " and status=0";
		getWsd().execSQL(sql);
	}

	/**
	 * 批量保存笔记
	 * 
	 * @param list
	 *            笔记列表
	 */
	@SuppressWarnings("unchecked")
	public static void insertNoteList(List<Map<String, Object>> list) {
		if (list != null && list.size() > 0) {
			// travelName and userName live outside the loop. They are filled by the first
			// findTravelById whose title is non-empty, and after that every later map is stored
			// with those same two values, whatever its travelId. While no such title has been
			// found, the lookup repeats for each map.
			String travelName="";
			String userName="";
			String sql = "insert into note(id,travelId,userId,content,path,voiceTime,address,commentSum,shareSum,likeSum,viewSum,privateStatus,type,status,lat,lng,createTime,destinationId,city,tag,likeFlag,province,shortUrl,travelName,userName,photoType) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			for (Map<String, Object> map : list) {
				Integer id = (Integer) map.get("id");
				Integer userId = (Integer) map.get("userId");
				Integer type = (Integer) map.get("type");
				// The note's path column is filled from the map's cover key, and selectNote and
				// findTravelNotesById read it back under cover.
				String path = (String) map.get("cover");
				String content = (String) map.get("content");
				// voiceTime is read as an integer here, while insertNote takes it as a double.
				Integer voiceTime = Commons.getMapInteger(map, "voiceTime", 0);
				String address = (String) map.get("address");
				String city = (String) map.get("city");
				Integer view = Commons.getMapInteger(map, "viewSum", 0);
				Integer score = (Integer) map.get("likeSum");
				Integer comment = (Integer) map.get("commentSum");
				Double lat = Commons.getMapDouble(map, "lat");
				Double lng = Commons.getMapDouble(map, "lng");
				String createTime = (String) map.get("createTime");
				// shareSum is unboxed directly, so it must be present. lat and lng stay boxed
				// Doubles, and execSQL binds a null one as SQL NULL.
				int share = (Integer) map.get("shareSum");
				int destinationId = Commons.getMapInteger(map, "destinationId", 0);
				int privateStatus = Commons.getMapInteger(map, "privateStatus", 0);
				String tag=(String) map.get("tag");
				int likeFlag=Commons.getMapInteger(map,"likeFlag",0);
				String province=(String) map.get("province");
				String shortUrl=(String) map.get("shortUrl");
				int photoType=Commons.getMapInteger(map, "photoType",0);
				Integer travelId = (Integer) map.get("travelId");
				if (TextUtils.isEmpty(travelName)) {
					// travelId is unboxed here, so a missing travelId throws only while travelName
					// is still empty.
					Map<String, Object> travel = findTravelById(travelId);
					if (travel!=null) {
						travelName=(String) travel.get("title");
						userName=(String) travel.get("userName");
					}
				}				
				// status is written as 0 for every note from this list, whatever the map holds.
				// These rows therefore match deleteNoteByTravel(travelId) and findTravelNotesById
				// with status 0.
				getWsd().execSQL(sql, new Object[] {id, travelId, userId, content, path, voiceTime, address,comment, share, score,view,privateStatus,type, 0, lat,lng, createTime,destinationId,city,tag,likeFlag,province,shortUrl,travelName,userName,photoType});
			}
		}
	}

	/***
	 * 根据编号获取笔记
	 * 
	 * @param noteId
	 *            笔记编号
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> selectNote(int noteId) {
		// Returns null when no note has this id. The travelName column is put under travelTitle
		// and path under cover. Several columns appear twice in the select list, so the indexes
		// below must be counted against this exact list.
		String sql = "select id,travelId,userId,content,path,voiceTime,address,commentSum,shareSum,likeSum,privateStatus,type,status,lat,lng,voiceTime,createTime,destinationId,tag,city,shortUrl,travelName,userName,photoType,likeFlag,privateStatus from note where id=" + noteId;
		Cursor cursor = getRsd().rawQuery(sql, null);
		Map<String, Object> map = null;
		while (cursor.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("travelId", cursor.getInt(1));
			map.put("userId", cursor.getInt(2));
			map.put("content", cursor.getString(3));
			map.put("cover", cursor.getString(4));
			map.put("address", Commons.isEmpty(cursor.getString(6)));
			map.put("commentSum", cursor.getInt(7));
			map.put("shareSum", cursor.getInt(8));
			map.put("likeSum", cursor.getInt(9));
			map.put("privateStatus", cursor.getInt(10));
			map.put("type", cursor.getInt(11));
			map.put("lat", cursor.getDouble(13));
			map.put("lng", cursor.getDouble(14));
			map.put("voiceTime", Commons.isEmpty(cursor.getString(15)));
			map.put("createTime", cursor.getString(16));
			map.put("destinationId", cursor.getInt(17));
			map.put("tag", cursor.getString(18));
			map.put("city", cursor.getString(19));
			map.put("shortUrl", cursor.getString(20));
			map.put("travelTitle", cursor.getString(21));
			map.put("userName", cursor.getString(22));
			map.put("photoType", cursor.getInt(23));
			map.put("likeFlag", cursor.getInt(24));
			map.put("privateStatus", cursor.getInt(25));
		}
		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

	/**
	 * 获取足迹笔记列表
	 * 
	 * @param travelId
	 *            足迹编号
	 * @param status
	 *            笔记状态
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findTravelNotesById(int travelId, int status) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Matches status exactly and returns the oldest createTime first, at most 20 notes. This
		// list puts likeFlag before city, so indexes 19 to 23 hold different columns than in
		// selectNote.
		String sql = "select id,travelId,userId,content,path,voiceTime,address,commentSum,shareSum,likeSum,privateStatus,type,status,lat,lng,voiceTime,createTime,destinationId,tag,likeFlag,city,shortUrl,userName,photoType from note where travelId="
				+ travelId + " and status=" + status + " order by createTime asc limit 20";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("travelId", cursor.getInt(1));
			map.put("userId", cursor.getInt(2));
			map.put("content", cursor.getString(3));
			map.put("cover", cursor.getString(4));
			map.put("address", Commons.isEmpty(cursor.getString(6)));
			map.put("commentSum", cursor.getInt(7));
			map.put("shareSum", cursor.getInt(8));
			map.put("likeSum", cursor.getInt(9));
			map.put("privateStatus", cursor.getInt(10));
			map.put("type", cursor.getInt(11));
			map.put("lat", cursor.getDouble(13));
			map.put("lng", cursor.getDouble(14));
			map.put("voiceTime", Commons.isEmpty(cursor.getString(15)));
			map.put("createTime", cursor.getString(16));
			map.put("destinationId", cursor.getInt(17));
			map.put("tag", cursor.getString(18));
			map.put("likeFlag", cursor.getInt(19));
			map.put("city", cursor.getString(20));
			map.put("shortUrl", cursor.getString(21));
			map.put("userName", cursor.getString(22));
			map.put("photoType", cursor.getInt(23));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 查找图片列表
	 * 
	 * @param travelId
	 *            足迹编号
	 * @return
	 */
	public static List<Map<String, Object>> listTravelPhoto(int travelId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Only type 1 notes of the travel are returned. This select list has no privateStatus, so
		// lat, lng and createTime sit at 12, 13 and 15, one lower than in selectNote.
		String sql = "select id,travelId,userId,content,path,voiceTime,address,commentSum,shareSum,likeSum,type,status," + "lat,lng,voiceTime,createTime from note where "
				+ "travelId=" + travelId + " and type=1";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("content", cursor.getString(3));
			map.put("cover", cursor.getString(4));
			map.put("lat", cursor.getDouble(12));
			map.put("lng", cursor.getDouble(13));
			map.put("createTime", cursor.getString(15));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 获取笔记草稿列表
	 * 
	 * @param userId
	 *            用户编号
	 * @param status
	 *            状态 4 取状态3或1 5 取状态非0 其他取对应状态
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> listNoteDraft(int userId, int status) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "select id,travelId,userId,content,path,voiceTime,address,commentSum,shareSum,likeSum,type,status,lat,lng,createTime,privateStatus,status,city,tag,createTime" + " from note where userId=" + userId;
		// Status 4 selects notes in status 3 or 1, status 5 selects everything except 0, and any
		// other value selects that exact status. For example, listNoteDraft(7, 4) returns user 7's
		// notes with status 1 or 3, newest createTime first, with no row limit.
		if (status == 4) {
			sql = sql + " and (status=3 or status=1)";
		} else if (status==5) {
			sql=sql+" and status!=0";
		} else {
			sql = sql + " and status=" + status;
		}
		sql = sql + " order by createTime desc";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("travelId", cursor.getInt(1));
			// Indexes follow this query's own list, which has no privateStatus before type, so
			// type is at 10. status is selected at 11 and 16, and createTime at 14 and 19. The
			// second createTime put writes the same value again.
			map.put("type", cursor.getInt(10));
			map.put("content", cursor.getString(3));
			map.put("cover", cursor.getString(4));
			map.put("lat", cursor.getDouble(12));
			map.put("lng", cursor.getDouble(13));
			map.put("commentSum", cursor.getInt(7));
			map.put("shareSum", cursor.getInt(8));
			map.put("likeSum", cursor.getInt(9));
			map.put("address", Commons.isEmpty(cursor.getString(6)));
			map.put("createTime", cursor.getString(14));
			map.put("privateStatus", cursor.getInt(15));
			map.put("status", cursor.getInt(16));
			map.put("city", cursor.getString(17));
			map.put("tag", cursor.getString(18));
			map.put("createTime", cursor.getString(19));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 判断是否收藏
	 * 
	 * @param favorite
	 *            编号
	 * @param userId
	 *            用户编号
	 * @param type
	 *            0 足迹 1 景点
	 * @return
	 */
	public static boolean hasFavorite(int favorite, int userId, int type) {
		boolean flag = false;
		int result = 0;
		// The row must be this user's and still favourited (favoriteFlag 1). Type 0 checks travel
		// and any other type checks scenic. A matching row whose id is 0 still reports false,
		// since the result is tested against 0.
		String sql = "select id from travel where id=? and favUserId=? and favoriteFlag=1 limit 1";
		if (type != 0) {
			sql = "select id from scenic where id=? and favUserId=? and favoriteFlag=1 limit 1";
		}
		Cursor cursor = getRsd().rawQuery(sql, new String[] { String.valueOf(favorite), String.valueOf(userId) });
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (result != 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 设置收藏
	 * 
	 * @param id
	 *            编号
	 * @param favoriteFlag
	 *            是否收藏
	 * @param userId
	 *            用户编号
	 * @param type
	 *            0 足迹 1 景点
	 */
	public static void setFavorite(int id, int favoriteFlag, int userId, int type) {
		// favoriteTime is set to Commons.getTime() on every call, whatever favoriteFlag is.
		// favUserId is set to userId even when favoriteFlag is 0; hasFavorite also checks
		// favoriteFlag, so such a row no longer counts as a favourite.
		String sql = "update travel set favUserId=?,favoriteFlag=?,favoriteTime=? where id=?";
		if (type != 0) {
			sql = "update scenic set favUserId=?,favoriteFlag=?,favoriteTime=? where id=?";
		}
		getWsd().execSQL(sql, new Object[] { userId, favoriteFlag, Commons.getTime(), id });
	}

	/**
	 * 获取景点
	 * 
	 * @param id
	 *            编号
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> selectScenic(int id) {
		// Returns null when no scenic row has this id. star, lat and lng are read as doubles.
		String sql = "select id,title,cover,address,description,province,hot,beenNumber,star,bestTime,tips,favUserId,favoriteFlag,lat,lng,createTime,modifyTime,city from scenic where id=" + id;
		Cursor cursor = getRsd().rawQuery(sql, null);
		Map<String, Object> map = null;
		while (cursor.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("title", cursor.getString(1));
			map.put("cover", cursor.getString(2));
			map.put("address", cursor.getString(3));
			map.put("description", cursor.getString(4));
			map.put("province", cursor.getString(5));
			map.put("hot", cursor.getInt(6));
			map.put("beenNumber", cursor.getInt(7));
			map.put("star", cursor.getDouble(8));
			map.put("bestTime", cursor.getString(9));
			map.put("tips", cursor.getString(10));
			map.put("favUserId", cursor.getInt(11));
			map.put("favoriteFlag", cursor.getInt(12));
			map.put("lat", cursor.getDouble(13));
			map.put("lng", cursor.getDouble(14));
			map.put("createTime", cursor.getString(15));
			map.put("modifyTime", cursor.getString(16));
			map.put("city", cursor.getString(17));
		}
		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

	/**
	 * 保存景点
	 * 
	 * @param id
	 *            景点编号
	 * @param title
	 *            标题
	 * @param cover
	 *            封面
	 * @param address
	 *            地址
	 * @param description
	 *            描述
	 * @param hot
	 *            热度
	 * @param beenNumber
	 *            到此
	 * @param star
	 *            星数
	 * @param bestTime
	 *            最佳时间
	 * @param tips
	 *            小贴土
	 * @param favoriteFlag
	 *            是否收藏
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @param createTime
	 *            创建时间
	 * @param modifyTime
	 *            修改时间
	 */
	public static void insertScenic(int id, String title, String cover, String address, String description, String province, int hot, int beenNumber,
			double star, String bestTime, String tips, int favUserId, int favoriteFlag, double lat, double lng, String createTime, String modifyTime,String city,int rank) {
		boolean flag = false;
		// When a row with this id already exists, the method writes nothing, and its title, cover,
		// favourite fields and the rest stay as first stored. The insert runs only when no row is
		// found or the found id is 0 or less.
		String sql = "select id from scenic where id=" + id;
		Cursor cursor = getRsd().rawQuery(sql, null);
		if (cursor.moveToNext()) {
			int value = cursor.getInt(0);
			if (value > 0) {
				flag = true;
			} else {
				flag = false;
			}
		}
		if (!flag) {
			sql = "insert into scenic(id,title,cover,address,description,province,hot,beenNumber,star,bestTime,tips," + "favUserId,favoriteFlag,lat,lng,"
					+ "createTime,modifyTime,city,rank) values(?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?)";
			getWsd().execSQL(sql,
					new Object[] { id, title, cover, address, description, province, hot, beenNumber, star, bestTime, tips, favUserId, favoriteFlag,
							lat, lng, createTime, modifyTime,city,rank });
		}
		// The cursor is closed only after the insert, so the lookup's cursor is still open while
		// the write runs.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * 批量保存景点
	 * 
	 * @param list
	 */
	public static void insertScenicList(List<Map<String, Object>> list) {
		if (list != null) {
			// The whole scenic table is emptied first, including rows favourited by a user, and
			// each row inserted here gets favUserId 0. Since the table starts empty,
			// insertScenic's existence check matters only for duplicates within the list, and the
			// first map with a given id wins.
			String sql = "delete from scenic";
			getWsd().execSQL(sql);
			for (Map<String, Object> map : list) {
				Integer id = (Integer) map.get("id");
				String title = (String) map.get("title");
				String cover = (String) map.get("cover");
				String address = (String) map.get("address");
				String description = (String) map.get("description");
				String province = (String) map.get("province");
				Integer hot = (Integer) map.get("hot");
				Integer beenNumber = (Integer) map.get("beenNumber");
				// star must be a Double, so a number the map holds as an Integer throws
				// ClassCastException. hot, beenNumber, favoriteFlag, rank, lat and lng must be
				// non-null, because insertScenic unboxes them into primitive parameters.
				Double star = (Double) map.get("star");
				String bestTime = (String) map.get("bestTime");
				String tips = (String) map.get("tips");
				Integer favoriteFlag = (Integer) map.get("favoriteFlag");
				Double lat = Commons.getMapDouble(map, "lat");
				Double lng = Commons.getMapDouble(map, "lng");
				String createTime = (String) map.get("createTime");
				String modifyTime = (String) map.get("modifyTime");
				Integer rank = (Integer) map.get("rank");
				String city = (String) map.get("city");
				DBUtils.insertScenic(id, title, cover, address, description, province, hot, beenNumber, star, bestTime, tips, 0, favoriteFlag, lat, lng,
						createTime, modifyTime, city,rank);
			}
		}
	}

	/**
	 * 取消用户收藏的所有景点
	 * 
	 * @param favUserId
	 *            用户编号
	 */
	public static void cancelFavoriteScenicList(int favUserId) {
		String sql = "";
		// Works like cancelFavoriteTravelList for scenic rows: this user's flagged favourites get
		// favUserId 0, and favoriteFlag stays 1.
		sql = "update scenic set favUserId=0  where favUserId=? and favoriteFlag=?";
		getWsd().execSQL(sql, new Object[] { favUserId, 1 });
	}

	/**
	 * 添加用户收藏的景点列表
	 * 
	 * @param list
	 *            景点列表
	 * @param favUserId
	 *            用户编号
	 */
	@SuppressWarnings("unchecked")
	public static void insertFavoriteScenicList(List<Map<String, Object>> list, int favUserId) {
		if (list != null && list.size() > 0) {
			// REPLACE swaps out any row that clashes on a unique constraint, so a scenic row
			// cached by insertScenicList is overwritten with this user's favUserId and
			// favoriteFlag 1. Columns not listed return to their defaults.
			String sql = "REPLACE INTO scenic(id,title,cover,address,description,province,hot,beenNumber," + "star,bestTime,tips,favUserId,favoriteFlag,"
					+ "lat,lng,createTime,modifyTime,city,rank,favoriteTime) " + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			for (Map<String, Object> map : list) {
				// In these maps the scenic id comes from destinationId, the same key
				// findFavoriteScenicListbyId writes it back under.
				Integer id = (Integer) map.get("destinationId");
				String title = (String) map.get("title");
				String cover = (String) map.get("cover");
				String address = (String) map.get("address");
				String description = (String) map.get("description");
				String province = (String) map.get("province");
				Integer hot = (Integer) map.get("hot");
				Integer beenNumber = (Integer) map.get("beenNumber");
				Double star = (Double) map.get("star");
				String bestTime = (String) map.get("bestTime");
				String tips = (String) map.get("tips");
				Double lat = Commons.getMapDouble(map, "lat");
				Double lng = Commons.getMapDouble(map, "lng");
				String createTime = (String) map.get("createTime");
				String modifyTime = (String) map.get("modifyTime");
				String city = (String)map.get("city");
				Integer rank = (Integer) map.get("rank");
				String favoriteTime = (String) map.get("favoriteTime");
				getWsd().execSQL(
						sql,
						new Object[] { id, title, cover, address, description, province, hot, beenNumber, star, bestTime, tips, favUserId, 1, lat,
								lng, createTime, modifyTime,city,rank,favoriteTime });
			}
		}
	}

	/***
	 * 获取用户收藏的景点
	 * 
	 * @param favUserId
	 *            用户编号
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findFavoriteScenicListbyId(int favUserId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Filters by favUserId only, newest favoriteTime first, at most 20 rows.
		String sql = "select id,title,cover,address,description,province,hot,beenNumber,star,bestTime,"
				+ "tips,favUserId,favoriteFlag,lat,lng,createTime,modifyTime,city,rank from scenic " + " where favUserId=" + favUserId + ""
				+ " order by favoriteTime desc limit 20";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("destinationId", cursor.getInt(0));
			map.put("title", cursor.getString(1));
			map.put("cover", cursor.getString(2));
			map.put("address", cursor.getString(3));
			map.put("description", cursor.getString(4));
			map.put("province", cursor.getString(5));
			map.put("hot", cursor.getInt(6));
			map.put("beenNumber", cursor.getInt(7));
			map.put("star", cursor.getDouble(8));
			map.put("bestTime", cursor.getString(9));
			map.put("tips", cursor.getString(10));
			map.put("favUserId", cursor.getInt(11));
			map.put("favoriteFlag", cursor.getInt(12));
			map.put("lat", cursor.getDouble(13));
			map.put("lng", cursor.getDouble(14));
			map.put("createTime", cursor.getString(15));
			map.put("modifyTime", cursor.getString(16));
			map.put("city", cursor.getString(17));
			// rank is returned as a String via getString, while the other numeric columns come out
			// as int or double.
			map.put("rank", cursor.getString(18));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/*
	 * 获取景点列表
	 */
	public static List<Map<String, Object>> listScenic(boolean flag, int userId, String province) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// flag true limits rows to favUserId equal to userId; flag false lists every stored scenic
		// row, narrowed to the province if one is given. Every branch returns at most 20 rows,
		// highest rank first.
		String sql = "select id,title,cover,address,description,province,hot,beenNumber,star,bestTime," + "tips,favUserId,favoriteFlag,lat,lng,createTime,modifyTime,city from scenic where 1=1 ";
		if (flag) {
			sql = sql + " and favUserId=" + userId;
		} else {
			if (!TextUtils.isEmpty(province)) {
				// sqlEscapeString wraps the value in single quotes and doubles any quote inside
				// it, so a province named Xi'an reaches the SQL text as 'Xi''an'.
				sql = sql + " and province=" + DatabaseUtils.sqlEscapeString(province) + " ";
			}
		}
		sql=sql+" order by rank desc limit 20";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("title", cursor.getString(1));
			map.put("cover", cursor.getString(2));
			map.put("address", cursor.getString(3));
			map.put("description", cursor.getString(4));
			map.put("province", cursor.getString(5));
			map.put("hot", cursor.getInt(6));
			map.put("beenNumber", cursor.getInt(7));
			map.put("star", cursor.getDouble(8));
			map.put("bestTime", cursor.getString(9));
			map.put("tips", cursor.getString(10));
			map.put("favUserId", cursor.getInt(11));
			map.put("favoriteFlag", cursor.getInt(12));
			map.put("lat", cursor.getDouble(13));
			map.put("lng", cursor.getDouble(14));
			map.put("createTime", cursor.getString(15));
			map.put("modifyTime", cursor.getString(16));
			map.put("city", cursor.getString(17));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 批量插入轨迹点
	 * 
	 * @param travelId
	 *            行走编号
	 * @param list
	 *            轨迹点列表
	 */
	public static void insertTravelPointList(int travelId, List<Map<String, Object>> list) {
		if (list != null && list.size() > 0) {
			// id is given as NULL, so if the column is an INTEGER PRIMARY KEY, SQLite assigns a
			// new rowid. Every point in this batch gets status 0, unlike insertTravelPoint, which
			// stores the status it is given.
			String sql = "INSERT INTO travel_point (id,travelId,lat,lng,status,createTime) " + "values(null,?,?,?,?,?)";
			// All points go in one transaction and are committed when endTransaction runs after
			// setTransactionSuccessful. The repeated getWsd() calls must return the same
			// SQLiteDatabase for the inserts and the commit to share that transaction.
			getWsd().beginTransaction();
			for (Map<String, Object> map : list) {
				Double lat = Commons.getMapDouble(map, "lat");
				Double lng = Commons.getMapDouble(map, "lng");
				String createTime = (String) map.get("createTime");
				getWsd().execSQL(sql, new Object[] { travelId, lat, lng, 0, createTime });
			}
			getWsd().setTransactionSuccessful();
			getWsd().endTransaction();
		}
	}

	/**
	 * 插入轨迹点
	 * 
	 * @param travelId
	 *            编号
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @param time
	 *            时间
	 * @param status
	 *            状态
	 */
	public static void insertTravelPoint(int travelId, double lat, double lng, String time, int status) {
		// Stores one point with the status it is given. Points stored with status 1 are the ones
		// findUploadTravelPoint returns.
		String sql = "INSERT INTO travel_point (id,travelId,lat,lng,status,createTime) " + "values(NULL,?,?,?,?,?)";
		getWsd().execSQL(sql, new Object[] { travelId, lat, lng, status, time });
	}

	/**
	 * 提交后删除轨迹点
	 * 
	 * @param travelId
	 *            足迹编号
	 * @param status
	 *            状态
	 */
	public static void deleteTravelPoint(int travelId, int status) {
		String sql = "";
		// Deletes the travel's points in one status. For example, status 0 drops the points
		// updatePoint has already moved out of status 1, while pending status-1 points stay.
		sql = "delete from travel_point where travelId=" + travelId + " and status=" + status;
		getWsd().execSQL(sql);
	}

	/**
	 * 根据编号更新轨迹点
	 * 
	 * @param list
	 *            需要更新轨迹点的id
	 */
	public static void updateTravelPoint(List<Map<String, Object>> list) {
		if (list != null && list.size() > 0) {
			// Each listed id moves from status 1 to 0. An id already at 0, or one that matches no
			// row, changes nothing. The maps from findUploadTravelPoint carry the id key read
			// here.
			String sql = "update travel_point set status=0 where id=? and status=1";
			getWsd().beginTransaction();
			for (Map<String, Object> map : list) {
				Integer id = (Integer) map.get("id");
				// A map without an id is skipped rather than ending the batch.
				if (id != null) {
					getWsd().execSQL(sql, new Object[] { id });
				}
			}
			getWsd().setTransactionSuccessful();
			getWsd().endTransaction();
		}
	}

	/***
	 * 根据足迹编号获取轨迹点
	 * 
	 * @param travelId
	 *            足迹编号
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findTravelPointListById(int travelId) {
		// Returns every point of the travel in both statuses, ordered by createTime as stored.
		String sql = "select lat,lng,createTime,status from travel_point where " + "travelId=" + travelId + " order by createTime asc";
		Cursor cursor = getRsd().rawQuery(sql, null);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("lat", cursor.getDouble(0));
			map.put("lng", cursor.getDouble(1));
			map.put("createTime", cursor.getString(2));
			map.put("status", cursor.getInt(3));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/***
	 * 获取需要上传的轨迹点
	 * 
	 * @param travelId
	 *            行走编号
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findUploadTravelPoint(int travelId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Only status-1 points are returned, each with its id, so updateTravelPoint can mark
		// exactly these rows afterwards.
		String sql = "select id,lat,lng,createTime,status from travel_point where " + "travelId=" + travelId + " and status=1";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("lat", cursor.getDouble(1));
			map.put("lng", cursor.getDouble(2));
			map.put("createTime", cursor.getString(3));
			map.put("status", cursor.getInt(4));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 推送信息
	 * @param id
	 * @param title
	 * @param content
	 * @param type
	 * @param travelId
	 * @param travelTitle
	 * @param travelCover
	 * @param noteId
	 * @param weatherType
	 * @param weatherId
	 * @param commentId
	 * @param favoriteId
	 * @param fromUserId
	 * @param fromUserName
	 * @param fromUserPhoto
	 * @param replyId
	 * @param messageId
	 * @param messageType
	 * @param pushTime
	 * @param weatherJson
	 * @param lat
	 * @param lng
	 * @param city
	 * @param destinationId
	 * @param destinationName
	 * @param destinationCover
	 * @param advertId
	 */
	public static void insertNotification(int id, String title, String content, int type, int travelId, String travelTitle, String travelCover,
			int noteId, int weatherType, int weatherId, int commentId, int favoriteId, int fromUserId, String fromUserName, String fromUserPhoto,
			int replyId, int messageId, int messageType, String pushTime, String weatherJson, double lat, double lng, String city, int destinationId,
			String destinationName, String destinationCover,int advertId) {
		// 27 columns and 27 values in the same order. The read column is not set here, so it takes
		// its default until updateNotification changes it.
		String sql = "insert into notification(id,title,content,type,travelId,travelTitle,travelCover,noteId,weatherType,weatherId," + "commentId,favoriteId,fromUserId,fromUserName,fromUserPhoto,"
				+ "replyId,messageId,messageType,pushTime,weatherJson,lat,lng,city,destinationId,destinationName,destinationCover,advertId) values(?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?," + "?,?,?,?,?,?)";
		getWsd().execSQL(
				sql,
				new Object[] { id, title, content, type, travelId, travelTitle, travelCover, noteId, weatherType, weatherId, commentId, favoriteId,
						fromUserId, fromUserName, fromUserPhoto, replyId, messageId, messageType, pushTime, weatherJson, lat, lng, city, destinationId,
						destinationName, destinationCover,advertId });
	}

	/**
	 * 清空消息历史
	 */
	public static void deleteNotification() {
		String sql = "delete from notification ";
		getWsd().execSQL(sql);
	}
	
	
	/**
	 * 插入最近消息列表
	 * 
	 * @param list
	 */
	public static void insertNotificationList(List<Map<String, Object>> list) {
		if (list!=null&&list.size()>0) {
			for (Map<String, Object> map : list) {
				Integer id=(Integer) map.get("id");
				String title=(String) map.get("title");
				String content=(String) map.get("content");
				String fromUserName=(String) map.get("fromUserName");
				// The map's fromUserCover key fills the fromUserPhoto column, and listNotification
				// reads it back under fromUserCover.
				String fromUserPhoto=(String) map.get("fromUserCover");
				String travelTitle=(String) map.get("travelTitle");
				String travelCover=(String) map.get("travelCover");
				// type and id are unboxed into insertNotification's int parameters, so both must
				// be present. The other ids are read with a default argument of 0.
				Integer type=(Integer) map.get("type");
				Integer travelId=Commons.getMapInteger(map,"travelId", 0);
				Integer noteId=Commons.getMapInteger(map,"noteId", 0);
				Integer fromUserId=Commons.getMapInteger(map,"fromUserId", 0);
				String pushTime=(String) map.get("pushTime");
				Integer replyId=Commons.getMapInteger(map,"replyId", 0);
				Integer messageId=Commons.getMapInteger(map,"messageId", 0);
				Integer messageType=Commons.getMapInteger(map,"messageType", 0);
				Integer weatherId=Commons.getMapInteger(map,"weatherId",0);
				Integer weatherType=Commons.getMapInteger(map,"weatherType", 0);
				Integer favoriteId=Commons.getMapInteger(map,"favoriteId", 0);
				Integer commentId=Commons.getMapInteger(map,"commentId", 0);
				String weatherJson = "";
				// Optional fields fall back only when the key is absent: weatherJson and city
				// become empty strings, and lat and lng become 0. A key that is present with a
				// null value throws NullPointerException on toString.
				if (map.containsKey("weatherJson")) {
					weatherJson = map.get("weatherJson").toString();
				}
				double lat = 0, lng = 0;
				// lng is read only when lat is present, so a map with lng but no lat stores 0 for
				// both.
				if (map.containsKey("lat")) {
					lat = Commons.getMapDouble(map, "lat");
					lng = Commons.getMapDouble(map, "lng");
				}
				String city = "";
				if (map.containsKey("city")) {
					city = map.get("city").toString();
				}
				Integer destinationId=Commons.getMapInteger(map, "destinationId",0);
				String destinationName=(String) map.get("destinationName");
				String destinationCover=(String) map.get("destinationCover");
				Integer advertId=Commons.getMapInteger(map, "advertId", 0);
				insertNotification(id, title, content, type, travelId, travelTitle, travelCover, noteId, weatherType, weatherId, commentId, favoriteId, fromUserId, fromUserName, fromUserPhoto, replyId, messageId, messageType, pushTime, weatherJson, lat, lng, city, destinationId, destinationName, destinationCover,advertId);
			}
		}
	}

	/**
	 * 获取最近推送的消息列表
	 * 
	 * @param cur
	 *            页码，每页10条
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> listNotification(int cur) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Pages are 1-based and hold ten rows each, newest pushTime first. cur 1 gives offset 0,
		// and cur 3 gives LIMIT 20,10, which is rows 21 to 30.
		String sql = "select * from notification order by pushTime desc " + "limit " + (cur - 1) * 10 + "," + 10;
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("title", cursor.getString(1));
			map.put("content", cursor.getString(2));
			map.put("type", cursor.getInt(3));
			map.put("travelId", cursor.getInt(4));
			map.put("travelTitle", cursor.getString(5));
			map.put("travelCover", cursor.getString(6));
			map.put("noteId", cursor.getInt(7));
			map.put("weatherType", cursor.getInt(8));
			map.put("weatherId", cursor.getInt(9));
			map.put("commentId", cursor.getInt(10));
			map.put("favoriteId", cursor.getInt(11));
			map.put("fromUserId", cursor.getInt(12));
			map.put("fromUserName", cursor.getString(13));
			map.put("fromUserCover", cursor.getString(14));
			map.put("replyId", cursor.getInt(15));
			map.put("messageId", cursor.getInt(16));
			map.put("messageType", cursor.getInt(17));
			map.put("pushTime", cursor.getString(18));
			// select * ties these indexes to the table's column order. Index 19 is the read flag
			// that insertNotification leaves at its default and updateNotification sets.
			map.put("read", cursor.getInt(19));
			map.put("weatherJson", cursor.getString(20));
			map.put("lat", cursor.getDouble(21));
			map.put("lng", cursor.getDouble(22));
			map.put("city", cursor.getString(23));
			map.put("destinationId", cursor.getInt(24));
			map.put("destinationName", cursor.getString(25));
			map.put("destinationCover", cursor.getString(26));
			map.put("advertId", cursor.getInt(27));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 更新消息状态
	 * 
	 * @param notificationId
	 *            消息编号
	 * @param read
	 *            是否已读
	 */
	public static void updateNotification(int notificationId, int read) {
		// Sets only the read flag of one notification. An unknown id changes nothing.
		String sql = "update notification set read=? where id=?";
		getWsd().execSQL(sql, new Object[] { read, notificationId });
	}

	/**
	 * 插入用户信息
	 * 
	 * @param userId
	 *            用户编号
	 * @param userName
	 *            用户昵称
	 * @param userCover
	 *            头像
	 * @param mileageSum
	 *            里程
	 * @param travelSum
	 *            足迹数量
	 * @param destinationSum
	 *            景点数量
	 */
	public static void insertUser(int userId, String userName, String userCover, int mileageSum, int travelSum, int destinationSum) {
		// A delete followed by an insert, in two statements with no transaction, so any cached
		// user with this id is replaced. If the insert fails, the old row is already gone.
		String sql = "delete from user where id=?";
		getWsd().execSQL(sql, new Object[] { userId });
		sql = "insert into user(id,userName,userCover,mileageSum,travelSum,destinationSum) " + "values(?,?,?,?,?,?)";
		getWsd().execSQL(sql, new Object[] { userId, userName, userCover, mileageSum, travelSum, destinationSum });
	}

	/**
	 * 查询用户信息
	 * 
	 * @param userId
	 *            用户编号
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> selectUser(int userId) {
		// Returns null when no user row has this id.
		String sql = "select id,userName,userCover,mileageSum,travelSum,destinationSum from user where id=" + userId;
		Cursor cursor = getRsd().rawQuery(sql, null);
		Map<String, Object> map = null;
		while (cursor.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("userName", cursor.getString(1));
			map.put("userCover", cursor.getString(2));
			map.put("mileageSum", cursor.getInt(3));
			map.put("travelSum", cursor.getInt(4));
			map.put("destinationSum", cursor.getInt(5));
		}
		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

	/**
	 * 插入草稿
	 * 
	 * @param id
	 *            编号
	 * @param userId
	 *            用户编号
	 * @param travelId
	 *            行程编号
	 * @param type
	 *            类型
	 * @param content
	 *            内容
	 * @param photo
	 *            图片列表
	 * @param address
	 *            地址
	 * @param city
	 *            城市
	 * @param tag
	 *            标签
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @param status
	 *            状态
	 * @param privateStatus
	 *            是否私有
	 */
	public static void insertDraft(Integer id, Integer userId, Integer travelId, Integer type, String content, String photo, String address,
			String city, String tag, double lat, double lng, Integer status, Integer privateStatus) {
		// REPLACE overwrites a draft that has the same id. createTime is restamped with
		// Commons.getTime() on every save, so saving a draft again moves it within the createTime
		// orderings of the draft queries.
		String sql = "REPLACE INTO draft(id,userId,travelId,type,content,photo,address,city,tag,lat,lng,status,privateStatus,createTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		getWsd().execSQL(sql, new Object[] { id, userId, travelId, type, content, photo, address, city, tag, lat, lng, status, privateStatus, Commons.getTime() });
	}

	/**
	 * 获取用户草稿列表
	 * 
	 * @param userId
	 *            用户编号
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findDraftListByUserId(int userId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// select * relies on the draft table's column order, the same order insertDraft names. The
		// newest draft comes first.
		String sql = "select * from draft where userId=" + userId + " order by createTime desc";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("userId", cursor.getInt(1));
			map.put("travelId", cursor.getInt(2));
			map.put("type", cursor.getInt(3));
			map.put("content", cursor.getString(4));
			map.put("photo", cursor.getString(5));
			map.put("address", cursor.getString(6));
			map.put("city", cursor.getString(7));
			map.put("tag", cursor.getString(8));
			map.put("lat", cursor.getDouble(9));
			map.put("lng", cursor.getDouble(10));
			map.put("status", cursor.getInt(11));
			map.put("privateStatus", cursor.getInt(12));
			map.put("createTime", cursor.getString(13));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 获取草稿
	 * 
	 * @param draftId
	 *            编号
	 */
	public static Map<String, Object> findDraftById(int draftId) {
		// Returns null when no draft has this id.
		String sql = "select * from draft where id=" + draftId + " limit 1";
		Cursor cursor = getRsd().rawQuery(sql, null);
		Map<String, Object> map = null;
		while (cursor.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("userId", cursor.getInt(1));
			map.put("travelId", cursor.getInt(2));
			map.put("type", cursor.getInt(3));
			map.put("content", cursor.getString(4));
			map.put("photo", cursor.getString(5));
			map.put("address", cursor.getString(6));
			map.put("city", cursor.getString(7));
			map.put("tag", cursor.getString(8));
			map.put("lat", cursor.getDouble(9));
			map.put("lng", cursor.getDouble(10));
			map.put("status", cursor.getInt(11));
			map.put("privateStatus", cursor.getInt(12));
			map.put("createTime", cursor.getString(13));
		}
		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

	/**
	 * 获取草稿数量
	 * 
	 * @param userId
	 *            用户编号
	 * @return Sum
	 */
	public static int findDraftCountByUserId(int userId) {
		int sum = 0;
		// count always yields exactly one row, so the loop runs once and the result is 0 for a
		// user with no drafts.
		String sql = "select count(id) from draft where userId=" + userId;
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			sum = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return sum;
	}

	/**
	 * 删除草稿
	 * 
	 * @param id
	 *            草稿编号
	 */
	public static void deleteDraftById(int id) {
		String sql = "delete from draft where id=?";
		getWsd().execSQL(sql, new Object[] { id });
	}

	/**
	 * 获取用户待同步的草稿（最早的在前），键名与同步发送时读取的一致
	 * 
	 * @param userId
	 *            用户编号
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> findDraftList(int userId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Oldest first, with id breaking ties, so two drafts with the same createTime come out
		// lower id first. Keys are renamed: photo becomes imagePath, address becomes position, tag
		// becomes category, lng becomes lon and createTime becomes orderValue.
		String sql = "select id,type,photo,content,address,tag,lat,lng,createTime,city,privateStatus from draft where userId=? order by createTime asc,id asc";
		Cursor cursor = getRsd().rawQuery(sql, new String[] { String.valueOf(userId) });
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("draftId", cursor.getInt(0));
			map.put("type", cursor.getInt(1));
			map.put("imagePath", cursor.getString(2));
			map.put("content", cursor.getString(3));
			map.put("position", cursor.getString(4));
			map.put("category", cursor.getString(5));
			map.put("lat", cursor.getDouble(6));
			map.put("lon", cursor.getDouble(7));
			map.put("orderValue", cursor.getString(8));
			map.put("city", cursor.getString(9));
			map.put("privateStatus", cursor.getInt(10));
			list.add(map);
		}
		// moveToNext returning false ends the loop, so an empty result still reaches this close.
		cursor.close();
		return list;
	}

	/**
	 * 发送成功后删除草稿（图片文件保留）
	 * 
	 * @param draftId
	 *            草稿编号
	 */
	public static void deleteDraft(int draftId) {
		// Same statement as deleteDraftById. It touches only the draft row, not any note or file.
		getWsd().execSQL("delete from draft where id=?", new Object[] { draftId });
	}

	/**
	 * 足迹是否为该用户的本地足迹
	 * 
	 * @return 是则返回足迹编号，否则为0
	 */
	public static int hasTravelRoute(int userId, int travelId) {
		int result = 0;
		// Both values are bound as arguments. The result is travelId when that travel is cached
		// for userId, and 0 otherwise, including when the travel belongs to another user.
		Cursor cursor = getRsd().rawQuery("select id from travel where id=? and userId=?",
				new String[] { String.valueOf(travelId), String.valueOf(userId) });
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * 获取足迹未上传的轨迹点（status=1），同 findUploadTravelPoint；调用处都只取未上传的
	 */
	public static List<Map<String, Object>> findUpdateTravelPoint(int travelId, boolean onlyPending) {
		// Delegates to findUploadTravelPoint, so the result is the travel's status-1 points.
		return findUploadTravelPoint(travelId);
	}

	/**
	 * 轨迹上传成功后把未上传的点标为已上传；有服务器时间时只标记不晚于该时间的点
	 * 
	 * @return 成功为true
	 */
	public static boolean updatePoint(int travelId, String updateTime) {
		try {
			// With no server time, every pending point of the travel moves to 0. With a server
			// time, only points whose createTime sorts at or before it in SQLite's comparison
			// move, which needs both values in the same text format. For example, pending points
			// at 10:00:05 and 10:00:20 with an updateTime of 10:00:10 leave the second at status 1
			// for the next upload.
			if (updateTime == null) {
				getWsd().execSQL("update travel_point set status=0 where travelId=? and status=1", new Object[] { travelId });
			} else {
				getWsd().execSQL("update travel_point set status=0 where travelId=? and status=1 and createTime<=?", new Object[] { travelId, updateTime });
			}
			return true;
		} catch (Exception e) {
			// An exception from either update is caught and turned into false. A statement that
			// fails changes no rows.
			return false;
		}
	}

	/**
	 * 记录服务器保存轨迹的时间
	 */
	public static void updateRouteServerTime(int travelId, String updateTime) {
		// Overwrites only the travel's updateTime, with the value the caller passes. A travelId
		// with no row changes nothing.
		getWsd().execSQL("update travel set updateTime=? where id=?", new Object[] { updateTime, travelId });
	}

	/**
	 * 删除所有相关表用户登出时
	 */
	public static void logout() {
		// Seven tables are emptied one statement at a time with no transaction, so a failure
		// partway leaves the later tables as they were. travel_focus and usertop are not cleared
		// here.
		String sql = "delete from note";
		getWsd().execSQL(sql);
		sql = "delete from travel";
		getWsd().execSQL(sql);
		sql = "delete from travel_point";
		getWsd().execSQL(sql);
		sql = "delete from scenic";
		getWsd().execSQL(sql);
		sql = "delete from notification";
		getWsd().execSQL(sql);
		sql = "delete from user";
		getWsd().execSQL(sql);
		sql = "delete from draft";
		getWsd().execSQL(sql);
	}

	/**
	 * 获取用户排行列表
	 * @return
	 */
	public static List<Map<String, Object>> findUserTopList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// select * reads positions 0 to 7 as rank, userId, userName, userCover, mileSum,
		// travelSum, citySum and destinationSum. The lowest rank comes first, at most 20 rows.
		String sql = "select * from usertop order by rank asc limit 20";
		Cursor cursor = getRsd().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("rank",cursor.getInt(0));
			map.put("userId",cursor.getInt(1));
			map.put("userName",cursor.getString(2));
			map.put("userCover",cursor.getString(3));
			map.put("mileSum",cursor.getInt(4));
			map.put("travelSum",cursor.getInt(5));
			map.put("citySum",cursor.getInt(6));
			map.put("destinationSum",cursor.getInt(7));
			list.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 清空用户排行表
	 */
	public static void deleteUserTop() {
		// Empties the ranking. insertUserTopList only appends, so this is how older entries are
		// removed.
		String sql="delete from usertop";
		getWsd().execSQL(sql);
	}

	/**
	 * 插入用户排行列表
	 * @param list
	 */
	public static void insertUserTopList(List<Map<String, Object>> list) {
		if (list!=null&&list.size()>0) {
			for (Map<String, Object> map : list) {
				Integer rank=Commons.getMapInteger(map,"rank",0);
				Integer userId=Commons.getMapInteger(map, "userId",0);
				String userName=(String) map.get("userName");
				String userCover=(String) map.get("userCover");
				Integer mileSum=Commons.getMapInteger(map, "mileSum",0);
				Integer travelSum=Commons.getMapInteger(map, "travelSum",0);
				Integer citySum=Commons.getMapInteger(map, "citySum",0);
				Integer destinationSum=Commons.getMapInteger(map, "destinationSum",0);
				// The INSERT names no columns, so the eight values must follow the usertop table's
				// own column order, the same order findUserTopList reads.
				getWsd().execSQL("insert into usertop values(?,?,?,?,?,?,?,?)",new Object[]{rank,userId,userName,userCover,mileSum,travelSum,citySum,destinationSum});
			}
		}		
	}
	
	/**
	 * 更新笔记及足迹的点赞、评论或分享数
	 * @param travelId
	 * @param noteId
	 * @param category 0 点赞 1 评论 其他 分享
	 * @param value
	 */
	public static void updateNoteStatus(int travelId,int noteId,int category,int value) {
		String sql="";
		// Builds one SET fragment that both updates use. The value sits in parentheses so a
		// negative delta stays valid: category 0 with value -1 gives likeSum=likeSum+(-1), and
		// category 2 with value 1 gives shareSum=shareSum+(1).
		if (category==0) {
			sql=sql+" likeSum="+"likeSum+"+"("+value+")";
		}else if(category==1){
			sql=sql+" commentSum="+"commentSum+"+"("+value+") "+" ";
		}else {
		    sql=sql+" shareSum="+"shareSum+"+"("+value+") "+" ";	
		}				
		// The note is matched by both id and travelId, so a note filed under another travel stays
		// unchanged. The travel row gets the same delta either way, as a separate statement.
		getWsd().execSQL("update note set "+sql+" where id="+noteId+" and travelId="+travelId);
		getWsd().execSQL("update travel set "+sql+" where  id="+travelId);
	}
}
