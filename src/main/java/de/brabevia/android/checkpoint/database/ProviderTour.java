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
 * tours ---- the meta data of the downloaded tours
 */
public class ProviderTour extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match code for uriMatcher. It only needs to differ from UriMatcher.NO_MATCH.
	 */
	private static final int TOURS = 10;

	private static final String AUTHORITY = "de.brabevia.android.checkpoint.contentprovider_tour";

	private static final String BASE_PATH = "tours";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, TOURS);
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

		queryBuilder.setTables(TableTour.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case TOURS:
			// All Tours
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
		case TOURS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Tours are stored under the server's id, so saving a tour again replaces its row.
		long tourID = db.insertWithOnConflict(TableTour.TABLE_NAME, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + tourID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		// With a null selection, SQLiteDatabase.delete removes every row of the table.
		case TOURS:
			// Delete all tours, possible with parameters
			rowsAffected = db.delete(TableTour.TABLE_NAME, selection,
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
		case TOURS:
			// Update all tours, possible with parameters
			rowsAffected = db.update(TableTour.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		// check that URI is ok
		switch (uriMatcher.match(uri)) {
		case TOURS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// The whole batch runs in one transaction. It is committed only if every insert returned a
		// positive row id; otherwise endTransaction rolls back all rows. A tour that is already
		// stored is replaced, so saving the chosen tour again does not fail the batch.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				long tourId = db.insertWithOnConflict(TableTour.TABLE_NAME, null,
						value, SQLiteDatabase.CONFLICT_REPLACE);
				if (tourId > 0)
					insertedLines++;
			}
			if (insertedLines == values.length) {
				db.setTransactionSuccessful();
			} else {
				insertedLines = 0;
			}
		} finally {
			db.endTransaction();
		}

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
	}

	/**
	 * Allowed columns are those of tours. Repeating a valid column is accepted because the set
	 * collapses duplicates.
	 */
	private void checkColumns(String[] projection) {
		String[] available = { TableTour.COLUMN_ID, TableTour.COLUMN_NAME,
				TableTour.COLUMN_DESCRIPTION, TableTour.COLUMN_ORDER };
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
