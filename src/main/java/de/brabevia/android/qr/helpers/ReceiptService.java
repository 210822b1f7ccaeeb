/*
 * Performs the network work behind the receipt screens. It handles list requests and
 * receipt-creation requests from the bus, calls ReceiptApi, and posts result events back for the
 * presenters; its handlers run only while it is registered on the bus. Each direction has an
 * in-progress flag that is set when a creation starts and cleared in both create callbacks. While
 * a flag is set, list requests for that direction get an uploading-in-progress event instead of a
 * download. Failed list requests default to code -1. Failed creations report INTERNET_CONNECTION
 * for a null response, or CODE_UNKNOWN when there is no error or its code is 3 or below.
 */
package de.brabevia.android.qr.helpers;

import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.response.ResponseCreateReceipt;
import de.brabevia.android.downloader.response.ResponseReceiptResources;
import de.brabevia.android.qr.events.CreateSignatureEvent;
import de.brabevia.android.qr.events.GetReceiptResourcesEvent;
import de.brabevia.android.qr.events.InboundReceiptResourcesEvent;
import de.brabevia.android.qr.events.InboundReceiptResourcesFailEvent;
import de.brabevia.android.qr.events.InboundReceiptUploadingInProgress;
import de.brabevia.android.qr.events.OutboundReceiptResourcesEvent;
import de.brabevia.android.qr.events.OutboundReceiptResourcesFailEvent;
import de.brabevia.android.qr.events.OutboundReceiptUploadingInProgress;
import de.brabevia.android.qr.events.SignatureCreatedEvent;
import de.brabevia.android.qr.models.ModelReceiptResource;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ReceiptService  {

    public static final int RECEIPT_IN = 0;
    public static final int RECEIPT_OUT = 1;

    /**
     * Lets lint check that int values annotated with ReceiptType are one of these two constants;
     * SOURCE retention means the annotation is dropped after compiling.
     */
    @IntDef(value = { RECEIPT_IN,RECEIPT_OUT })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReceiptType {}

    private ReceiptApi api;

    /**
     * Set in onCreateSignatureEvent and cleared in both the success and error paths of the create
     * callbacks.
     */
    private boolean inboundUploadingInProgress;
    private boolean outboundUploadingInProgress;

    private Bus bus;

    public ReceiptService(ReceiptApi receiptApi,Bus bus){
        this.api = receiptApi;
        this.bus = bus;
    }

    @Subscribe
    public void onGetReceiptResourcesEvent(GetReceiptResourcesEvent event){
        // Any type other than 0 or 1 is ignored and nothing is posted, so the presenter keeps
        // showing its loading view.
        switch (event.getType()) {
            case RECEIPT_IN:
                downloadInboundResources(event.getUserId());
                break;
            case RECEIPT_OUT:
                downloadOutboundResources(event.getUserId());
                break;
        }

    }

    private void downloadInboundResources(int userId) {
        if(inboundUploadingInProgress){
            bus.post(new InboundReceiptUploadingInProgress());
            return;
        }
        IDownloaderCallback<ResponseReceiptResources> callback = new IDownloaderCallback<ResponseReceiptResources>() {

            @Override
            public void onDownloadSuccess(ResponseReceiptResources response) {
                bus.post(new InboundReceiptResourcesEvent(response.getResources()));
            }

            @Override
            public void onDownloadError(ResponseReceiptResources response) {
                // These defaults cover a null response and a response without an error object; the
                // presenter shows -1 as a connection error.
                int code = -1;
                String error = "Unknown";
                if(response != null){
                    if(response.getError() != null){
                        code = response.getError().getCode();
                        error = response.getError().getMessage();
                    }
                }
                bus.post(new InboundReceiptResourcesFailEvent(code,error));
            }
        };

        api.downloadInboundResources(userId,callback);
    }

    private void downloadOutboundResources(int userId) {
        if(outboundUploadingInProgress){
            bus.post(new OutboundReceiptUploadingInProgress());
            return;
        }
        IDownloaderCallback<ResponseReceiptResources> callback = new IDownloaderCallback<ResponseReceiptResources>() {

            @Override
            public void onDownloadSuccess(ResponseReceiptResources response) {
                bus.post(new OutboundReceiptResourcesEvent(response.getResources()));
            }

            @Override
            public void onDownloadError(ResponseReceiptResources response) {
                // Same defaults as the inbound error callback: -1 and "Unknown" unless the
                // response carries an error.
                int code = -1;
                String error = "Unknown";
                if(response != null){
                    if(response.getError() != null){
                        code = response.getError().getCode();
                        error = response.getError().getMessage();
                    }
                }
                bus.post(new OutboundReceiptResourcesFailEvent(code,error));
            }
        };

        api.downloadOutboundResources(userId,callback);
    }

    @Subscribe
    public void onCreateSignatureEvent(CreateSignatureEvent event){
        File file = null;
        // The image is checked only when no identification is given. With an identification, the
        // file stays null and is never used.
        if(TextUtils.isEmpty(event.getIdentification())) {
            if(TextUtils.isEmpty(event.getImagePath())){
                // Neither identification nor path is given, so this fails at once without touching
                // the in-progress flag.
                bus.post(new SignatureCreatedEvent(event.getType(),SignatureCreatedEvent.CODE_MISSING_IDENTIFICATION));
                return;
            }
            file = new File(event.getImagePath());
            if(!file.isFile()){
                bus.post(new SignatureCreatedEvent(event.getType(),SignatureCreatedEvent.CODE_NOT_A_FILE));
                return;
            }
        }
        switch (event.getType()) {
            case RECEIPT_IN:
                // The flag is set before the request, so list requests that arrive during the
                // upload get the in-progress event.
                inboundUploadingInProgress = true;
                createInReceipt(event.getUserId(),event.getResources(),event.getIdentification(), file);
                break;
            case RECEIPT_OUT:
                outboundUploadingInProgress = true;
                createOutReceipt(event.getUserId(),event.getResources(),event.getIdentification(), file);
                break;
        }
    }

    private void createInReceipt(int userId,List<ModelReceiptResource> resources,String identification,File signature) {
        IDownloaderCallback<ResponseCreateReceipt> callback = new IDownloaderCallback<ResponseCreateReceipt>() {
            @Override
            public void onDownloadSuccess(ResponseCreateReceipt response) {
                inboundUploadingInProgress = false;
                bus.post(new SignatureCreatedEvent(RECEIPT_IN));

            }

            @Override
            public void onDownloadError(ResponseCreateReceipt response) {
                inboundUploadingInProgress = false;
                int code;
                if(response == null){
                    code = SignatureCreatedEvent.INTERNET_CONNECTION;
                } else if(response.getError() != null && response.getError().getCode() > 3){
                    code = response.getError().getCode();
                } else {
                    code = SignatureCreatedEvent.CODE_UNKNOWN;
                }
                bus.post(new SignatureCreatedEvent(RECEIPT_IN,code));
            }
        };
        // An empty identification selects the signature-file variant, which uploads the image
        // after the receipt has been created.
        if(TextUtils.isEmpty(identification)) {
            api.createReceipt(RECEIPT_IN, userId, signature, resources, callback);
        } else {
            api.createReceipt(RECEIPT_IN, userId, identification, resources, callback);
        }
    }

    /**
     * Works like createInReceipt, but for RECEIPT_OUT and with its own flag.
     */
    private void createOutReceipt(int userId,List<ModelReceiptResource> resources,String identification,File signature) {
        IDownloaderCallback<ResponseCreateReceipt> callback = new IDownloaderCallback<ResponseCreateReceipt>() {
            @Override
            public void onDownloadSuccess(ResponseCreateReceipt response) {
                outboundUploadingInProgress = false;
                bus.post(new SignatureCreatedEvent(RECEIPT_OUT));
            }

            @Override
            public void onDownloadError(ResponseCreateReceipt response) {
                outboundUploadingInProgress = false;
                int code;
                if(response == null){
                    code = SignatureCreatedEvent.INTERNET_CONNECTION;
                } else if(response.getError() != null && response.getError().getCode() > 3){
                    code = response.getError().getCode();
                } else {
                    code = SignatureCreatedEvent.CODE_UNKNOWN;
                }
                bus.post(new SignatureCreatedEvent(RECEIPT_OUT,code));
            }
        };
        if(TextUtils.isEmpty(identification)) {
            api.createReceipt(RECEIPT_OUT, userId, signature, resources, callback);
        } else {
            api.createReceipt(RECEIPT_OUT, userId, identification, resources, callback);
        }
    }


}
