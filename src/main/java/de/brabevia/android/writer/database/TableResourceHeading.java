/*
 * Defines the schema of the headings table: public table and column names for other classes to use
 * in queries, plus static create and upgrade hooks that a database helper calls with an open
 * SQLiteDatabase.
 */
package de.brabevia.android.writer.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableResourceHeading {
    public static final String  TABLE_NAME     = "headings";
    public static final String  COLUMN_ID      = "_id";
    public static final String  COLUMN_NAME    = "name";

    private static final String DATABASE_CREATE = "create table "
        + TABLE_NAME + "("
        + COLUMN_ID + " integer primary key, "
        + COLUMN_NAME + " text);";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * An upgrade keeps no data: the table is dropped whatever the two version numbers are, then
     * recreated empty through onCreate.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
