/*
 * Drives one receipt screen, inbound or outbound according to its type, between a ReceiptFragment
 * and the event bus. It registers on the bus when the view is created, requests the resource list,
 * and then reacts to list, failure, uploading-in-progress and signature-result events. Each
 * handler checks its type because every registered subscriber receives each posted event.
 * Signature requests are checked here before anything is posted. After a valid request the list is
 * cleared, an uploading view is shown and a CreateSignatureEvent is posted; the result event then
 * shows a message and triggers a new list request.
 */
package de.brabevia.android.qr.helpers;

import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.R;
import de.brabevia.android.qr.ReceiptFragment;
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
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiptPresenter  {


    private ReceiptFragment parent;
    private int type;

    private Bus bus;

    private int userId;
    public ReceiptPresenter(ReceiptFragment parent,int receiptType,int userId,Bus bus) {
        this.type = receiptType;
        this.parent = parent;
        this.bus = bus;
        this.userId = userId;
    }

    /**
     * Pair with onDestroyView. When restored is true, only registration happens: no loading view
     * is shown and no data is requested.
     */
    public void onViewCreated(boolean restored) {
        bus.register(this);
        if(!restored) {
            parent.showLoadingView();
            bus.post(new GetReceiptResourcesEvent(userId,type));
        }
    }


    public void onDestroyView() {
        // Otto throws IllegalArgumentException when unregistering an object that is not
        // registered, so the exception is caught rather than crashing the teardown.
        try {
            bus.unregister(this);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onInboundResourceReceiptEvent(InboundReceiptResourcesEvent event) {
        if(type != ReceiptService.RECEIPT_IN){
            return;
        }
        parent.setData(event.getResources());
        parent.hideLoadingView();
        // An empty list shows the no-items info. Otherwise the info is hidden explicitly, so an
        // earlier empty state does not linger after new data arrives.
        if(event.getResources().size() == 0){
            parent.showNoItemsInfo(true);
        } else {
            parent.showNoItemsInfo(false);
        }
    }

    @Subscribe
    public void onOutboundResourceReceiptEvent(OutboundReceiptResourcesEvent event) {
        if(type != ReceiptService.RECEIPT_OUT){
            return;
        }
        parent.setData(event.getResources());
        parent.hideLoadingView();
        if(event.getResources().size() == 0){
            parent.showNoItemsInfo(true);
        } else {
            parent.showNoItemsInfo(false);
        }
    }

    @Subscribe
    public void onInboundResourceReceiptFailEvent(InboundReceiptResourcesFailEvent event) {
        if(type == ReceiptService.RECEIPT_OUT){
            return;
        }
        int message;
        // The service uses -1 when no server error was given, and it is shown here as a connection
        // error. Code 4 shows employee not found. Any other code, such as 7, falls to the unknown
        // message.
        switch (event.getCode()) {
            case -1:
                message = R.string.error_connection;
                break;
            case 4:
                message = R.string.error_empl_notfound;
                break;
            default:
                message = R.string.error_unknown;
        }
        parent.showErrorView(message);
        parent.hideLoadingView();
    }

    @Subscribe
    public void onOutboundResourceReceiptFailEvent(OutboundReceiptResourcesFailEvent event) {
        if(type == ReceiptService.RECEIPT_IN){
            return;
        }
        int message;
        switch (event.getCode()) {
            case -1:
                message = R.string.error_connection;
                break;
            case 4:
                message = R.string.error_empl_notfound;
                break;
            default:
                message = R.string.error_unknown;
        }

        parent.showErrorView(message);
        parent.hideLoadingView();
    }



    @Subscribe
    public void onInboundReceiptUploadingInProgress(InboundReceiptUploadingInProgress event){
        if(type != ReceiptService.RECEIPT_IN){
            return;
        }
        parent.hideLoadingView();
        // Hides the action button while an earlier upload of this type is still running, so the
        // signature step cannot be opened again from it.
        parent.setFabVisibility(View.GONE);
        parent.showUploadingView();
    }

    @Subscribe
    public void onOutboundReceiptUploadingInProgress(OutboundReceiptUploadingInProgress event){
        if(type != ReceiptService.RECEIPT_OUT){
            return;
        }
        parent.hideLoadingView();
        parent.setFabVisibility(View.GONE);
        parent.showUploadingView();
    }

    @Subscribe
    public void onSignatureCreatedEvent(SignatureCreatedEvent event) {
        // Each event carries its receipt type, so this single handler serves both directions.
        if(event.getType() != type){
            return;
        }

        parent.hideUploadingView();
        if(event.isSuccess()){
            parent.showSuccessInfo();
        } else {
            // unknown codes show no error
            switch (event.getCode()) {
                // INTERNET_CONNECTION is 0, which the service sets when the create response is
                // null.
                case SignatureCreatedEvent.INTERNET_CONNECTION:
                    parent.showErrorView(R.string.error_connection);
                    break;
                case SignatureCreatedEvent.CODE_NOT_A_FILE:
                    parent.showErrorView(R.string.qr_receipts_no_file);
                    break;
                case SignatureCreatedEvent.CODE_WRONG_IDENTIFICATION:
                    parent.showErrorView(R.string.qr_receipts_no_identification);
                    break;
                // These codes share the generic message.
                case SignatureCreatedEvent.CODE_UNKNOWN:
                case SignatureCreatedEvent.CODE_ERROR_RECEIPT:
                case SignatureCreatedEvent.CODE_MISSING_IDENTIFICATION:
                case SignatureCreatedEvent.CODE_WRONG_USER:
                    parent.showErrorView(R.string.error_unknown);
                    break;
                case SignatureCreatedEvent.CODE_SIGNATURE_FAILED:
                    parent.showErrorView(R.string.qr_receipts_signature_failed);
                    break;
                default:
                    break;
            }
        }
        // The list is reloaded whatever the result. The service clears or never sets its
        // in-progress flag before posting this event, so this request leads to a real download.
        parent.showLoadingView();
        bus.post(new GetReceiptResourcesEvent(userId,type));
    }


    /**
     * With nothing selected the button is hidden instead of opening the signature step.
     */
    public void onFabClicked(List<ModelReceiptResource> resources) {
        if(resources.size() > 0){
            parent.startSignatureActivity();
        } else {
            parent.setFabVisibility(View.GONE);
        }
    }

    /**
     * Checks in this order: a non-empty selection, a non-empty path, then that the path is an
     * existing regular file. The first check that fails shows its message, and nothing is posted.
     */
    public void createSignatureWithImage(List<ModelReceiptResource> resources, String signaturePath) {
        if(resources.size() == 0){
            parent.showErrorView(R.string.qr_receipts_no_items_selected);
        } else if(TextUtils.isEmpty(signaturePath)) {
            parent.showErrorView(R.string.qr_receipts_wrong_image_path);
        }  else {
            File file = new File(signaturePath);
            if(file.isFile()) {
                // Empties the shown list and hides the button before posting, so the submitted
                // items are no longer shown or selectable while the request runs.
                parent.setData(new ArrayList<ModelReceiptResource>());
                parent.setFabVisibility(View.GONE);
                parent.showUploadingView();
                // Passes a null identification, which makes the service use the image path.
                bus.post(new CreateSignatureEvent(type, resources, null, signaturePath,userId));
                ZLog.e("Creating event");
            } else {
                parent.showErrorView(R.string.qr_receipts_wrong_image_path);
            }
        }
    }

    public void createSignatureWithIdentification(List<ModelReceiptResource> resources, String identification) {
        if(resources.size() == 0){
            parent.showErrorView(R.string.qr_receipts_no_items_selected);
        } else if(TextUtils.isEmpty(identification)) {
            parent.showErrorView(R.string.qr_receipts_incorrect_identification);
        }  else {
            parent.setData(new ArrayList<ModelReceiptResource>());
            parent.setFabVisibility(View.GONE);
            parent.showUploadingView();
            // Passes a null imagePath; the service ignores it because the identification is
            // non-empty.
            bus.post(new CreateSignatureEvent(type, resources, identification, null,userId));
            ZLog.e("Creating event");
        }
    }

    /**
     * Posts the request without showing the loading view, unlike onViewCreated.
     */
    public void refreshData() {
        bus.post(new GetReceiptResourcesEvent(userId,type));
    }

}
