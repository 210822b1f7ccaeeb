package de.brabevia.android.checkpoint.database;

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

/*
 * event_fields ---- the values of the custom layout fields of recorded events
 */
public class ProviderEventFields extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher. The values only need to differ from each other and from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int FIELDS = 10;
	private static final int EVENT_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.checkpoint.contentprovider_eventfields";

	private static final String BASE_PATH = "event_fields";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * This is the projection whitelist used by checkColumns, and the projection with which the
	 * fields of the events to upload are read. A column added to TableEventFields must also be
	 * added here, or any query that projects it throws.
	 */
	public static final String[] available = { TableEventFields.COLUMN_EVENT_ID,
			TableEventFields.COLUMN_VALUE, TableEventFields.COLUMN_TYPE,
			TableEventFields.COLUMN_ID };

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, FIELDS);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. The number is the event, not a field: .../event_fields/7
		// restricts to event_id=7.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", EVENT_ID);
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

		queryBuilder.setTables(TableEventFields.TABLE_NAME);

		// If there is an URI with a special request, then load only the
		// corresponding data
		switch (uriMatcher.match(uri)) {
		case FIELDS:
			// All fields
			break;
		case EVENT_ID:
			// Only the fields of one event
			queryBuilder.appendWhere(TableEventFields.COLUMN_EVENT_ID + "="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = database.getWritableDatabase();

		// The caller's selection is ANDed with the restriction added by appendWhere.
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
		// Both URI forms insert the same way. The id in an event URI is not applied to the row,
		// so event_id must come from the values.
		case FIELDS:
		case EVENT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		long rowID = db.insert(TableEventFields.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + rowID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		// With a null selection, SQLiteDatabase.delete removes every row of the table.
		case FIELDS:
			// Delete all fields, possible with parameters
			rowsAffected = db.delete(TableEventFields.TABLE_NAME, selection,
					selectionArgs);
			break;
		case EVENT_ID:
			// Delete all fields of one event, possible with parameters
			String eventId = uri.getLastPathSegment();
			// Without a caller selection, only the id condition is used and selectionArgs are
			// dropped. With one, it is appended after "AND", and selectionArgs bind only
			// placeholders in the caller's part.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableEventFields.TABLE_NAME,
						TableEventFields.COLUMN_EVENT_ID + "=" + eventId, null);
			} else {
				rowsAffected = db.delete(TableEventFields.TABLE_NAME,
						TableEventFields.COLUMN_EVENT_ID + "=" + eventId + " AND ("
								+ selection + ")", selectionArgs);
			}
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
		case FIELDS:
			// Update all fields, possible with parameters
			rowsAffected = db.update(TableEventFields.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case EVENT_ID:
			// Update all fields of one event, possible with parameters
			String eventId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableEventFields.TABLE_NAME, values,
						TableEventFields.COLUMN_EVENT_ID + "=" + eventId, null);
			} else {
				rowsAffected = db.update(TableEventFields.TABLE_NAME, values,
						TableEventFields.COLUMN_EVENT_ID + "=" + eventId + " AND ("
								+ selection + ")", selectionArgs);
			}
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
		case FIELDS:
		case EVENT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// The whole batch runs in one transaction. It is committed only if every insert returned a
		// positive row id; otherwise endTransaction rolls back all rows.
		db.beginTransaction();
		for (ContentValues value : values) {
			long rowId = db.insert(TableEventFields.TABLE_NAME, null, value);
			if (rowId > 0)
				insertedLines++;
		}
		if (insertedLines == values.length) {
			db.setTransactionSuccessful();
		} else {
			insertedLines = 0;
		}

		db.endTransaction();

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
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
