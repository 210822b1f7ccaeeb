package de.brabevia.android.writer.database;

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
 * StaffCard ---- staff cards written to NFC tags, kept until the server has them
 */
public class ProviderStaffCard extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher. The values only need to differ from each other and from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int CARDS = 10;
	private static final int CARD_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.writer.contentprovider_staffcard";

	private static final String BASE_PATH = "staff_cards";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, CARDS);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. For example, .../staff_cards/7 restricts to _id=7.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", CARD_ID);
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

		queryBuilder.setTables(TableStaffCard.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case CARDS:
			// All cards
			break;
		case CARD_ID:
			// Only one card
			queryBuilder.appendWhere(TableStaffCard.COLUMN_ID + "="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Uknown URI: " + uri);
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
		case CARDS:
		case CARD_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The values carry no _id, so SQLite assigns the local id that WriterDatabase reads
		// back from the returned URI.
		long cardId = db.insert(TableStaffCard.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + cardId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case CARDS:
			// Delete all cards, possible with parameters
			rowsAffected = db.delete(TableStaffCard.TABLE_NAME, selection,
					selectionArgs);
			break;
		case CARD_ID:
			// Delete one card, possible with parameters
			String cardId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableStaffCard.TABLE_NAME,
						TableStaffCard.COLUMN_ID + "=" + cardId, null);
			} else {
				rowsAffected = db.delete(TableStaffCard.TABLE_NAME,
						TableStaffCard.COLUMN_ID + "=" + cardId + " AND ("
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
		case CARDS:
			// Update all cards, possible with parameters
			rowsAffected = db.update(TableStaffCard.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case CARD_ID:
			// Update one card, possible with parameters
			String cardId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableStaffCard.TABLE_NAME, values,
						TableStaffCard.COLUMN_ID + "=" + cardId, null);
			} else {
				rowsAffected = db.update(TableStaffCard.TABLE_NAME, values,
						TableStaffCard.COLUMN_ID + "=" + cardId + " AND ("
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
		case CARDS:
		case CARD_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// The whole batch runs in one transaction. It is committed only if every insert returned a
		// positive row id; otherwise endTransaction rolls back all rows.
		db.beginTransaction();
		for (ContentValues value : values) {
			long cardId = db.insert(TableStaffCard.TABLE_NAME, null, value);
			if (cardId > 0)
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
	 * Allowed columns are those of StaffCard. Repeating a valid column is accepted because the set
	 * collapses duplicates.
	 */
	private void checkColumns(String[] projection) {
		String[] available = { TableStaffCard.COLUMN_ID,
				TableStaffCard.COLUMN_NFC_UID, TableStaffCard.COLUMN_CARD_STAFF,
				TableStaffCard.COLUMN_CARD_NUMBER, TableStaffCard.COLUMN_CREATION_DATE,
				TableStaffCard.COLUMN_CREATION_STAFF };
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
