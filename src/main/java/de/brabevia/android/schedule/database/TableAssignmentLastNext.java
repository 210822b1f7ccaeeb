/*
 * Defines a SQLite table that holds, for each pair of tms and stf ids, the times of the last,
 * current and next schedule, along with the next schedule's jop name and description. The table
 * has no primary key, so nothing here prevents duplicate pairs. onUpdate drops and recreates it,
 * discarding all rows.
 */
package de.brabevia.android.schedule.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableAssignmentLastNext {

	public static final String TABLE_NAME = "schedule_assign_last_next";

    public static final String COLUMN_STF_ID = "stf_id";
    public static final String COLUMN_TMS_ID = "tms_id";
	public static final String COLUMN_LAST_SCHEDULE = "last_schedule";
	public static final String COLUMN_NEXT_SCHEDULE = "next_schedule";
    public static final String COLUMN_NEXT_SCHEDULE_END = "next_schedule_end";
    public static final String COLUMN_CURRENT_SCHEDULE_END = "current_schedule_end";
	public static final String COLUMN_NEXT_SCHEDULE_JOPNAME = "next_schedule_jopname";
    public static final String COLUMN_NEXT_SCHEDULE_DESCRIPTION = "next_schedule_decription";
    //Database creation SQL statement
    private static final String CREATE = "create table " + TABLE_NAME +
            "(" + COLUMN_TMS_ID + " integer NOT NULL, "+ COLUMN_STF_ID +" integer NOT NULL, " + COLUMN_LAST_SCHEDULE + " long, " + COLUMN_NEXT_SCHEDULE +
            " long, " + COLUMN_NEXT_SCHEDULE_END + " long, " + COLUMN_CURRENT_SCHEDULE_END + " long, " + COLUMN_NEXT_SCHEDULE_JOPNAME + " string,"
            + COLUMN_NEXT_SCHEDULE_DESCRIPTION + " string);";

	
	/**
	 * Manage creation of the Table
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE);
	}

	/**
	 * Neither version number changes what happens; the table is always dropped and rebuilt.
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

}
