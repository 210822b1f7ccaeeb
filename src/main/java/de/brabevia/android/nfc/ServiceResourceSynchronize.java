package de.brabevia.android.nfc;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.request.RequestBookedResources;
import de.brabevia.android.downloader.request.RequestMyResources;
import de.brabevia.android.downloader.request.RequestStorageContent;
import de.brabevia.android.downloader.request.RequestSynchronizeResources;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseBookedResources;
import de.brabevia.android.downloader.response.ResponseMyResources;
import de.brabevia.android.downloader.response.ResponseStorageContent;
import de.brabevia.android.downloader.response.ResponseSynchronizeResources;
import de.brabevia.android.downloader.synchronize.ResourceSynchronizator;
import de.brabevia.android.models.ModelToPlanResource;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uploads the queued bookings and returns (to_plan_resources) in one request. Once the server
 * accepts them the rows are deleted, and the resources, users and storages its answer names are
 * downloaded again, so the local tables show the server's state.
 */
public class ServiceResourceSynchronize extends Worker {

	public ServiceResourceSynchronize(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public ListenableWorker.Result doWork() {
		ZLog.w("doWork start - synchronizing queued resource bookings");
		try {
			sendCachedResources();
			BrabeviaApplication.getSynchronizationHelper().onServiceFinished();
			return ListenableWorker.Result.success();
		} catch (Exception ex) {
			ZLog.e("Exception during doWork: " + ex.getMessage());
			return ListenableWorker.Result.failure();
		}
	}

	private void sendCachedResources() {
		final List<Long> ids = new ArrayList<Long>();
		List<ModelToPlanResource> resources = new ArrayList<ModelToPlanResource>();
		// available: _id, res_id, res_nfc, to_user, from_user, job_id, date_begin, date_end, count, storage
		Cursor cursor = getApplicationContext().getContentResolver().query(ProviderToPlanResource.CONTENT_URI,
				ProviderToPlanResource.available, null, null, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
			resources.add(new ModelToPlanResource(cursor.getInt(1), cursor.getString(2), cursor.getInt(4),
					cursor.getInt(3), cursor.getInt(8), new Date(cursor.getLong(6)), new Date(cursor.getLong(7)),
					cursor.getInt(5), cursor.getInt(9)));
		}
		cursor.close();
		ZLog.i("Found " + resources.size() + " queued resource bookings");

		if (resources.size() > 0) {
			final IDownloaderFactory factory = ((BrabeviaApplication) getApplicationContext()).getDownloaderFactory();
			factory.getSyncDownloader(new IDownloaderCallback<ResponseSynchronizeResources>() {
				@Override
				public void onDownloadSuccess(ResponseSynchronizeResources result) {
					for (Long id : ids) {
						getApplicationContext().getContentResolver().delete(
								ContentUris.withAppendedId(ProviderToPlanResource.CONTENT_URI, id), null, null);
					}
					// The answers are written to the local tables by the requests themselves.
					if (result.shouldSynchronizeMyRes()) {
						factory.getSyncDownloader(null, ResponseMyResources.class).download(new RequestMyResources(0));
					}
					if (result.getUsersToSynchronize() != null) {
						for (int user : result.getUsersToSynchronize()) {
							factory.getSyncDownloader(null, ResponseBookedResources.class).download(new RequestBookedResources(user));
						}
					}
					if (result.getStoragesToSynchronize() != null) {
						for (int storage : result.getStoragesToSynchronize()) {
							factory.getSyncDownloader(null, ResponseStorageContent.class).download(new RequestStorageContent(storage));
						}
					}
				}

				@Override
				public void onDownloadError(ResponseSynchronizeResources result) {
					ZLog.e("Resource synchronization failed: " + IHttpResponse.getErrorMessageForLog(result));
				}
			}, ResponseSynchronizeResources.class).download(new RequestSynchronizeResources(resources));
		}

		// Only an empty queue ends the synchronizer; failed rows wait for the next run.
		Cursor rest = getApplicationContext().getContentResolver().query(ProviderToPlanResource.CONTENT_URI,
				new String[]{"_id"}, null, null, null);
		boolean empty = !rest.moveToFirst();
		rest.close();
		if (empty) {
			BrabeviaApplication.getSynchronizationHelper().unregisterSynchronizer(new ResourceSynchronizator());
		}
	}
}
