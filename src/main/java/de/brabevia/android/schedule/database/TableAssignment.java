/*
 * Defines the SQLite schema for schedule assignments: a table with one row per assignment, and a
 * read-only view that LEFT JOINs each row to its worker in workers and its jop in the jops table
 * of TableJop. onCreate builds the table first and then the view. onUpdate drops both and rebuilds
 * them, so every stored assignment is lost on any version change.
 */
package de.brabevia.android.schedule.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableAssignment {

    public static final String TABLE_NAME = "schedule_assign";

    //ContentProvider && Adapter stuff
    public static final String COLUMN_ID = "_id";

    /**
     * Database columns
     */
    /**Refers to the worker**/
    public static final String COLUMN_USER_ID = "user_id";
    /**
     * Joined to the _id column of the jops table, both in the view and when the helper loads an
     * assignment's jop.
     */
    public static final String COLUMN_JOP_ID = "jop_id";
    /**
     * The planned start and end times are read back with getLong and wrapped in a Date, so they
     * hold epoch milliseconds.
     */
    public static final String COLUMN_START_HOUR = "start_hour";
    public static final String COLUMN_END_HOUR = "end_hour";
    public static final String COLUMN_START_CONFIRM = "start_confirm";
    public static final String COLUMN_END_CONFIRM = "end_confirm";
    /**
     * Starts at 0; the helper sets it to true on each local edit, and rows with a non-zero value
     * are the ones sent to the server.
     */
    public static final String COLUMN_NEED_UPDATE = "need_update";
    /**
     * Defaults to 1, and the helper's confirm and remove updates add a can_be_modified=1 filter,
     * so rows set to 0 refuse those edits.
     */
    public static final String COLUMN_CAN_BE_MODIFIED = "can_be_modified";
    public static final String COLUMN_MODIFICATION_DATE = "modified_on";
    public static final String COLUMN_IS_PLANNED = "is_planned";
    public static final String COLUMN_DESCRIPTION = "description";

    //Helper view
    public static final String COLUMN_VIEW_WORKER_ID = "worker_id";

    /**
     * The view exposes usr._id as worker_id, because schedule._id already takes the _id name. LEFT
     * JOIN keeps an assignment whose worker or jop row is missing, with nulls in those columns.
     */
    public static final String VIEW_NAME = TABLE_NAME + "_view";

    // View creation SQL statement, joins the assignments with their workers and jops
    private static final String VIEW_CREATE = "CREATE VIEW "+VIEW_NAME+" AS SELECT DISTINCT schedule." + COLUMN_ID + ", " +
            COLUMN_USER_ID + ", " + COLUMN_START_HOUR + ", " + COLUMN_END_HOUR + ", " + COLUMN_START_CONFIRM + ", " +
            COLUMN_END_CONFIRM + ", usr.first_name, usr.name, " + COLUMN_JOP_ID + ", jop." +
            TableJop.COLUMN_NAME + ", identification, has_image, " +
            "usr._id as " + COLUMN_VIEW_WORKER_ID + ", " + COLUMN_CAN_BE_MODIFIED + ", " + TableJop.COLUMN_JOB_NAME + ", " + COLUMN_MODIFICATION_DATE + ", " +
            COLUMN_IS_PLANNED + ", " + COLUMN_DESCRIPTION + " FROM "+TABLE_NAME+" AS schedule LEFT JOIN workers AS usr  ON " +
            "schedule." + COLUMN_USER_ID + "=usr._id LEFT JOIN " + TableJop.TABLE_NAME + " AS jop ON schedule." + COLUMN_JOP_ID + "=jop." +
            TableJop.COLUMN_ID;


    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key, " + COLUMN_USER_ID + " integer NOT NULL, " +
            COLUMN_JOP_ID + " integer NOT NULL, "  + COLUMN_START_HOUR + " long, " + COLUMN_END_HOUR + " long, " + COLUMN_START_CONFIRM + 
            " long, " + COLUMN_END_CONFIRM + " long, " + COLUMN_NEED_UPDATE + " integer default 0, " + COLUMN_CAN_BE_MODIFIED + " integer default 1, " + 
            COLUMN_MODIFICATION_DATE + " long, " + COLUMN_IS_PLANNED + " integer default 1" + ", " + COLUMN_DESCRIPTION + " string" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(VIEW_CREATE);
    }

    /**
     * Both version numbers are only logged; any upgrade or downgrade discards the data in the same
     * way.
     */
    public static void onUpdate(SQLiteDatabase database, int oldVersion,
                                int newVersion) {
        ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        database.execSQL("DROP VIEW IF EXISTS " + VIEW_NAME);

        // The view is dropped before this call, so recreating it here cannot collide with the old
        // one.
        onCreate(database);
    }

}
