/*
 * A WorkManager worker that uploads each cached staff card history entry through a synchronous
 * downloader. It deletes the local row for every upload that succeeds. All requests share one
 * callback, which learns the row to delete from currentlySyncedId; the loop sets that field just
 * before each request. After the pass it queries the cache again and unregisters the synchronizer
 * once nothing is left. Finally it reports completion to the synchronization helper.
 */
package de.brabevia.android.writer;

import android.content.ContentUris;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestWriteStaffCardHistory;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseWriteStaffCardHistory;
import de.brabevia.android.downloader.synchronize.ServiceNfcSynchronizator;
import de.brabevia.android.models.ModelStaffCard;
import de.brabevia.android.writer.database.ProviderStaffCard;
import de.brabevia.android.writer.helpers.WriterDatabase;
import de.brabevia.zlog.ZLog;

import java.util.List;

public class ServiceNfcSynchronize extends Worker {

	/**
	 * The callback reads this field, so it names the right row only if the callback runs before
	 * the loop moves on to the next card.
	 */
	private int currentlySyncedId;
	private IDownloaderCallback<ResponseWriteStaffCardHistory> synchCallback;
	
	public ServiceNfcSynchronize(Context context, WorkerParameters params) {
		super(context, params);
		ZLog.i("Constructor called with context=" + context.getClass().getSimpleName());
		
		synchCallback = new IDownloaderCallback<ResponseWriteStaffCardHistory>() {
			@Override
			public void onDownloadSuccess(ResponseWriteStaffCardHistory result) {
				ZLog.w("onDownloadSuccess for staff card ID="+currentlySyncedId);
				// The row URI is the provider URI with the local id appended, so only that one
				// entry is deleted.
				getApplicationContext().getContentResolver().delete(
						ContentUris.withAppendedId(ProviderStaffCard.CONTENT_URI, currentlySyncedId), null, null);
				ZLog.i("Deleted successfully synchronized staff card from local database, ID=" + currentlySyncedId);
			}
			
			@Override
			public void onDownloadError(ResponseWriteStaffCardHistory result) {
				// A failed upload leaves the row in place, so the entry is picked up again on a
				// later run.
				ZLog.e("onDownloadError for staff card ID="+currentlySyncedId+", error: "+IHttpResponse.getErrorMessageForLog(result));
			}
		};
	}

	@Override
	public ListenableWorker.Result doWork() {
		ZLog.w("doWork start - beginning synchronization of staff card history entries");
		
		try {
			// Any exception thrown during the pass skips onServiceFinished and returns failure.
			sendCachedStaffCardHistoryEntries();
			
			ZLog.i("Staff card history entries synchronization completed successfully");
			BrabeviaApplication.getSynchronizationHelper().onServiceFinished();
			ZLog.w("doWork finish - synchronization service completed");
			
			return ListenableWorker.Result.success();
		} catch (Exception ex) {
			ZLog.e("Exception during doWork: " + ex.getMessage());
			return ListenableWorker.Result.failure();
		}
	}

	private void sendCachedStaffCardHistoryEntries() {		
		ZLog.i("sendCachedStaffCardHistoryEntries - starting to process cached entries");
		
		WriterDatabase db = new WriterDatabase(getApplicationContext());
		// One downloader and one callback are reused for every entry in the loop.
		IDownloader<ResponseWriteStaffCardHistory> downloader = ((BrabeviaApplication)getApplicationContext()).getDownloaderFactory().
			getSyncDownloader(synchCallback, ResponseWriteStaffCardHistory.class);
		
		List<ModelStaffCard> staffCards = db.getCachedStaffCards();
		ZLog.i("Found " + staffCards.size() + " staff cards to synchronize");
		
		for(ModelStaffCard staffCard : staffCards) {
			currentlySyncedId = staffCard.getLocalId();
			ZLog.i("Processing staff card with local ID=" + currentlySyncedId);
			downloader.download(new RequestWriteStaffCardHistory(staffCard));
		}

		// The cache is queried again after the loop, so this counts only the entries that no
		// success callback deleted. Zero means every entry was uploaded.
		if(db.getCachedStaffCards().size() == 0) {
			ZLog.i("No staff cards to synchronize, unregistering synchronizer");
			BrabeviaApplication.getSynchronizationHelper().unregisterSynchronizer(new ServiceNfcSynchronizator());
		} else {
			// Queries the cache a third time just to log the remaining count.
			ZLog.i(db.getCachedStaffCards().size() + " staff cards remain for future synchronization");
		}
	}	
}
