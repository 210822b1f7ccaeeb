package de.brabevia.android.qr.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Schema of the "storages" table. _id is the server's storage id, so the rows of a new download
 * replace the cached ones.
 */
public class TableStorage
{

	// Database table
	public static final String TABLE_NAME = "storages";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ICODE = "icode";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
			COLUMN_ID + " integer primary key, " +
			COLUMN_NAME + " text, " +
			COLUMN_ICODE + " text);";

	public static void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change drops and recreates the table, losing all stored storages.
	 */
	public static void onUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
