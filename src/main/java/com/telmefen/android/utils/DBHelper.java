/*
 * Opens the app's local SQLite database through one shared helper, creating nine cache tables for
 * notes, travels, route points, destinations, notifications, users, drafts, the user ranking and
 * travel focus items. SQLiteOpenHelper runs onCreate when no database file exists yet and
 * onUpgrade when the stored version is lower than DB_VERSION, both on the first read or write
 * open. onCreate therefore has to build the same schema that an older database ends with after
 * every upgrade step has run.
 */
package com.telmefen.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmefen.android.activity.BaseApplication;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Shared by all callers and set only inside the synchronized getInstance, so at most one
	 * helper is built through that path.
	 */
	private static DBHelper singleton = null;

	private static final String DB_NAME = "travel.db";//数据库名

	/**
	 * Raising this makes existing installs run onUpgrade; each new version needs its own
	 * oldVersion check there and the same change in onCreate.
	 */
	private static final int DB_VERSION = 111;//数据库版本

	public DBHelper(Context context) {
		// The null factory means standard cursors. The constructor is public, so code can also
		// build helpers outside the singleton.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 单例模式
	 */
	public synchronized static DBHelper getInstance() {
		if (singleton == null) {
			singleton = new DBHelper(BaseApplication.getInstance());
		}

		return singleton;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Here and in travel, id is an integer primary key without AUTOINCREMENT. An insert that
		// omits it gets max id plus one from SQLite, which can reuse the id of a deleted row; the
		// AUTOINCREMENT tables never reuse one.
		db.execSQL("CREATE TABLE IF NOT EXISTS note (id integer NOT NULL PRIMARY KEY UNIQUE," +
				"travelId integer,userId integer,type integer,content varchar,path varchar,voiceTime varchar," +
				"address varchar,commentSum integer DEFAULT 0,shareSum integer DEFAULT 0,likeSum integer DEFAULT 0," +
				"viewSum integer DEFAULT 0,privateStatus int DEFAULT 0,status int DEFAULT 0,lat double,lng double," +
				"createTime time,destinationId integer DEFAULT 0,city varchar,tag varchar,likeFlag integer DEFAULT 0," +
				"province varchar,shortUrl varchar,travelName varchar,userName varchar,photoType int);");


		// favoriteTime comes last here, matching the column the version-110 upgrade appends to
		// older travel tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS travel (id integer NOT NULL PRIMARY KEY UNIQUE,userId integer,userName varchar," +
				"title varchar,cover varchar,userCover varchar, watermark varchar,viewSum integer ,hot integer,rank integer," +
				"commentSum integer DEFAULT 0,likeSum integer DEFAULT 0,shareSum integer DEFAULT 0,mileSum integer,status integer DEFAULT 0," +
				"finishFlag integer DEFAULT 0,privateStatus int DEFAULT 0,peopleNumber int DEFAULT 0,cost double DEFAULT 0," +
				"favUserId integer DEFAULT 0,favoriteFlag integer DEFAULT 0,createTime time,updateTime time," +
				"modifyTime time,photoSum int DEFAULT 0,daySum int DEFAULT 0,destinationSum int DEFAULT 0," +
				"noteSum int DEFAULT 0,loadTime varchar,shortUrl varchar,favoriteTime time" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS travel_point (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,travelId integer,lat double,lng double,status int,createTime date" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS scenic (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
				"title varchar,cover varchar,address varchar,description varchar,province varchar,hot int,beenNumber int," +
				"star double,bestTime varchar,tips varchar,favUserId integer DEFAULT 0," +
				"favoriteFlag integer DEFAULT 0,lat double,lng double,createTime date,modifyTime date,city varchar" +
				",rank int DEFAULT 0,favoriteTime time);");

		db.execSQL("CREATE TABLE IF NOT EXISTS notification (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,title varchar,content varchar,type int,travelId int ,travelTitle varchar," +
				"travelCover varchar,noteId int,weatherType int,weatherId int,commentId int,favoriteId int,fromUserId int,fromUserName varchar,fromUserPhoto  varchar," +
				"replyId int,messageId int,messageType int,pushTime date,read int DEFAULT 0,weatherJson varchar," +
				"lat double,lng double,city varchar,destinationId int,destinationName varchar,destinationCover varchar,advertId int);");

		db.execSQL("CREATE TABLE IF NOT EXISTS user (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,userName varchar,userCover varchar," +
				"mileageSum int DEFAULT 0,travelSum int DEFAULT 0,destinationSum int DEFAULT 0);");

		// This statement must stay identical to the draft statement in onUpgrade, or fresh and
		// upgraded installs get different draft tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS draft (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,userId int,travelId int,type int,content varchar," +
				"photo varchar,address varchar,city varchar,tag varchar,lat double,lng double,status int,privateStatus int,createTime time);");

		// The primary key is rank, so each ranking position holds at most one row.
		db.execSQL("CREATE TABLE IF NOT EXISTS usertop (rank integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
				"userId int,userName varchar,userCover varchar,mileSum int,travelSum int,citySum int,destinationSum int" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS travel_focus (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
				"cover varchar,title varchar,description varchar,commandId int,type int,rank int" +
				");");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: a database at 105 runs this block and the next one; a database at
		// 110 runs only the next.
		if (oldVersion < 110) {
			db.execSQL("CREATE TABLE IF NOT EXISTS draft (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,userId int,travelId int,type int,content varchar," +
					"photo varchar,address varchar,city varchar,tag varchar,lat double,lng double,status int,privateStatus int,createTime time);");
			db.execSQL("CREATE TABLE IF NOT EXISTS usertop (rank integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
					"userId int,userName varchar,userCover varchar,mileSum int,travelSum int,citySum int,destinationSum int" +
					");");
			// ADD without an existence check fails if the column is already there, so this step
			// relies on pre-110 tables lacking favoriteTime.
			db.execSQL("ALTER TABLE travel ADD favoriteTime time ;");
			db.execSQL("ALTER TABLE scenic ADD favoriteTime time ;");
		}

		// Creates travel_focus exactly as onCreate does. A stored version above DB_VERSION is not
		// handled in this method.
		if (oldVersion < 111) {
			db.execSQL("CREATE TABLE IF NOT EXISTS travel_focus (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
					"cover varchar,title varchar,description varchar,commandId int,type int,rank int" +
					");");
		}

	}
}
