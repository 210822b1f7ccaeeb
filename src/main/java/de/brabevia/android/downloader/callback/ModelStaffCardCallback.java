/*
 * Handles the server's answer to a staff-card history upload. Success needs no work. On error, the
 * card kept from the constructor is written to the local database and a ServiceNfcSynchronizator
 * is registered with the application's synchronization helper, so the card is held locally instead
 * of being dropped.
 */
package de.brabevia.android.downloader.callback;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.response.ResponseWriteStaffCardHistory;
import de.brabevia.android.downloader.synchronize.ServiceNfcSynchronizator;
import de.brabevia.android.models.ModelStaffCard;
import de.brabevia.android.writer.helpers.WriterDatabase;

public class ModelStaffCardCallback implements
		IDownloaderCallback<ResponseWriteStaffCardHistory> {

	private ModelStaffCard staffCard;

	public ModelStaffCardCallback(final ModelStaffCard staffCard) {
		this.staffCard = staffCard;
	}

	@Override
	public void onDownloadSuccess(final ResponseWriteStaffCardHistory response) {
		return;
	}

	@Override
	public void onDownloadError(final ResponseWriteStaffCardHistory response) {
		new WriterDatabase(BrabeviaApplication.getContext())
				.WriteStaffCard(staffCard);
		BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(
				new ServiceNfcSynchronizator());
	}
}
