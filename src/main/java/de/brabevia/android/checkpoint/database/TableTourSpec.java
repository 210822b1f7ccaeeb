package de.brabevia.android.checkpoint.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Database table, which defines the specification of one tour.
 * Including tour id, checkpoint id and sort of checkpoints
 */
public class TableTourSpec {

	public static final String TABLE_NAME = "tours_spec";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TOUR_ID = "tour_id";
	public static final String COLUMN_CHECKPOINT_ID = "checkpoint_id";
	/**
	 * Nullable. The checkpoint list view joins on sort equal to chk_sort, so a NULL sort never
	 * matches a checkpoint.
	 */
	public static final String COLUMN_SORT = "sort";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key, " + COLUMN_SORT
			+ " int, " + COLUMN_TOUR_ID + " int not null, "
			+ COLUMN_CHECKPOINT_ID + " int not null" + ");";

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
		// Tour definitions are emptied, so the checkpoint list view returns no rows until
		// tours_spec is filled again.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
