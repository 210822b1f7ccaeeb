package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for custom event data.
 */
public class TableEventFields {

	public static final String TABLE_NAME = "event_fields";

	/**
	 * Neither column is a key. An event may hold several rows with the same field id, and rows
	 * link to events only by the event_id value.
	 */
	public static final String COLUMN_ID = "field_id";
	public static final String COLUMN_EVENT_ID = "event_id";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_TYPE = "type";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer, "
			+ COLUMN_EVENT_ID + " integer, " + COLUMN_VALUE + " text, "
			+ COLUMN_TYPE + " integer"
			+ ");";

	/**
	 * If the database doesn't exist yet, create it
	 * 
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * If the database has to be updated, delete the old data and recreate it.
	 * Event data is lost.
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: "
				+ newVersion);
		// Custom field values are lost, just like the events they belonged to.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
