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
 * ScanPicture ---- pictures taken at a scan, kept until the server has them. The key column is
 * "id", not "_id".
 */
public class ProviderScanPicture extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher. The values only need to differ from each other and from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int PICTURES = 10;
	private static final int PICTURE_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.writer.contentprovider_scanpicture";

	private static final String BASE_PATH = "scan_pictures";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, PICTURES);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. For example, .../scan_pictures/7 restricts to id=7.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", PICTURE_ID);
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

		queryBuilder.setTables(TableScanPicture.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case PICTURES:
			// All pictures
			break;
		case PICTURE_ID:
			// Only one picture
			queryBuilder.appendWhere(TableScanPicture.COLUMN_ID + "="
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
		case PICTURES:
		case PICTURE_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The values carry no id, so SQLite assigns the local id that WriterScanPictures reads
		// back from the returned URI.
		long pictureId = db.insert(TableScanPicture.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + pictureId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			// Delete all pictures, possible with parameters
			rowsAffected = db.delete(TableScanPicture.TABLE_NAME, selection,
					selectionArgs);
			break;
		case PICTURE_ID:
			// Delete one picture, possible with parameters
			String pictureId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableScanPicture.TABLE_NAME,
						TableScanPicture.COLUMN_ID + "=" + pictureId, null);
			} else {
				rowsAffected = db.delete(TableScanPicture.TABLE_NAME,
						TableScanPicture.COLUMN_ID + "=" + pictureId + " AND ("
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
		case PICTURES:
			// Update all pictures, possible with parameters
			rowsAffected = db.update(TableScanPicture.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case PICTURE_ID:
			// Update one picture, possible with parameters
			String pictureId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableScanPicture.TABLE_NAME, values,
						TableScanPicture.COLUMN_ID + "=" + pictureId, null);
			} else {
				rowsAffected = db.update(TableScanPicture.TABLE_NAME, values,
						TableScanPicture.COLUMN_ID + "=" + pictureId + " AND ("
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
		case PICTURES:
		case PICTURE_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// The whole batch runs in one transaction. It is committed only if every insert returned a
		// positive row id; otherwise endTransaction rolls back all rows.
		db.beginTransaction();
		for (ContentValues value : values) {
			long pictureId = db.insert(TableScanPicture.TABLE_NAME, null, value);
			if (pictureId > 0)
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
	 * Allowed columns are those of ScanPicture. Repeating a valid column is accepted because the set
	 * collapses duplicates.
	 */
	private void checkColumns(String[] projection) {
		String[] available = { TableScanPicture.COLUMN_ID,
				TableScanPicture.COLUMN_TRANSACTIONTYPE, TableScanPicture.COLUMN_TMS,
				TableScanPicture.COLUMN_STF, TableScanPicture.COLUMN_PICTURE,
				TableScanPicture.COLUMN_SCANDATETIME, TableScanPicture.COLUMN_CHECKIN_CHECKOUT,
				TableScanPicture.COLUMN_TOO_EARLY_TOO_LATE };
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
