package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for storing different event types.
 */
public class TableEventType {

	public static final String TABLE_NAME = "events_type";

	/**
	 * Not a key: duplicates are allowed and there is no default, so every insert must supply an
	 * id.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer not null, " + COLUMN_NAME + " text"
			+ ");";

	/**
	 * If the database doesn't exist yet, create it
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * If the database has to be updated, delete the old and recreate it
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: "
				+ newVersion);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
