/*
 * Wraps the downloader factory into receipt calls: fetching inbound or outbound resources for a
 * user, and creating a receipt by identification or by signature image. The image path runs in two
 * stages. The create request goes first, and only when it succeeds does ReceiptFileCallback start
 * a SignatureUploader thread that posts the image for the returned receipt id. The caller's
 * callback hears of success only after that upload. Upload results are handed back through a
 * Handler, so the caller's callback runs on the thread that built the uploader rather than on the
 * upload thread.
 */
package de.brabevia.android.qr.helpers;

import android.os.Handler;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.ImageUploader;
import de.brabevia.android.downloader.ModelHttpError;
import de.brabevia.android.downloader.request.RequestCreateReceipt;
import de.brabevia.android.downloader.request.RequestReceiptResources;
import de.brabevia.android.downloader.request.RequestUploadSignature;
import de.brabevia.android.downloader.response.ResponseCreateReceipt;
import de.brabevia.android.downloader.response.ResponseReceiptResources;
import de.brabevia.android.qr.events.SignatureCreatedEvent;
import de.brabevia.android.qr.models.ModelReceiptResource;

import java.io.File;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class ReceiptApi {

    private IDownloaderFactory downloaderFactory;

    public ReceiptApi(IDownloaderFactory downloaderFactory){
        this.downloaderFactory = downloaderFactory;
    }

    public void downloadInboundResources(int userId,IDownloaderCallback<ResponseReceiptResources> callback){
        // The second argument selects the direction: 0 here for inbound and 1 below for outbound,
        // matching ReceiptService.RECEIPT_IN and RECEIPT_OUT.
        RequestReceiptResources request = new RequestReceiptResources(userId,0);
        downloaderFactory.getAsyncDownloader(callback, ResponseReceiptResources.class).download(request);
    }

    public void downloadOutboundResources(int userId,IDownloaderCallback<ResponseReceiptResources> callback){
        RequestReceiptResources request = new RequestReceiptResources(userId,1);
        downloaderFactory.getAsyncDownloader(callback, ResponseReceiptResources.class).download(request);
    }

    /**
     * Signature variant: the caller's callback is wrapped so the image upload happens between the
     * create response and the caller being told. The signature must be non-null because its path
     * is read right away.
     */
    public void createReceipt(int type,int userId,File signature,List<ModelReceiptResource> resources,IDownloaderCallback<ResponseCreateReceipt> callback){
        ReceiptFileCallback fileCallback = new ReceiptFileCallback(callback,signature.getAbsolutePath());
        RequestCreateReceipt request = new RequestCreateReceipt(type,userId,resources);
        downloaderFactory.getAsyncDownloader(fileCallback, ResponseCreateReceipt.class).download(request);
    }

    /**
     * Identification variant: there is no upload step, and the caller's callback receives the
     * create response directly.
     */
    public void createReceipt(int type,int userId,String identification,List<ModelReceiptResource> resources,IDownloaderCallback<ResponseCreateReceipt> callback){
        RequestCreateReceipt request = new RequestCreateReceipt(type,userId,identification,resources);
        downloaderFactory.getAsyncDownloader(callback, ResponseCreateReceipt.class).download(request);
    }

    /**
     * Chains the signature upload onto a successful create response; create errors pass through to
     * the wrapped callback unchanged.
     */
    public static class ReceiptFileCallback implements IDownloaderCallback<ResponseCreateReceipt> {



        private IDownloaderCallback<ResponseCreateReceipt> callback;
        private  String filePath;
        public ReceiptFileCallback(IDownloaderCallback<ResponseCreateReceipt> callback,String filePath) {
            this.callback = callback;
            this.filePath = filePath;
        }

        @Override
        public void onDownloadSuccess(ResponseCreateReceipt response) {
            // The upload request targets the receipt id the server just returned, so it can only
            // be built once the create call has succeeded.
            RequestUploadSignature signatureRequest = new RequestUploadSignature(response.getId());
            SignatureUploader uploader = new SignatureUploader(callback, response,signatureRequest.createRequest(),filePath);
            // Starts the upload on a new thread instead of running it inside this callback.
            new Thread(uploader).start();
        }

        @Override
        public void onDownloadError(ResponseCreateReceipt response) {
            callback.onDownloadError(response);
        }
    }

    public static class SignatureUploader  implements Runnable {

        /**
         * Created in the constructor, so it posts to the Looper of the constructing thread; that
         * thread must have a Looper, or the Handler constructor throws.
         */
        private Handler handler = new Handler();
        private IDownloaderCallback<ResponseCreateReceipt> callback;
        private ResponseCreateReceipt response;
        private String filePath;
        private HttpPost post;

        public SignatureUploader(IDownloaderCallback<ResponseCreateReceipt> callback, ResponseCreateReceipt response,HttpPost post,String filePath) {
            this.callback = callback;
            this.response = response;
            this.filePath = filePath;
            this.post = post;
        }


        @Override
        public void run() {
            ImageUploader uploader = new ImageUploader(post,filePath);
            try {
                // A false return and a NoFileException lead to the same result: a
                // CODE_SIGNATURE_FAILED error on the response. ReceiptService passes this code on
                // because 12 is above 3.
                if (uploader.upload()) {
                    // The callback is posted back through the handler instead of being called from
                    // this worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadSuccess(response);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            response.setError(new ModelHttpError(SignatureCreatedEvent.CODE_SIGNATURE_FAILED,"Signature not uploaded"));
                            callback.onDownloadError(response);
                        }
                    });
                }

            } catch (ImageUploader.NoFileException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        response.setError(new ModelHttpError(SignatureCreatedEvent.CODE_SIGNATURE_FAILED,"Signature not uploaded"));
                        callback.onDownloadError(response);
                    }
                });

            }
        }

    }
}
