package de.brabevia.android.custom_layout.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for the fields of the downloaded layouts. The rows of one layout are replaced
 * as a whole each time that layout is downloaded.
 */
public class TableLayoutField {

	public static final String TABLE_NAME = "layout_fields";

	/**
	 * Neither column is a key. Rows link to their layout only by the layout_id value.
	 */
	public static final String COLUMN_ID = "field_id";
	public static final String COLUMN_LAYOUT_ID = "layout_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";
	/**
	 * Type and status hold the numeric codes of ModelLayoutField.Type and ModelLayoutField.Status.
	 */
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_SORT = "sort";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer not null, "
			+ COLUMN_LAYOUT_ID + " integer not null, " + COLUMN_NAME + " text, "
			+ COLUMN_DESCRIPTION + " text, " + COLUMN_TYPE + " integer, "
			+ COLUMN_STATUS + " integer, " + COLUMN_SORT + " integer"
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
	public static void onUpdate(SQLiteDatabase database, int oldVersion, int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		// Cached fields are lost; a layout's fields are downloaded again when it is opened.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
