/*
 * Defines the SQLite table for jops, keyed by _id with text columns. The view in TableAssignment
 * reads its id, jop_name and job_name columns. onUpdate drops and rebuilds the table, discarding
 * all rows.
 */
package de.brabevia.android.schedule.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableJop {
	/**
	 * Constants
	 */
	/***** Table that stores all jobs (Jops). ****/
    public static final String TABLE_NAME = "jops";

    /**
     * Matched by an assignment's jop_id, both in the view join and in the per-id provider lookup.
     */
    public static final String COLUMN_ID = "_id";
    /**Description of the jops **/
    public static final String COLUMN_NAME = "jop_name";
    public static final String COLUMN_ICODE = "icode";
    public static final String COLUMN_JOB_NAME = "job_name";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME 
            + "(" + COLUMN_ID + " integer primary key, " + COLUMN_ICODE + " text, " + COLUMN_NAME + " text, " + COLUMN_JOB_NAME + " text" + ");";

  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  public static void onUpdate(SQLiteDatabase database, int oldVersion,
      int newVersion) {
    ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
	  database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	  onCreate(database);
  }
}
