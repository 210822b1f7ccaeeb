package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for event data. {@link TableEvent} contains the
 * base data of the event. Additional data, which might be available can be 
 * stored in {@link TableEventFields}
 */
public class TableEvent {

	public static final String TABLE_NAME = "events";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "scan_date";
	/**
	 * Defaults for omitted columns: checkpoint id and tour 0, tour sort -1. Scan date, type and
	 * job id have no default, so an insert without them fails on NOT NULL.
	 */
	public static final String COLUMN_TOUR = "tour_id";
	public static final String COLUMN_CHECKPOINT_ID = "checkpoint_id";
	public static final String COLUMN_CHECKPOINT_TOUR_SORT = "checkpoint_tour_sort";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_JOB_ID = "job_id";
	public static final String COLUMN_TYPE = "occ_type";
	public static final String COLUMN_LAYOUT_ID = "layout_id";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_CHECKPOINT_ID + " int default 0, "
			+ COLUMN_CHECKPOINT_TOUR_SORT + " int default -1, " + COLUMN_DATE
			+ " long not null, " + COLUMN_TOUR + " int default 0, "
			+ COLUMN_DESCRIPTION + " text, " + COLUMN_TYPE + " int not null, "
			+ COLUMN_JOB_ID + " int not null, " + COLUMN_LAYOUT_ID + " int"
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
		// Only the events table is dropped. Rows in event_fields and events_images still hold the
		// old event_id values.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
