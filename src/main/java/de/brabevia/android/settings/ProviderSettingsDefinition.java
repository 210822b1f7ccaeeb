/*
 * Exposes the settings table through a content provider. A URI on the base path addresses the
 * whole table; the base path plus a numeric segment addresses rows whose prop equals that number.
 * Query, insert, delete, update and bulkInsert each match the URI first and reject unknown ones
 * with IllegalArgumentException. Each write notifies observers of the URI, so cursors registered
 * by query can refresh. The DatabaseHelper is created in onCreate and reused by every request
 * method.
 */
package de.brabevia.android.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.brabevia.android.database.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

public class ProviderSettingsDefinition extends ContentProvider {
    public final static String AUTHORITY = "de.brabevia.android.settings.provider.brabevia_settings";
    private static final String BASE_PATH = "brabevia_settings";

    /**
     * Joins the scheme, authority and base path; BrabeviaSettingsDatabase sends every read and
     * write to this URI, which matches SETTINGS.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/" + BASE_PATH);

    /**
     * These are the codes the matcher returns: SETTINGS for the bare base path, PROP for the base
     * path plus one segment.
     */
    private static final int SETTINGS = 10;
    private static final int PROP = 20;
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, SETTINGS);
        // # matches only a numeric segment, so a URI ending in /abc matches neither pattern and is
        // rejected.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", PROP);
    }

    /**
     * Whitelist of readable columns checked by checkColumns; BrabeviaSettingsDatabase also passes
     * it as its projection.
     */
    public final static String[] available = new String[]{
            TableSettingsDefinition.COLUMN_PROP,
            TableSettingsDefinition.COLUMN_VALBIT,
            TableSettingsDefinition.COLUMN_VALINT,
            TableSettingsDefinition.COLUMN_VALSTRING
    };

    private DatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Runs before URI matching, so an unknown column fails even for a valid URI; a null
        // projection skips the check.
        checkColumns(projection);

        queryBuilder.setTables(TableSettingsDefinition.TABLE_NAME);

        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case SETTINGS:
                break;
            case PROP:
                // The numeric segment is inlined into the WHERE clause, and the query builder adds
                // any caller selection to this restriction; e.g. a URI ending in /5 restricts to
                // prop=5.
                queryBuilder.appendWhere(TableSettingsDefinition.COLUMN_PROP + "="
                        + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The writable handle serves reads too.
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        // Lets observers of this cursor hear about later changes that the write methods notify on
        // the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        long id = 0;

        switch (uriType) {
            case SETTINGS:
            // A PROP URI is handled like the base URI: the number in it is not used and the values
            // are inserted as given.
            case PROP:
                id = sqlDB.insert(TableSettingsDefinition.TABLE_NAME, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // The returned URI has no scheme or authority. Example: row id 7 gives
        // "brabevia_settings/7". A failed insert gives id -1.
        return Uri.parse(BASE_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        int rowsDeleted = 0;
        String id;

        switch (uriType) {
            case SETTINGS:
                // With a null selection every row is deleted, which is how
                // BrabeviaSettingsDatabase.updateSetting clears the table.
                rowsDeleted = sqlDB.delete(TableSettingsDefinition.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            case PROP:
                id = uri.getLastPathSegment();
                // Without a selection only the prop match applies, and selectionArgs are not
                // passed.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(TableSettingsDefinition.TABLE_NAME,
                            TableSettingsDefinition.COLUMN_PROP + "=" + id,
                            null);
                } else {
                    // The caller's selection is wrapped in parentheses so an OR inside it cannot
                    // widen the match beyond the prop; e.g. selection valint=1 on a URI ending in
                    // /5 gives prop=5 AND (valint=1).
                    rowsDeleted = sqlDB.delete(TableSettingsDefinition.TABLE_NAME,
                            TableSettingsDefinition.COLUMN_PROP + "=" + id
                                    + " AND (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        int rowsUpdated = 0;
        String id;

        // Uses the same whole-table and prop-restricted forms as delete, applying the values to
        // each matching row.
        switch (uriType) {
            case SETTINGS:
                rowsUpdated = sqlDB.update(TableSettingsDefinition.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case PROP:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(TableSettingsDefinition.TABLE_NAME,
                            values,
                            TableSettingsDefinition.COLUMN_PROP + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(TableSettingsDefinition.TABLE_NAME,
                            values,
                            TableSettingsDefinition.COLUMN_PROP + "=" + id
                                    + " AND ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        int success = 0;

        if (uriType == SETTINGS
                || uriType == PROP) {
            // All inserts run in one transaction, so either every row is kept or, if any insert
            // fails, none are.
            sqlDB.beginTransaction();
            for (ContentValues value : values) {
                long _id = sqlDB.insert(TableSettingsDefinition.TABLE_NAME, null, value);
                // insert returns -1 on failure, so only positive row ids count as inserted.
                if (_id > 0) {
                    success++;
                }
            }

            // commit only if every row was inserted
            if (success == values.length) {
                sqlDB.setTransactionSuccessful();
            }
            // Ending without the success mark rolls back every insert in the loop; an empty array
            // commits, since 0 equals 0, and returns 0.
            sqlDB.endTransaction();
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return success;
    }

    /**
     * Columns are compared as sets, so repeated names are allowed; a null projection is not
     * checked.
     */
    private void checkColumns(String[] projection) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(
                    Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(
                    Arrays.asList(available));

            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException(
                        "Unknown columns in projection");
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
