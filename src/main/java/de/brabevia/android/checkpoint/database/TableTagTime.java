package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * This table is used to indicate when a scanned tag has occurred the last time.
 */
public class TableTagTime {

	public static final String TABLE_NAME = "tag_time";

	/**
	 * One row per tag id. Inserting an existing id fails, so storing a newer time needs an update
	 * or replace.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "date";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key, " + COLUMN_DATE
			+ " long" + ");";

	/**
	 * If the database doesn't exist yet, create it
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * If the database has to be updated, delete the old and recreate it
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion, int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		// Last-seen times are lost, so every tag counts as not seen before.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
