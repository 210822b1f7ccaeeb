package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for storing images, which were captured during scans. 
 */
public class TableEventImages {

	public static final String TABLE_NAME = "events_images";

	/**
	 * An integer primary key aliases the SQLite rowid, so an id is assigned when an insert omits
	 * it.
	 */
	public static final String COLUMN_ID = "_id";
	/**
	 * Both event_id and image_path are NOT NULL, so every image row must name its event and a
	 * path.
	 */
	public static final String COLUMN_EVENT_ID = "event_id";
	public static final String COLUMN_IMAGE_PATH = "image_path";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key, "
			+ COLUMN_EVENT_ID + " integer not null, "
			+ COLUMN_IMAGE_PATH + " text not null"
			+ ");";

	/**
	 * If the database doesn't exist yet, create it
	 * @param database 
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * If the database has to be updated, delete the old and recreate it.
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: "
				+ newVersion);
		// Only the path rows are removed. The image files they point to are not touched here.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
