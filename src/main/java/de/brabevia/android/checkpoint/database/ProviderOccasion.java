package de.brabevia.android.checkpoint.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.brabevia.android.database.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

/*
 * occasions ---- every scan of a checkpoint, stored until it has been sent and its tour is finished
 */
public class ProviderOccasion extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match code for uriMatcher. It only needs to differ from UriMatcher.NO_MATCH.
	 */
	private static final int OCCASIONS = 10;

	private static final String AUTHORITY = "de.brabevia.android.checkpoint.contentprovider_occasion";

	private static final String BASE_PATH = "occasions";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * This is the projection whitelist used by checkColumns, and the projection with which the
	 * unsaved occasions are read. A column added to TableOccasion must also be added here, or any
	 * query that projects it throws.
	 */
	public static final String[] available = { TableOccasion.COLUMN_ID,
			TableOccasion.COLUMN_CHECKPOINT_ID, TableOccasion.COLUMN_TOUR,
			TableOccasion.COLUMN_DATE, TableOccasion.COLUMN_STATUS,
			TableOccasion.COLUMN_SORT, TableOccasion.COLUMN_JOB_ID,
			TableOccasion.COLUMN_OCC_ID, TableOccasion.COLUMN_NEW_TOUR_STARTED,
			TableOccasion.COLUMN_IS_STORED, TableOccasion.COLUMN_TOUR_FINISHED };

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, OCCASIONS);
	}

	@Override
	public boolean onCreate() {
		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Runs before any SQL is built. A null projection passes and selects all columns.
		checkColumns(projection);

		queryBuilder.setTables(TableOccasion.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case OCCASIONS:
			// All occasions, restricted by the caller's selection only
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = database.getWritableDatabase();

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = database.getWritableDatabase();

		// check that URI is ok
		switch (uriMatcher.match(uri)) {
		case OCCASIONS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The local _id is assigned by the table, so every scan gets a row of its own.
		long occasionID = db.insert(TableOccasion.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + occasionID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		// With a null selection, SQLiteDatabase.delete removes every row of the table.
		case OCCASIONS:
			// Delete all occasions, possible with parameters
			rowsAffected = db.delete(TableOccasion.TABLE_NAME, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		// With a null selection, every row receives the values.
		case OCCASIONS:
			// Update all occasions, possible with parameters
			rowsAffected = db.update(TableOccasion.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * A null projection means all columns and is allowed. Repeating a valid column is accepted
	 * because the set collapses duplicates.
	 */
	private void checkColumns(String[] projection) {
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(
					Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(
					Arrays.asList(available));
			// Check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException(
						"Unknown columns in projection");
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
