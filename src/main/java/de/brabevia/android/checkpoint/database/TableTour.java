package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * This class represents a table, in which the meta data of available tours will
 * be stored.
 */
public class TableTour {

	public static final String TABLE_NAME = "tours";

	public static final String COLUMN_ID = "_id";
	/**
	 * NOT NULL without a default, so every tour insert must supply an order value.
	 */
	public static final String COLUMN_ORDER = "tour_order";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key, " + COLUMN_ORDER
			+ " int not null, " + COLUMN_NAME + " text, " + COLUMN_DESCRIPTION
			+ " text" + ");";

	/**
	 * If the database doesn't exist yet, create it
	 * 
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * If the database has to be updated, delete the old and recreate it.
	 * Tour data is lost.
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion, int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		// Only tours are dropped. Rows in tours_spec keep their tour_id values.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
