/*
 * A WorkManager worker that uploads every cached scan picture, one at a time, through a
 * synchronous downloader. It deletes each picture's local row after a successful upload. If the
 * cache is empty, it unregisters the synchronizer and uploads nothing. Each picture gets its own
 * callback and downloader, and the callback captures that picture, so no state is shared between
 * uploads. A normal return reports completion to the synchronization helper; an exception makes
 * the work fail.
 */
package de.brabevia.android.writer;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestUploadScanPicture;
import de.brabevia.android.downloader.response.ResponseScanPicture;
import de.brabevia.android.downloader.synchronize.ScanPictureSynchronizator;
import de.brabevia.android.models.ModelScanPicture;
import de.brabevia.android.writer.database.ProviderScanPicture;
import de.brabevia.android.writer.helpers.WriterScanPictures;
import de.brabevia.zlog.ZLog;

import java.util.List;

public class ServiceScanPictureSynchornize extends Worker {

	public ServiceScanPictureSynchornize(Context context, WorkerParameters params) {
		super(context, params);
		ZLog.i("Constructor called with context=" + context.getClass().getSimpleName());
	}

	@Override
	public ListenableWorker.Result doWork() {
		ZLog.w("doWork start - beginning synchronization of scan pictures");
		
		try {
			// If this throws, onServiceFinished is skipped and the worker returns failure.
			sendCachedStaffCardHistoryEntries();
			
			ZLog.i("Scan pictures synchronization completed successfully");
			BrabeviaApplication.getSynchronizationHelper().onServiceFinished();
			ZLog.w("doWork finish - synchronization service completed");
			
			return ListenableWorker.Result.success();
		} catch (Exception ex) {
			ZLog.e("Exception during doWork: " + ex.getMessage());
			return ListenableWorker.Result.failure();
		}
	}

	private void sendCachedStaffCardHistoryEntries() {		
		ZLog.i("sendCachedStaffCardHistoryEntries - starting to process cached scan pictures");
		
		WriterScanPictures db = new WriterScanPictures(getApplicationContext());
		List<ModelScanPicture> scanPictures = db.getCachedScanPictures();
		ZLog.i("Found " + scanPictures.size() + " scan pictures to synchronize");

		// Unregistration happens only on a run that finds the cache already empty. After a run
		// that uploads every picture, the synchronizer stays registered until the next run finds
		// nothing.
		if(scanPictures.size() == 0) {
			ZLog.i("No scan pictures to synchronize, unregistering synchronizer");
			BrabeviaApplication.getSynchronizationHelper().unregisterSynchronizer(new ScanPictureSynchronizator());
			return;
		}

		for(final ModelScanPicture scanPicture : scanPictures) {
			ZLog.i("Processing scan picture with local ID=" + scanPicture.getLocalId() + 
					", scanType=" + scanPicture.getScanType() + 
					", tms=" + scanPicture.getTms() + 
					", stf=" + (scanPicture.getStf() != null ? scanPicture.getStf() : "null"));
			// The callback captures this loop's final scanPicture, so its success handler deletes
			// exactly the row that was uploaded.
			final IDownloaderCallback<ResponseScanPicture> callback = new IDownloaderCallback<ResponseScanPicture>(){
					
				@Override
				public void onDownloadSuccess(ResponseScanPicture result) {
					int localId = scanPicture.getLocalId();
					ZLog.i("Upload successful for scan picture local_ID=" + localId + ", server_ID=" + result.getId());
					
					Uri row = ContentUris.withAppendedId(ProviderScanPicture.CONTENT_URI, localId);
					// delete returns the number of rows removed. Zero means no row matched the
					// local id.
					int id = getApplicationContext().getContentResolver().delete(row, null, null);
					
					if(id > 0) {
						ZLog.i("Successfully deleted scan picture from local database, local_ID=" + localId);
					} else {
						ZLog.e("WARNING: Failed to delete scan picture local_ID=" + localId + " from database");
					}
				}

				@Override
				public void onDownloadError(ResponseScanPicture result) {
					// A null response is logged as an unknown error. The picture's row stays
					// cached for the next run.
					ZLog.e("Upload failed for scan picture local_ID=" + scanPicture.getLocalId() + 
							": " + (result != null ? (Object) result.getError() : "Unknown error"));
				}
			};

			// A new downloader is created for each picture, bound to that picture's callback.
			IDownloader<ResponseScanPicture> downloader = ((BrabeviaApplication)getApplicationContext()).getDownloaderFactory().
				getSyncDownloader(callback, ResponseScanPicture.class);
			downloader.download(new RequestUploadScanPicture(scanPicture));
		}		
	}	
}
