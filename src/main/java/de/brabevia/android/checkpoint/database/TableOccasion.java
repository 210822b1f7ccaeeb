/*
 * Defines the occasions table, one row per scan tied to a checkpoint and tour, plus the OCC_NAME
 * view, which adds the checkpoint name to each unfinished occasion. onCreate builds the table and
 * then the view; onUpdate drops both and rebuilds them, which discards all occasion rows.
 */
package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/*
 * occasions --- Every scan is an occasion, one occasion is related to one tour
 */
public class TableOccasion {

    public static final String TABLE_NAME = "occasions";
    public static final String VIEW_NAME = "OCC_NAME";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CHECKPOINT_ID = "checkpoint_id";
    public static final String COLUMN_DATE = "scan_date";
    public static final String COLUMN_TOUR = "tour_id";
    public static final String COLUMN_IS_STORED = "is_stored";
    public static final String COLUMN_OCC_ID = "occ_id";
    public static final String COLUMN_JOB_ID = "job_id";
    /**
     * New rows default to 0 here, and both views treat 0 as unfinished, so an occasion stays
     * visible until this is set.
     */
    public static final String COLUMN_TOUR_FINISHED = "tour_finished";
    public static final String COLUMN_STATUS = "occasion_status";
    /**
     * Defaults to -1. The checkpoint list view joins this to the checkpoint's chk_sort, so an
     * occasion left at -1 only matches a checkpoint row whose sort is also -1.
     */
    public static final String COLUMN_SORT = "checkpoint_sort";
    public static final String COLUMN_NEW_TOUR_STARTED = "newTourStarted";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CHECKPOINT_ID + " int not null, " + COLUMN_DATE
            + " long not null, " + COLUMN_TOUR + " int not null, "
            + COLUMN_IS_STORED + " boolean not null, " + COLUMN_TOUR_FINISHED
            + " boolean not null DEFAULT 0, " + COLUMN_STATUS
            + " int not null DEFAULT 0," + COLUMN_SORT
            + " int not null DEFAULT -1," + COLUMN_OCC_ID
            + " int not null DEFAULT -1," + COLUMN_NEW_TOUR_STARTED
            + " boolean not null DEFAULT 0," + COLUMN_JOB_ID
            + " int not null DEFAULT 0" + ");";

    /**
     * The LEFT JOIN keeps an occasion whose checkpoint id has no checkpoint row, with a null name.
     * The join uses checkpoint id only, so two checkpoint rows with that id and different names
     * give the occasion twice. The unqualified tour_finished resolves to occasions, the only
     * joined table with that column.
     */
    private static final String VIEW_CREATE = "CREATE VIEW " + VIEW_NAME + " AS"
            + " SELECT DISTINCT" + " occ." + COLUMN_ID + ", " + "occ."
            + COLUMN_CHECKPOINT_ID + ", " + "occ." + COLUMN_DATE + ", "
            + "CHK."
            + TableCheckpoint.COLUMN_NAME + " FROM " + TABLE_NAME + " AS occ" + " LEFT JOIN "
            + TableCheckpoint.TABLE_NAME + " AS CHK " + " ON occ." + COLUMN_CHECKPOINT_ID
            + "=CHK."
            + TableCheckpoint.COLUMN_CHECKPOINT_ID + " WHERE " + COLUMN_TOUR_FINISHED
            + "=0";

    /**
     * If the database doesn't exit yet, create it
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // The view selects from the occasions table, so it is created after it.
        database.execSQL(VIEW_CREATE);
    }

    /**
     * If the database has to be updated, delete the old and recreate it
     */
    public static void onUpdate(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        ZLog.e("Drop table, old version: " + oldVersion + " new version: "
                + newVersion);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // The view is dropped with the table and rebuilt by onCreate.
        database.execSQL("DROP VIEW IF EXISTS " + VIEW_NAME);
        onCreate(database);
    }
}
