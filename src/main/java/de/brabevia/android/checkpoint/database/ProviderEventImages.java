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
 * events_images ---- the paths of the pictures taken for recorded events
 */
public class ProviderEventImages extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher. The values only need to differ from each other and from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int IMAGES = 10;
	private static final int EVENT_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.checkpoint.contentprovider_eventimages";

	private static final String BASE_PATH = "events_images";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, IMAGES);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. The number is the event, not an image: .../events_images/7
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

		queryBuilder.setTables(TableEventImages.TABLE_NAME);

		// If there is an URI with a special request, then load only the
		// corresponding data
		switch (uriMatcher.match(uri)) {
		case IMAGES:
			// All images
			break;
		case EVENT_ID:
			// Only the images of one event
			queryBuilder.appendWhere(TableEventImages.COLUMN_EVENT_ID + "="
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
		case IMAGES:
		case EVENT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		long rowID = db.insert(TableEventImages.TABLE_NAME, null, values);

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
		case IMAGES:
			// Delete all images, possible with parameters
			rowsAffected = db.delete(TableEventImages.TABLE_NAME, selection,
					selectionArgs);
			break;
		case EVENT_ID:
			// Delete all images of one event, possible with parameters
			String eventId = uri.getLastPathSegment();
			// Without a caller selection, only the id condition is used and selectionArgs are
			// dropped. With one, it is appended after "AND", and selectionArgs bind only
			// placeholders in the caller's part.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableEventImages.TABLE_NAME,
						TableEventImages.COLUMN_EVENT_ID + "=" + eventId, null);
			} else {
				rowsAffected = db.delete(TableEventImages.TABLE_NAME,
						TableEventImages.COLUMN_EVENT_ID + "=" + eventId + " AND ("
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
		case IMAGES:
			// Update all images, possible with parameters
			rowsAffected = db.update(TableEventImages.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case EVENT_ID:
			// Update all images of one event, possible with parameters
			String eventId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableEventImages.TABLE_NAME, values,
						TableEventImages.COLUMN_EVENT_ID + "=" + eventId, null);
			} else {
				rowsAffected = db.update(TableEventImages.TABLE_NAME, values,
						TableEventImages.COLUMN_EVENT_ID + "=" + eventId + " AND ("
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
		case IMAGES:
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
			long rowId = db.insert(TableEventImages.TABLE_NAME, null, value);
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
	 * Allowed columns are those of events_images. Repeating a valid column is accepted because the
	 * set collapses duplicates.
	 */
	private void checkColumns(String[] projection) {
		String[] available = { TableEventImages.COLUMN_ID,
				TableEventImages.COLUMN_EVENT_ID, TableEventImages.COLUMN_IMAGE_PATH };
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
