/*
 * On the IntentService worker thread, downloads the job list and then the user's resources from
 * the server, but only when the job provider returns no rows for the ProviderJob.available
 * projection. Both requests use synchronous downloaders from the application's factory and run one
 * after the other. Their callbacks only log, or do nothing at all.
 */
package de.brabevia.android.nfc;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestFindJob;
import de.brabevia.android.downloader.request.RequestMyResources;
import de.brabevia.android.downloader.response.ResponseFindJobs;
import de.brabevia.android.downloader.response.ResponseMyResources;
import de.brabevia.android.nfc.database.ProviderJob;
import de.brabevia.zlog.ZLog;

public class ServiceOnNewLogin extends IntentService {

	public final static String LOG = "ServiceOnNewLogin";

	public ServiceOnNewLogin() {
		super("ServiceOnNewLogin");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Any stored job row skips both downloads, including the resources update.
		if( shouldStartDownload() ) {

			ZLog.e("start getting jobs");
			getAvailableJobsFromServer();

			updateMyResources();

		} else {
			ZLog.e("there is no need to get jobs from server");
		}
	}

	/**
	 * Returns false as soon as the query yields a first row and true when it is empty. The cursor
	 * is closed on both paths.
	 */
	private boolean shouldStartDownload() {
		Cursor cursor = getContentResolver().query(ProviderJob.CONTENT_URI, ProviderJob.available, null, null, null );

		if( cursor.moveToFirst() ) {
			cursor.close();
			return false;
		}

		cursor.close();
		return true;
	}

	private void getAvailableJobsFromServer() {

		BrabeviaApplication app = (BrabeviaApplication) getApplication();
        // onHandleIntent already runs off the main thread, so the synchronous downloader is used
        // here, where NfcFragment uses an asynchronous one.
        IDownloader<ResponseFindJobs> sync = app.getDownloaderFactory().getSyncDownloader(jobDownloaderCallback, ResponseFindJobs.class);
		// RequestFindJob
		sync.download(new RequestFindJob("", ""));
	}

    private void updateMyResources() {
        // download all resources of the user
        BrabeviaApplication app = (BrabeviaApplication) getApplication();
        IDownloader<ResponseMyResources> syncMyResources = app.getDownloaderFactory().getSyncDownloader(updateMyResourcesCallback, ResponseMyResources.class);
        // Job id 0, the same value NfcFragment sends when no job is selected.
        syncMyResources.download(new RequestMyResources(0));
    }

	/**
	 * Success and error are only logged; nothing else here reacts to the job download's outcome.
	 */
	private IDownloaderCallback<ResponseFindJobs> jobDownloaderCallback = new IDownloaderCallback<ResponseFindJobs>() {

		@Override
		public void onDownloadSuccess( ResponseFindJobs object ) {
			ZLog.e("onSuccess");
		}

		@Override
		public void onDownloadError( ResponseFindJobs object ) {
			ZLog.e("onError");
		}
	};

    private IDownloaderCallback<ResponseMyResources> updateMyResourcesCallback = new IDownloaderCallback<ResponseMyResources>() {

        @Override
        public void onDownloadSuccess( ResponseMyResources object ) {
            ZLog.e("update my resources success");
        }

        @Override
        public void onDownloadError( ResponseMyResources object ) {
        }
    };

}
