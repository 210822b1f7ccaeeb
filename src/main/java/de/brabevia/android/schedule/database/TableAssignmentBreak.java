/*
 * Defines the SQLite table for assignment breaks, with a local key and a separate server id.
 * onUpdate drops and rebuilds it, so unsent breaks are lost on a version change.
 */
package de.brabevia.android.schedule.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableAssignmentBreak {

    public static final String TABLE_NAME = "assignment_break";

    public static final String COLUMN_LOCAL_ID = "_id";
    public static final String COLUMN_TMS = "tms";
    public static final String COLUMN_ID = "remote_id";
    /**
     * The brackets quote begin and end, which are SQL keywords and could not otherwise be used as
     * column names.
     */
    public static final String COLUMN_BEGIN = "[begin]";
    public static final String COLUMN_END = "[end]";
    public static final String COLUMN_ACTUAL_BEGIN = "actualBegin";
    public static final String COLUMN_ACTUAL_END = "actualEnd";

    /**
     * Defaults to 1. The helper uploads rows where this is 0 and then sets it back to true.
     */
    public static final String COLUMN_IS_SAVED = "is_saved";
    public static final String COLUMN_MODIFICATION_DATE = "modified_on";

    /**
     * Constants
     */

    private static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + COLUMN_LOCAL_ID + " integer primary key, " + COLUMN_ID + " int, "
            + COLUMN_TMS + " int not null, "
            + COLUMN_BEGIN + " long, " + COLUMN_END + " long, " + COLUMN_ACTUAL_BEGIN +
            " long, " + COLUMN_ACTUAL_END + " long, "
            + COLUMN_IS_SAVED + " int default 1, " + COLUMN_MODIFICATION_DATE + " long);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    public static void onUpdate(SQLiteDatabase database, int oldVersion,
                                int newVersion) {
        ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
