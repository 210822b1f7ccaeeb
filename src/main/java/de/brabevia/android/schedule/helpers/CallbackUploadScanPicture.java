/*
 * Receives the result of a scan-picture upload and keeps the last response. On error it hands the
 * same picture model to WriterScanPictures to be written and synced again. isSuccess is false
 * until a callback has arrived, and true only when the stored response reports success itself.
 */
package de.brabevia.android.schedule.helpers;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.response.ResponseScanPicture;
import de.brabevia.android.models.ModelScanPicture;
import de.brabevia.android.writer.helpers.WriterScanPictures;

public class CallbackUploadScanPicture implements IDownloaderCallback<ResponseScanPicture>
{
    private ModelScanPicture _model;
    private ResponseScanPicture response;

    public CallbackUploadScanPicture(ModelScanPicture model)
    {
        _model = model;
    }

    @Override
    public void onDownloadSuccess(ResponseScanPicture responseScanPicture)
    {
        response = responseScanPicture;
    }

    @Override
    public void onDownloadError(ResponseScanPicture responseScanPicture)
    {
        response = responseScanPicture;
        WriterScanPictures writer = new WriterScanPictures(BrabeviaApplication.getContext());
        writer.writeScanPictureAndSync(_model);
    }

    public boolean isSuccess()
    {
        return response != null && response.isSuccess();
    }
}
