/*
 * Names the settings table and its columns and holds the SQL that creates it. onUpdate drops the
 * table and recreates it empty, so stored settings are lost whenever it runs.
 */
package de.brabevia.android.settings;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableSettingsDefinition {
    public static final String TABLE_NAME = "brabevia_settings";

    public static final String COLUMN_PROP = "prop";
    public static final String COLUMN_VALSTRING = "valstring";
    public static final String COLUMN_VALBIT = "valbit";
    public static final String COLUMN_VALINT = "valint";

    /**
     * There is no primary key or unique constraint, so several rows may share a prop; only prop is
     * declared not null.
     */
    private static final String CREATE = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_PROP + " text not null, "
            + COLUMN_VALSTRING + " text, "
            + COLUMN_VALBIT + " int, "
            + COLUMN_VALINT + " int"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE);
    }

    public static void onUpdate(
            SQLiteDatabase database,
            int oldVersion,
            int newVersion) {
        ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
