/*
 * Defines the StaffCard table that caches staff cards: public column names that WriterDatabase
 * uses for inserts and queries, plus static create and upgrade hooks a database helper calls with
 * an open SQLiteDatabase.
 */
package de.brabevia.android.writer.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableStaffCard {
    public static final String TABLE_NAME     = "StaffCard";
    public static final String COLUMN_ID      = "_id";
    public static final String COLUMN_NFC_UID = "NfcUid";
    public static final String COLUMN_CARD_STAFF = "CardStf";
    public static final String COLUMN_CARD_NUMBER = "CardNumber";
    public static final String COLUMN_CREATION_DATE = "CreationDate";
    public static final String COLUMN_CREATION_STAFF = "CreationStf";
    
    /**
     * _id is an integer primary key without AUTOINCREMENT, so SQLite assigns it on insert when no
     * value is given. CreationDate holds the epoch milliseconds that WriterDatabase takes from
     * Date.getTime().
     */
    private static final String DATABASE_CREATE = "create table "
        + TABLE_NAME + "("
        + COLUMN_ID + " integer primary key, "
        + COLUMN_NFC_UID + " text, "
        + COLUMN_CARD_STAFF + " text, "
        + COLUMN_CARD_NUMBER + " int, "
        + COLUMN_CREATION_DATE + " long, "
        + COLUMN_CREATION_STAFF + " int"
        + ");";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops the table on any version change and recreates it empty, so cached cards are lost on
     * upgrade.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
