/*
 * Stores scan pictures in a local content provider, reads them back and starts their upload.
 * writeScanPicture inserts one row and stamps the new row id onto the model, and
 * writeScanPictureAndSync adds an immediate sync request after that insert. The two read methods
 * query the same provider URI, and saveLocalChangesToServer hands the stored rows to a background
 * service.
 */
package de.brabevia.android.writer.helpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.synchronize.ScanPictureSynchronizator;
import de.brabevia.android.models.ModelScanPicture;
import de.brabevia.android.writer.database.ProviderScanPicture;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class WriterScanPictures {
    private Context context;

    public WriterScanPictures(Context context) {
        this.context = context;
    }

    public void writeScanPicture(ModelScanPicture scanPicture) {

        ContentValues values = new ContentValues(4);
        values.put("transactionType", scanPicture.getScanType());
        values.put("picture", scanPicture.getPicture());
        values.put("tms", scanPicture.getTms());
        values.put("stf", scanPicture.getStf());
        values.put("scanDateTime", Long.valueOf(scanPicture.getScanTime()));
        // A missing check-in/check-out value is stored as SQL NULL, which getCachedScanPictures
        // turns back into null through its isNull test instead of reading zero.
        if (scanPicture.getCheckinCheckout() == null) {
            values.putNull("checkinCheckout");
        } else {
            values.put("checkinCheckout", scanPicture.getCheckinCheckout());
        }
        if (scanPicture.getTooEarlyTooLate() == null) {
            values.putNull("tooEarlyTooLate");
        } else {
            values.put("tooEarlyTooLate", scanPicture.getTooEarlyTooLate());
        }

        // The provider returns a URI whose last path segment is the new row id. parseId reads it,
        // so a URI ending in "/17" yields 17, and the value is narrowed to int before it becomes
        // the model's local id.
        Uri scanPictureUri = context.getContentResolver().insert(ProviderScanPicture.CONTENT_URI, values);
        int localId = (int) ContentUris.parseId(scanPictureUri);
        scanPicture.setLocalId(localId);
    }

    /**
     * Write scan picture and immediately trigger synchronization
     */
    public void writeScanPictureAndSync(ModelScanPicture scanPicture) {
        // The row is written first, so it exists and the model carries its local id before the
        // sync is requested.
        writeScanPicture(scanPicture);

        // Trigger immediate synchronization
        ZLog.i("Triggering immediate scan picture synchronization after saving scan");
        BrabeviaApplication.getSynchronizationHelper().triggerImmediateScanSync();
    }

    /**
     * Reads every row with no filter and no sort order, so rows come back in whatever order the
     * provider returns. Any exception is logged and swallowed, and the list built so far is
     * returned, which can be empty or partial.
     */
    public List<ModelScanPicture> getCachedScanPictures() {
        ZLog.i("WriterScanPictures: getCachedScanPictures called");
        List<ModelScanPicture> scanPictures = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderScanPicture.CONTENT_URI,
                    new String[]{"picture", "scanDateTime", "tms", "stf", "transactionType", "id", "checkinCheckout", "tooEarlyTooLate"},
                    null, null, null);

            // Column indexes are looked up once, before the loop, rather than for each row.
            int id_Picture = cursor.getColumnIndex("picture");
            int id_ScanDateTime = cursor.getColumnIndex("scanDateTime");
            int id_TMS = cursor.getColumnIndex("tms");
            int id_STF = cursor.getColumnIndex("stf");
            int id_Trans_Type = cursor.getColumnIndex("transactionType");
            int id_id = cursor.getColumnIndex("id");
            int id_CheckinCheckout = cursor.getColumnIndex("checkinCheckout");
            int id_TooEarlyTooLate = cursor.getColumnIndex("tooEarlyTooLate");

            while (cursor.moveToNext()) {
                // The constructor takes its arguments in a different order than the projection
                // lists the columns, so the two must be kept in step when either changes.
                ModelScanPicture scanPicture = new ModelScanPicture(
                        cursor.getLong(id_ScanDateTime),
                        cursor.getBlob(id_Picture),
                        cursor.getString(id_Trans_Type),
                        Integer.valueOf(cursor.getInt(id_TMS)),
                        cursor.getString(id_STF),
                        cursor.getInt(id_id),
                        cursor.isNull(id_CheckinCheckout) ? null : Integer.valueOf(cursor.getInt(id_CheckinCheckout)),
                        cursor.isNull(id_TooEarlyTooLate) ? null : Integer.valueOf(cursor.getInt(id_TooEarlyTooLate)));
                scanPictures.add(scanPicture);
            }
            cursor.close();
            ZLog.i("WriterScanPictures: getCachedScanPictures found " + scanPictures.size() + " pictures");
        } catch (Exception e) {
            ZLog.e("WriterScanPictures: Error in getCachedScanPictures: " + e.getMessage());
        } finally {
            // This closes the cursor only on the exception path, because the normal path has
            // already closed it at the end of the try block.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return scanPictures;
    }

    /**
     * Only the id column is fetched. moveToFirst is false for an empty result, so a table with no
     * rows yields false.
     */
    public boolean hasCachedScanPictures() {
        Cursor cursor = context.getContentResolver().query(ProviderScanPicture.CONTENT_URI,
                new String[]{"id"},
                null, null, null);
        boolean hasCache = cursor.moveToFirst();
        cursor.close();
        return hasCache;
    }

    /**
     * Starts ScanPictureSynchronizator as a service through an explicit intent, instead of going
     * through the synchronization helper that writeScanPictureAndSync uses.
     */
    public void saveLocalChangesToServer() {
        Intent intent = new Intent(context, ScanPictureSynchronizator.class);
        context.startService(intent);
    }
}
