package de.brabevia.android.writer.database;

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
 * headings ---- the resource headings (groups) the resources are listed under
 */
public class ProviderResourceHeading extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match code for uriMatcher. Callers only address the whole table.
	 */
	private static final int HEADINGS = 10;

	private static final String AUTHORITY = "de.brabevia.android.writer.contentprovider_resourceheading";

	private static final String BASE_PATH = "headings";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Columns a query may request; checkColumns rejects any others. Callers pass this array as
	 * their projection.
	 */
	public static final String[] available = { TableResourceHeading.COLUMN_ID,
			TableResourceHeading.COLUMN_NAME };

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, HEADINGS);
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

		queryBuilder.setTables(TableResourceHeading.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case HEADINGS:
			// All headings
			break;
		default:
			throw new IllegalArgumentException("Uknown URI: " + uri);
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
		case HEADINGS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// _id is the server's heading id, so a heading stored again replaces the old row.
		long headingId = db.insertWithOnConflict(TableResourceHeading.TABLE_NAME,
				null, values, SQLiteDatabase.CONFLICT_REPLACE);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + headingId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		// With a null selection, SQLiteDatabase.delete removes every row of the table.
		case HEADINGS:
			rowsAffected = db.delete(TableResourceHeading.TABLE_NAME,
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case HEADINGS:
			rowsAffected = db.update(TableResourceHeading.TABLE_NAME, values,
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
		case HEADINGS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// The whole batch runs in one transaction. It is committed only if every insert returned a
		// row id; otherwise endTransaction rolls back all rows.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				long headingId = db.insertWithOnConflict(TableResourceHeading.TABLE_NAME,
						null, value, SQLiteDatabase.CONFLICT_REPLACE);
				if (headingId != -1)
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
