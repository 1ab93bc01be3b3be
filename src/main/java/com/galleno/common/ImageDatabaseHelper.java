/*
 * Opens the image.db SQLite database, which holds one table of URIs and their last-checked times,
 * through a lazily created static instance that releaseInstance closes and clears.
 */
package com.galleno.common;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "image.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Run in order by onCreate: the table first, then the index on Uri that lookups by URI use.
	 */
	private static final String[] DATABASE_CREATE = {
		"CREATE TABLE ImageCache\n" +
		"(\n" +
		"Uri TEXT,\n" +
		"LastChecked INTEGER\n"+
		");",
	
		"CREATE INDEX ImageCache_uri_idx ON ImageCache(Uri);"
	};

	private static final String[] DATABASE_DROP = {
		"DROP TABLE IF EXISTS ImageCache;"
	};
	
	private static ImageDatabaseHelper instance = null;
	
	private ImageDatabaseHelper() {
		super(GlobalContext.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static ImageDatabaseHelper getInstance() {
		if (instance == null) {
			instance = new ImageDatabaseHelper();
			FileLog.Logd("DatabaseHelper", "DB helper created");
		}
		return instance;
	}
	
	public static void releaseInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
			FileLog.Logd("DatabaseHelper", "DB helper released");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < DATABASE_CREATE.length; ++i) {
			db.execSQL(DATABASE_CREATE[i]);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = 0; i < DATABASE_DROP.length; ++i) {
			db.execSQL(DATABASE_DROP[i]);
		}
		onCreate(db);
	}
}
