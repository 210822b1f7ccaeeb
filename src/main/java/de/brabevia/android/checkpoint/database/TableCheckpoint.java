/*
 * Defines the checkpoints table and a view that lists the checkpoints of tour specs with their
 * open occasions, and creates or rebuilds both on a caller-supplied SQLiteDatabase. The table and
 * the view are created by separate methods, so a caller needs both. Upgrades drop and recreate,
 * which empties the table.
 */
package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table for checkpoints.
 */
public class TableCheckpoint {

	public static final String TABLE_NAME = "checkpoints";
	/**
	 * Name of the view built from VIEW_CREATE; it holds no rows of its own.
	 */
	public static final String VIEW_AVAILABLE_LIST_NAME = TABLE_NAME + "_list_view";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CHECKPOINT_ID = "checkpoint_id";
	public static final String COLUMN_NAME = "checkpoint_name";
	public static final String COLUMN_DESCRIPTION = "checkpoint_description";
	public static final String COLUMN_JOB_ID = "job_id";
	public static final String COLUMN_LAST_WRITTEN = "last_written";
	public static final String COLUMN_SORT = "chk_sort";
	public static final String COLUMN_OCC_ID = "occ_id";
	public static final String COLUMN_SCAN_TIME = "scan_time";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_CHECKPOINT_ID + " int not null, " + COLUMN_NAME
			+ " text, " + COLUMN_DESCRIPTION + " text, " + COLUMN_JOB_ID
			+ " int, " + COLUMN_LAST_WRITTEN + " long, " + COLUMN_SORT
			+ " int, " + COLUMN_OCC_ID
			+ " int, " + COLUMN_SCAN_TIME + " long" + ");";

	/**
	 * The view starts from tours_spec, so each spec entry yields a row even without checkpoint
	 * data, with nulls instead. A checkpoint must match both id and sort position. An occasion
	 * matches on checkpoint id and the checkpoint's sort, and only when tour_finished=0. Because
	 * that test sits in the ON clause, finished occasions leave date and status null instead of
	 * removing the row. Dated rows come first, by date, then undated ones: dates 1000, null, 500
	 * sort as 500, 1000, null, with ties ordered by spec sort. DISTINCT drops only rows identical
	 * in every column.
	 */
	private static final String VIEW_CREATE = "CREATE VIEW "+VIEW_AVAILABLE_LIST_NAME+" " +
			"AS SELECT DISTINCT chk."+COLUMN_CHECKPOINT_ID+", "+
			"chk."+COLUMN_NAME+", "+
			"occ."+TableOccasion.COLUMN_DATE+", "+
			"occ."+TableOccasion.COLUMN_STATUS+", "+
			"chk."+COLUMN_DESCRIPTION+", "+			
			"chk."+COLUMN_JOB_ID+", "+
			"chk."+COLUMN_LAST_WRITTEN+", "+
			"chk."+TableCheckpoint.COLUMN_SORT+", "+
			"chk."+TableCheckpoint.COLUMN_OCC_ID+", "+
			"chk."+TableCheckpoint.COLUMN_SCAN_TIME+
			" FROM "+TableTourSpec.TABLE_NAME+" AS spc"+
			" LEFT JOIN "+TABLE_NAME+" AS chk" +
			" ON spc."+TableTourSpec.COLUMN_CHECKPOINT_ID+"=chk."+TableCheckpoint.COLUMN_CHECKPOINT_ID+
			" AND spc."+TableTourSpec.COLUMN_SORT+"=chk."+TableCheckpoint.COLUMN_SORT+
			" LEFT JOIN "+TableOccasion.TABLE_NAME+" AS occ"+
			" ON spc."+TableTourSpec.COLUMN_CHECKPOINT_ID+"=occ."+TableOccasion.COLUMN_CHECKPOINT_ID+
			" AND chk."+TableCheckpoint.COLUMN_SORT+"=occ."+TableOccasion.COLUMN_SORT +
			" AND occ."+TableOccasion.COLUMN_TOUR_FINISHED+"=0"+			
			" ORDER BY CASE WHEN "+TableOccasion.COLUMN_DATE+" IS NULL THEN 1 ELSE 0 END, "+TableOccasion.COLUMN_DATE+", "+TableTourSpec.COLUMN_SORT+"";

	/**
	 * If the database doesn't exit yet, create it
	 */
	public static void onCreate(SQLiteDatabase database) {
		// Creates only the table; the view needs onCreateView.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onCreateView(SQLiteDatabase database) {
		database.execSQL(VIEW_CREATE);
	}

	/**
	 * If the database has to be updated, delete the old and recreate it
	 */
	public static void onUpdate(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: "
				+ newVersion);
		// Dropping discards every stored checkpoint row; onCreate then makes an empty table with
		// the current schema.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	/**
	 * If the database has to be updated, delete the old and recreate it
	 */
	public static void onUpdateView(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ZLog.e("Drop view, old version: " + oldVersion + " new version: "
				+ newVersion);
		// The view stores no data, so dropping and recreating it only refreshes its definition.
		database.execSQL("DROP VIEW IF EXISTS " + VIEW_AVAILABLE_LIST_NAME);
		onCreateView(database);
	}
}
