package de.brabevia.android.custom_layout.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for the layout definitions offered per job. It caches the answer of the
 * layouts download, so the list can still be shown when the download fails.
 */
public class TableLayoutDefinition {

	public static final String TABLE_NAME = "layout_definitions";

	/**
	 * Surrogate key. A layout offered for several jobs has one row per job, so layout_id is not
	 * unique.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LAYOUT_ID = "layout_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_JOB_ID = "job_id";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_LAYOUT_ID + " int not null, " + COLUMN_NAME + " text, "
			+ COLUMN_DESCRIPTION + " text, " + COLUMN_JOB_ID + " int not null"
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
		// Only a cache: the definitions are downloaded again the next time a job is chosen.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
