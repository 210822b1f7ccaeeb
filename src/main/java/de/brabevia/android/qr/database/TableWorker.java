package de.brabevia.android.qr.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Schema of the "workers" table, one row per staff member as ModelWorker.getContentValues writes
 * it. The assignment view joins schedule_assign.user_id against _id here, so this table must be
 * created before that view.
 */
public class TableWorker {

	// Database table
	public static final String TABLE_NAME = "workers";

	/**
	 * The worker's remote id. It is an integer primary key, so a row inserted again with the same
	 * id replaces the old one under CONFLICT_REPLACE.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_NUMBER = "number";
	/**
	 * The worker's ids as the server sends them, each one ending with ';'. Scans are matched with
	 * identification LIKE '%id;%'.
	 */
	public static final String COLUMN_IDENTIFICATION = "identification";
	/** 1 if the server holds a picture of the worker, 0 otherwise **/
	public static final String COLUMN_HAS_IMAGE = "has_image";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
			COLUMN_ID + " integer primary key, " +
			COLUMN_NAME + " text, " +
			COLUMN_FIRST_NAME + " text, " +
			COLUMN_NUMBER + " text, " +
			COLUMN_IDENTIFICATION + " text, " +
			COLUMN_HAS_IMAGE + " integer default 0);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change drops the table and recreates it empty; the workers come back with the
	 * next download.
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
