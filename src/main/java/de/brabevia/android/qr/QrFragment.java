/*
 * Books resources out of a selected storage for a selected worker and returns them, starting from
 * QR scans, NFC ids, list taps and a number picker. A button, tap or NFC choice sets lastAction.
 * onItemScanned then either fetches the storage quantity before booking or checks the listed open
 * amount before returning, and onNumberSelected finishes the pending action for scannedId.
 * Downloader callbacks update the shared list, the notReturnedItems total, the local storage
 * content table and one shared progress dialog, and onDestroy cancels any downloader still set.
 * setWorker and setStorage must be called first, since the requests and the initial list load read
 * their ids.
 */
package de.brabevia.android.qr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestBookResource;
import de.brabevia.android.downloader.request.RequestBookedResources;
import de.brabevia.android.downloader.request.RequestResourceInformation;
import de.brabevia.android.downloader.request.RequestResourceQuantityInStorage;
import de.brabevia.android.downloader.request.RequestReturnResource;
import de.brabevia.android.downloader.response.ResponseBookResource;
import de.brabevia.android.downloader.response.ResponseBookedResources;
import de.brabevia.android.downloader.response.ResponseResourceInformation;
import de.brabevia.android.downloader.response.ResponseResourceQuantityInStorage;
import de.brabevia.android.downloader.response.ResponseReturnResource;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderStorageContent;
import de.brabevia.android.qr.helpers.ResourceAdapter;
import de.brabevia.android.qr.models.ModelQrItem;
import de.brabevia.android.qr.models.ModelStorage;
import de.brabevia.android.qr.picker.DialogPicker;
import de.brabevia.android.qr.picker.IPickerListener;
import de.brabevia.android.util.AnimationHelper;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Implements IPickerListener so the DialogPicker opened by showNumberPicker can report the chosen
 * amount back through onNumberSelected or onCancel.
 */
public class QrFragment extends Fragment implements IPickerListener {

    /**
     * Bundle key for lastAction, which is the only value this fragment writes to its saved state.
     */
    private final static String SAVE_ACTION = "de.brabevia.android.last_action";

    /**
     * Worker whose bookings are loaded and who is named on every book and return request. It is
     * set via setWorker and read without a null check.
     */
    private ModelWorker selectedWorker;
    /**
     * Storage that bookings draw from and returns go back to. Its id also keys the rows of the
     * local storage content table.
     */
    private ModelStorage selectedStorage;
    private Vibrator vibrator;
    /**
     * One progress dialog shared by all requests. Each new request overwrites this reference, and
     * the callbacks dismiss whatever it currently points to.
     */
    private ProgressDialog progDialog;

    private Button qrButton;
    private Button qrReturn;
    /**
     * Sum of counts over list entries whose end date time is 0. It is rebuilt on each list load
     * and adjusted by book and return replies. It decides whether the return button shows and
     * whether an NFC id asks the user to choose between booking and returning.
     */
    private int notReturnedItems;
    private ListView scannedList;
    /**
     * Same instance the adapter displays. It is changed in place and followed by
     * notifyDataSetChanged, so replacing it after onCreateView would detach it from the list view.
     */
    private List<ModelPlanedResource> scannedItems;
    private SwipeRefreshLayout refLayout;
    private View bottomLayout;
    private View buttonSeparator;
    private LinearLayout loadingLayout;

    private IDownloaderCallback<ResponseBookResource> bookCallback;
    private IDownloaderCallback<ResponseBookedResources> planedCallback;
    private IDownloaderCallback<ResponseReturnResource> returnCallback;
    private IDownloaderCallback<ResponseResourceQuantityInStorage> storageQuantityCallback;
    private IDownloaderCallback<ResponseResourceInformation> resourceInformationCallback;

    /**
     * Each downloader field holds the request in progress. Most are cleared when their reply
     * arrives or their dialog is cancelled, and onDestroy cancels any still set.
     */
    private IDownloader<ResponseBookResource> bookDownloader;
    private IDownloader<ResponseBookedResources> planedDownloader;
    private IDownloader<ResponseReturnResource> returnDownloader;
    private IDownloader<ResponseResourceQuantityInStorage> storageQuantityDownloader;
    private IDownloader<ResponseResourceInformation> resourceInformationDownloader;

    /**
     * Decides whether the next scan result, NFC id or picked number books or returns. It is set by
     * the buttons, list taps and the NFC dialog before the id arrives.
     */
    private ACTION lastAction;
    /**
     * Resource id of the pending action, stored by onItemScanned and onItemClicked so that
     * onNumberSelected and the return confirmation dialog can use it later.
     */
    private int scannedId;

    // WICHTIG: Muss vor onStart registriert werden
    private final ActivityResultLauncher<ScanOptions> _barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // Null contents mean no code was delivered, so nothing happens.
                if (result.getContents() != null) {
                    String contents = result.getContents();
                    try {
                        // Parsing the scanned text may throw NumberFormatException, which is
                        // caught below and shown as a bad-code toast.
                        ModelQrItem item = new ModelQrItem(contents);
                        // Pr체fen ob serial number gesetzt wurde
                        if (item.getId() < 0 && item.getSerialNumber() != null) {
                            // A negative id with a serial number means the code carries only a
                            // serial. The server resolves it to a resource id, and
                            // resourceInformationCallback then continues through onItemScanned.
                            progDialog = UiHelper.createProgressDialog(getActivity(), R.string.qr_dialog_processing);
                            progDialog.show();
                            resourceInformationDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(resourceInformationCallback, ResponseResourceInformation.class);
                            resourceInformationDownloader.download(new RequestResourceInformation(-1, null, item.getSerialNumber()));
                        } else {
                            // Codes that carry an id go straight into the book or return flow
                            // chosen by lastAction.
                            onItemScanned(item.getId());
                        }
                    } catch (NumberFormatException e) {
                        ZLog.e(e.getMessage());
                        UiHelper.createErrorToast(getActivity(), R.string.qr_bad_code);
                    }
                }
            }
    );

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable, which works because ACTION is an enum.
        outState.putSerializable(SAVE_ACTION, lastAction);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the action lets a scan result delivered after recreation still book or
            // return as the user chose.
            lastAction = (ACTION) savedInstanceState.getSerializable(SAVE_ACTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewHierarchy = inflater.inflate(R.layout.fragment_qr, container, false);
        
        loadingLayout = (LinearLayout) viewHierarchy.findViewById(R.id.loadingLayout);
        bottomLayout = viewHierarchy.findViewById(R.id.buttonLayout);

        // Setup Code Scanner Button -> Startet den Scanner zum Buchen
        qrButton = (Button) viewHierarchy.findViewById(R.id.qrscan);
        qrButton.setOnClickListener(
                v -> {
                    // lastAction is set before the launch because the scan result callback only
                    // receives the text and routes it by this field.
                    lastAction = ACTION.BUTTON_BOOK;
                    _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions());
                }
        );

        // Setup Return Button -> Startet den Scanner zur Rückgabe
        qrReturn = (Button) viewHierarchy.findViewById(R.id.qrreturn);
        qrReturn.setOnClickListener(
                v -> {
                    lastAction = ACTION.BUTTON_RETURN;
                    _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions());
                }
        );

        buttonSeparator = viewHierarchy.findViewById(R.id.qr_button_separator);

        scannedList = (ListView) viewHierarchy.findViewById(R.id.scannedList);

        scannedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an entry offers to return it. onItemClicked ignores entries that are
                // already closed.
                onItemClicked((ModelPlanedResource) parent.getItemAtPosition(position));
            }
        });


        // The list outlives the view: when the view is rebuilt, the existing entries are handed to
        // the new adapter instead of being dropped.
        if (scannedItems == null) {
            scannedItems = new ArrayList<ModelPlanedResource>();
        }
        ResourceAdapter adapter = new ResourceAdapter(getActivity(), scannedItems);
        scannedList.setAdapter(adapter);

        // Callbacks must exist before any downloader is created, because the downloaders below and
        // in the scan handlers take them as arguments. setUpCallbacks only builds the missing
        // ones.
        setUpCallbacks();

        // Loads the worker's bookings unless an earlier load is still pending. planedCallback
        // fills the list and clears this field.
        if (planedDownloader == null) {
            planedDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(planedCallback, ResponseBookedResources.class);
            planedDownloader.download(new RequestBookedResources(selectedWorker.getId()));
        }

        refLayout = (SwipeRefreshLayout) viewHierarchy.findViewById(R.id.loadingContainer);
        refLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_light, R.color.holo_purple, R.color.holo_red_light);
        refLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a new load only when none is pending. Otherwise the indicator is
                // stopped at once, and the pending load fills the list when it answers.
                if (planedDownloader == null) {
                    planedDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(planedCallback, ResponseBookedResources.class);
                    planedDownloader.download(new RequestBookedResources(selectedWorker.getId()));
                } else {
                    refLayout.setRefreshing(false);
                }
            }
        });


        // Gives a 500 ms vibration on booking success and on return replies.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        return viewHierarchy;
    }

    private void setUpCallbacks() {
        if (bookCallback == null) {
            bookCallback = new IDownloaderCallback<ResponseBookResource>() {

                @Override
                public void onDownloadSuccess(ResponseBookResource result) {
                    // Stays 0 when the resource had no entry before, so the whole new count is
                    // treated as newly taken.
                    int oldCount = 0;
                    // Remove current item
                    for (Iterator<ModelPlanedResource> i = scannedItems.iterator(); i.hasNext(); ) {
                        ModelPlanedResource item = i.next();
                        if (item.getResource().getResspcId() == result.getResource().getResource().getResspcId()) {
                            // We need the old count to update the storage content
                            oldCount = item.getCount();
                            i.remove();
                            break;
                        }
                    }

                    // Example: an open entry of 2 and a reply count of 5 remove the old entry, put
                    // the new one at the top, raise notReturnedItems by 3 and lower the local
                    // storage count by 3.
                    ZLog.e("new quantity: " + result.getResource().getCount());
                    // Add new item
                    scannedItems.add(0, result.getResource());
                    // We may have already returned a previous booking -> in this case the new count is higher and we
                    // need the difference for the return
                    notReturnedItems += result.getResource().getCount()-oldCount;
                    rebuildListView();
                    vibrator.vibrate(500);

                    // Passes old minus new, a negative amount, so the local storage count drops by
                    // exactly what this booking added.
                    updateStorageContent(selectedStorage.getId(), result.getResource().getResource().getResspcId(), oldCount - result.getResource().getCount());

                    // Clearing bookDownloader marks the booking as answered, so a later dialog
                    // cancel or onDestroy has nothing left to cancel.
                    progDialog.dismiss();
                    progDialog = null;
                    bookDownloader = null;

                    // The plural text is chosen and filled in with the quantity left after
                    // booking.
                    if (result.showStockWarning()) {
                        String content = getResources().getQuantityString(R.plurals.qr_storage_low_stock,
                                result.getQuantityAfterBooking(), result.getQuantityAfterBooking());
                        AlertDialog dialog = UiHelper.createWarningDialog(getActivity(), content);
                        dialog.show();
                    }
                }

                @Override
                public void onDownloadError(ResponseBookResource result) {
                    // A null reply is shown as a connection error. A reply with error code 5 gets
                    // the no-item text, and any other code gets the not-found text.
                    if (result == null) {
                        UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    } else {
                        if (result.getError().getCode() != 5) {
                            UiHelper.createErrorToast(getActivity(), R.string.error_res_notfound);
                        } else {
                            UiHelper.createErrorToast(getActivity(), R.string.qr_storage_no_item);
                        }
                    }
                    // The dialog and the downloader are cleared on every error path, just as on
                    // success.
                    progDialog.dismiss();
                    progDialog = null;
                    bookDownloader = null;
                }
            };
        }

        if (planedCallback == null) {
            planedCallback = new IDownloaderCallback<ResponseBookedResources>() {

                @Override
                public void onDownloadSuccess(ResponseBookedResources result) {
                    // The list is cleared and refilled in place because the adapter holds this
                    // same instance.
                    scannedItems.clear();
                    scannedItems.addAll(result.getResources());
                    notReturnedItems = 0;
                    // Counts only open entries, those with end date time 0. Example: open counts 2
                    // and 1 plus a closed 3 give a total of 3.
                    for (ModelPlanedResource m : result.getResources()) {
                        if (m.getEndDate().getTime() == 0) {
                            notReturnedItems += m.getCount();
                        }
                    }
                    rebuildListView();

                    loadingLayout.setVisibility(View.GONE);
                    scannedList.setVisibility(View.VISIBLE);

                    // Stop the refreshing indicator
                    refLayout.setRefreshing(false);
                    // Clearing the field lets the next pull, or the next view creation, start a
                    // new load.
                    planedDownloader = null;

                    showBottomTab();

                }

                @Override
                public void onDownloadError(ResponseBookedResources error) {
                    // An error leaves the current list as it is but still reveals it and the
                    // bottom bar, so the buttons stay usable.
                    UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    loadingLayout.setVisibility(View.GONE);
                    scannedList.setVisibility(View.VISIBLE);
                    // Stop the refreshing indicator
                    refLayout.setRefreshing(false);
                    planedDownloader = null;
                    showBottomTab();

                }

            };
        }

        if (returnCallback == null) {
            returnCallback = new IDownloaderCallback<ResponseReturnResource>() {

                @Override
                public void onDownloadSuccess(ResponseReturnResource result) {
                    ModelPlanedResource returned = result.getResource();
                    int newCount = 0;
                    // An open booking in the reply carries the count still outstanding, and the
                    // amount returned is the difference from the listed count. Example: listed 5
                    // and reply 3 give newCount 2, and the entry keeps 3.
                    if (returned.getEndDate().getTime() == 0) {
                        for (Iterator<ModelPlanedResource> i = scannedItems.iterator(); i.hasNext(); ) {
                            ModelPlanedResource item = i.next();
                            // We may only have a partial return -> so we can't just remove it
                            if (item.getResource().getResspcId() == returned.getResource().getResspcId()) {
                                newCount = item.getCount() - returned.getCount();
                                item.setCount(returned.getCount());
                                // An entry whose outstanding count reaches 0 is dropped from the
                                // list.
                                if (item.getCount() == 0) {
                                    i.remove();
                                }
                                break;
                            }
                        }
                    } else {
                        // The booking is closed, so the response count is the amount that was
                        // returned, and the entry leaves the list.
                        newCount = returned.getCount();
                        for (Iterator<ModelPlanedResource> i = scannedItems.iterator(); i.hasNext(); ) {
                            if (i.next().getResource().getResspcId() == returned.getResource().getResspcId()) {
                                i.remove();
                                break;
                            }
                        }
                    }
                    // In both branches newCount is the amount returned: it lowers the open total
                    // and raises the local storage count. It stays 0 if no listed entry matches.
                    notReturnedItems -= newCount;
                    rebuildListView();
                    vibrator.vibrate(500);
                    updateStorageContent(selectedStorage.getId(), returned.getResource().getResspcId(), newCount);
                    returnDownloader = null;
                    // Guarded because progDialog is shared and may already have been cleared.
                    if (progDialog != null) {
                        progDialog.dismiss();
                        progDialog = null;
                    }
                }

                @Override
                public void onDownloadError(ResponseReturnResource result) {
                    returnDownloader = null;
                    if (progDialog != null) {
                        progDialog.dismiss();
                        progDialog = null;
                    }
                    // A null reply gives a connection error. A failed reply with code 6 gets the
                    // not-booked text, and other codes get the return-failed text, each with a
                    // vibration. A non-null reply marked successful gets no message.
                    if (result == null) {
                        UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    } else if (!result.isSuccess()) {
                        if (result.getError().getCode() != 6) {
                            UiHelper.createErrorToast(getActivity(), R.string.qr_res_return_failed);
                            vibrator.vibrate(500);
                        } else {
                            UiHelper.createErrorToast(getActivity(), R.string.qr_res_not_booked);
                            vibrator.vibrate(500);
                        }
                    }
                }

            };

            if (storageQuantityCallback == null) {
                storageQuantityCallback = new IDownloaderCallback<ResponseResourceQuantityInStorage>() {
                    @Override
                    public void onDownloadSuccess(ResponseResourceQuantityInStorage result) {
                        // Whether a picker opens or a single unit is booked at once follows from
                        // the server quantity and whether the storage may go negative.
                        storageQuantityDownloader = null;
                        progDialog.dismiss();
                        onQuantityDownloaded(result.getQuantity(), result.canBeNegative());
                    }

                    @Override
                    public void onDownloadError(ResponseResourceQuantityInStorage result) {
                        // A null reply or any code other than 3 is reported as a connection error,
                        // while code 3 gets the no-item text.
                        if (result == null || result.getError().getCode() != 3) {
                            storageQuantityDownloader = null;
                            progDialog.dismiss();
                            UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                        } else {
                            storageQuantityDownloader = null;
                            progDialog.dismiss();
                            UiHelper.createErrorToast(getActivity(), R.string.qr_storage_no_item);
                        }
                    }
                };
            }

            if (resourceInformationCallback == null) {
                resourceInformationCallback = new IDownloaderCallback<ResponseResourceInformation>() {
                    @Override
                    public void onDownloadSuccess(ResponseResourceInformation result) {
                        // The serial number lookup yields the resource id, which then enters the
                        // normal scan flow with the action the user already chose.
                        progDialog.dismiss();
                        onItemScanned(result.getResource().getResspcId());
                    }

                    @Override
                    public void onDownloadError(ResponseResourceInformation result) {
                        if (result == null) {
                            progDialog.dismiss();
                            UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                            return;
                        }
                        // Code 3 gets the no-item text, code 4 the not-found text, and any other
                        // code a connection error. Each path dismisses the dialog.
                        switch (result.getError().getCode()) {
                            case 3: {
                                progDialog.dismiss();
                                UiHelper.createErrorToast(getActivity(), R.string.qr_storage_no_item);
                            }
                            break;
                            case 4: {
                                progDialog.dismiss();
                                UiHelper.createErrorToast(getActivity(), R.string.qr_res_not_found);
                            }
                            break;
                            default: {
                                progDialog.dismiss();
                                UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                            }

                        }
                    }
                };
            }
        }

    }

    /**
     * Updates the local storage content table. Can be used to either add a specified amount or remove it with a negative value
     * @param storageId
     * @param resspcId
     * @param amount
     */
    private void updateStorageContent(int storageId, int resspcId, int amount) {
        // Reads the current local count, deletes the row, then inserts one holding old plus
        // amount. Example: a stored 4 and an amount of -3 leave 1. With no stored row, the new row
        // holds just the amount.
        String selection = "storage_id=? AND _id=?";
        String[] selectionArgs = {String.valueOf(storageId), String.valueOf(resspcId)};
        String[] projection = {"count"};
        // The query uses the content URI with the storage id appended, while the delete and insert
        // use the plain URI.
        Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(ProviderStorageContent.CONTENT_URI, String.valueOf(storageId)), projection, selection, selectionArgs, null);
        int oldAmount = 0;
        if (c.moveToFirst()) {
            oldAmount = c.getInt(0);
        }
        c.close();

        getActivity().getContentResolver().delete(ProviderStorageContent.CONTENT_URI, "storage_id=? AND res_id=?", selectionArgs);

        ContentValues values = new ContentValues();

        values.put("storage_id", storageId);
        values.put("res_id", resspcId);
        values.put("count", oldAmount + amount);

        getActivity().getContentResolver().insert(ProviderStorageContent.CONTENT_URI, values);
        ZLog.e("old: " + oldAmount + " to add: " + amount);

    }

    /**
     * If the storage may go negative and holds under 100, the picker offers 1 to 100. Otherwise 0
     * or less is refused, exactly 1 is booked at once, and more opens a picker up to that
     * quantity. Example: quantity 7 without the flag opens 1 to 7, and 250 with it opens 1 to 250.
     */
    private void onQuantityDownloaded(int quantity, boolean canBeNegative) {
        if (canBeNegative && quantity < 100) {
            showNumberPicker(100);
        } else {
            if (quantity <= 0) {
                UiHelper.createErrorToast(getActivity(), R.string.qr_storage_no_item);
            } else if (quantity == 1) {
                onNumberSelected(quantity);
            } else {
                showNumberPicker(quantity);
            }
        }
    }

    /**
     * Offers to return a tapped open entry: counts other than 1 go through the picker, and a count
     * of 1 through a yes/no dialog.
     */
    private void onItemClicked(final ModelPlanedResource item) {
        if (item.getEndDate().getTime() != 0) {
            // Item was returned already
            return;
        }
        // Setting lastAction and scannedId first lets onNumberSelected return this resource once
        // the picker answers.
        lastAction = ACTION.BUTTON_RETURN;
        scannedId = item.getResource().getResspcId();
        if (item.getCount() != 1) {
            showNumberPicker(item.getCount());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(
                    R.string.qr_scan_return,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Returns one unit directly with the entry's id, without the picker.
                            returnOld(item.getResource().getResspcId(), 1);
                        }
                    }
            ).setNegativeButton(
                    R.string.qr_res_dont_return,
                    new DialogInterface.OnClickListener() {
                        // The negative button only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            builder.setTitle(R.string.qr_res_return_title);
            builder.setMessage(R.string.qr_res_return_msg);
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZLog.e("onActivityResult");
        // Only request code 10201 is handled. Its extras give the resource id and count for
        // bookNew, both defaulting to 0 when absent.
        switch (requestCode) {
            case 10201:
                bookNew(data.getIntExtra("de.brabevia.storage.res.id", 0), data.getIntExtra("de.brabevia.storage.res.count", 0));
                break;
        }
    }


    /**
     * Entry point for an id read over NFC. It books directly while nothing is open. Otherwise a
     * dialog lets the user choose booking or returning, and each choice sets lastAction before
     * running the same scan flow.
     */
    public void onNfcItemScanned(final int scannedId) {

        if (notReturnedItems > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(R.string.qr_dialog_nfc).setPositiveButton(
                    R.string.qr_scan_code,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lastAction = ACTION.BUTTON_BOOK;
                            onItemScanned(scannedId);
                        }
                    }
            ).setNegativeButton(
                    R.string.qr_scan_return,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lastAction = ACTION.BUTTON_RETURN;
                            onItemScanned(scannedId);
                        }

                    }
            );
            builder.show();
        } else {
            lastAction = ACTION.BUTTON_BOOK;
            onItemScanned(scannedId);
        }

    }

    /**
     * Booking first asks the server for the storage quantity and continues in
     * onQuantityDownloaded. Returning uses the open amount in the list: 0 is refused, a resource
     * with no local storage row asks for confirmation first, 1 returns at once, and more opens the
     * picker.
     */
    private void onItemScanned(int resspcId) {
        this.scannedId = resspcId;
        switch (lastAction) {
            case BUTTON_BOOK: {
                progDialog = UiHelper.createProgressDialog(getActivity(), R.string.qr_dialog_processing);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog cancels the pending quantity request and clears
                        // its field.
                        if (storageQuantityDownloader != null) {
                            storageQuantityDownloader.cancel();
                            storageQuantityDownloader = null;
                        }
                    }
                });
                progDialog.show();
                storageQuantityDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(storageQuantityCallback, ResponseResourceQuantityInStorage.class);
                storageQuantityDownloader.download(new RequestResourceQuantityInStorage(this.scannedId, selectedStorage.getId()));
            }
            break;

            case BUTTON_RETURN:
                int returnAmount = getResourceQuantityToReturn(this.scannedId);
                if (returnAmount == 0) {
                    UiHelper.createErrorToast(getActivity(), R.string.qr_res_not_booked);
                } else {
                    if (getResourceQuantityInStorage(scannedId) == -1) {
                        showReturnConfirmationDialog();
                    } else if (returnAmount == 1) {
                        returnOld(this.scannedId, 1);
                    } else {
                        showNumberPicker(returnAmount);
                    }
                }
                break;
            default:
        }

    }

    /**
     * Returns -1 when the local table has no row for this resource in the selected storage. With
     * several rows, the last one read wins.
     */
    private int getResourceQuantityInStorage(int resspcId) {
        String selection = "storage_id=? AND _id=?";
        String[] selectionArgs = {String.valueOf(selectedStorage.getId()), String.valueOf(resspcId)};
        String[] projection = {"count"};
        Cursor c = getActivity().getContentResolver().query(ProviderStorageContent.CONTENT_URI, projection, selection, selectionArgs, null);
        int quantity = -1;
        while (c.moveToNext()) {
            quantity = c.getInt(0);
        }
        c.close();
        ZLog.e("qty in storage: " + quantity + " for resId: " + resspcId);
        return quantity;
    }

    /**
     * Shows the number picker with a minimum range of 1 to :max_item
     */
    private void showNumberPicker(int max_items) {
        // Any picker still tagged "dialog" is removed in the same transaction that shows the new
        // one, so the new picker replaces it.
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // The lower bound is always 1, and the chosen value comes back through onNumberSelected.
        DialogPicker.getInstance(this, 1, max_items).show(ft, "dialog");
    }

    /**
     * Sends a return of count units for the selected worker and storage, and returnCallback
     * handles the reply. Cancelling the progress dialog cancels the request.
     */
    private void returnOld(final int resspcId, int count) {
        progDialog = UiHelper.createProgressDialog(getActivity(), R.string.scan_res_search);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (returnDownloader != null) {
                    returnDownloader.cancel();
                    returnDownloader = null;
                }
            }
        });
        returnDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(returnCallback, ResponseReturnResource.class);
        returnDownloader.download(new RequestReturnResource(resspcId, selectedWorker.getId(), selectedStorage.getId(), count));
        progDialog.show();
    }

    /**
     * Books count units now, sending the current time, the session user, the worker and the
     * storage. bookCallback then updates the list and the local storage count.
     */
    private void bookNew(final int resspcId, int count) {
        progDialog = UiHelper.createProgressDialog(getActivity(), R.string.scan_res_search);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (bookDownloader != null) {
                    bookDownloader.cancel();
                    bookDownloader = null;
                }
            }
        });
        bookDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(bookCallback, ResponseBookResource.class);
        bookDownloader.download(new RequestBookResource(resspcId, Calendar.getInstance().getTime(), Session.userid, selectedWorker.getId(), count, selectedStorage.getId()));
        progDialog.show();
    }

    /**
     * Must be called before the view is created, because onCreateView loads this worker's
     * bookings.
     */
    public void setWorker(ModelWorker worker) {
        this.selectedWorker = worker;
    }

    /**
     * Must be set before any booking or return, because their requests and the storage table
     * updates use its id.
     */
    public void setStorage(ModelStorage storage) {
        this.selectedStorage = storage;
    }

    /**
     * Shows the return button only while something is open, then redraws the list from the shared
     * scannedItems.
     */
    private void rebuildListView() {
        if (notReturnedItems > 0) {
            showReturnButton(true);
        } else {
            showReturnButton(false);
        }
        ((ArrayAdapter<ModelPlanedResource>) scannedList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Cancels every request whose downloader field is still set before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (bookDownloader != null) {
            bookDownloader.cancel();
            bookDownloader = null;
        }
        if (returnDownloader != null) {
            returnDownloader.cancel();
            returnDownloader = null;
        }
        if (planedDownloader != null) {
            planedDownloader.cancel();
            planedDownloader = null;
        }
        if (storageQuantityDownloader != null) {
            storageQuantityDownloader.cancel();
            storageQuantityDownloader = null;
        }
        if (resourceInformationDownloader != null) {
            resourceInformationDownloader.cancel();
            resourceInformationDownloader = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the amount that we still have to return so we can verify before returning
     *
     * @param resspcId the resource id to check for
     * @return the amount we still have to return, or 0 if not found in list
     */
    public int getResourceQuantityToReturn(int resspcId) {
        // Returns the count of the first open list entry (end date time 0) with this id.
        for (ModelPlanedResource item : scannedItems) {
            // Example: a closed entry with 4 and an open one with 2 for the same id give 2.
            if (item.getResource().getResspcId() == resspcId && item.getEndDate().getTime() == 0) {
                return item.getCount();
            }
        }
        return 0;
    }

    /**
     * Shown when the resource has no row in the local storage table, so the user confirms the
     * return before it is sent.
     */
    private void showReturnConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(
                R.string.qr_scan_return,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The open amount is looked up again on confirmation, since the list may
                        // have changed while the dialog was shown, and is then handled as in
                        // onItemScanned.
                        int returnAmount = getResourceQuantityToReturn(scannedId);
                        if (returnAmount == 0) {
                            UiHelper.createErrorToast(getActivity(), R.string.qr_res_not_booked);
                        } else if (returnAmount == 1) {
                            returnOld(scannedId, 1);
                        } else {
                            showNumberPicker(returnAmount);
                        }
                    }
                }
        ).setNegativeButton(
                R.string.qr_res_dont_return,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        builder.setTitle(R.string.qr_storage_no_item);
        builder.setMessage(R.string.qr_res_return_msg);
        builder.show();
    }

    /**
     * Chosen by the buttons, list taps and the NFC dialog. onItemScanned and onNumberSelected
     * branch on it.
     */
    public enum ACTION {
        BUTTON_BOOK,
        BUTTON_RETURN
    }


    /**
     * Expands the bottom button bar once the booking list load ends, whether it succeeded or
     * failed.
     */
    private void showBottomTab() {
        AnimationHelper.expand(bottomLayout);
    }

    /**
     * The separator is shown and hidden together with the return button.
     */
    private void showReturnButton(boolean show) {
        if (show) {
            qrReturn.setVisibility(View.VISIBLE);
            buttonSeparator.setVisibility(View.VISIBLE);
        } else {
            qrReturn.setVisibility(View.GONE);
            buttonSeparator.setVisibility(View.GONE);
        }
    }


    private void onResourceInformationDownloaded() {

    }

    /**
     * Finishes the pending action for scannedId with the picked amount. For returns the picker
     * range came from the open amount, and for bookings from the storage quantity.
     */
    @Override
    public void onNumberSelected(int number) {
        switch (lastAction) {
            case BUTTON_RETURN: {
                returnOld(scannedId, number);
            }
            break;
            case BUTTON_BOOK: {
                bookNew(scannedId, number);
            }
            break;
        }

    }

    /**
     * A cancelled picker does nothing, so lastAction and scannedId keep their values.
     */
    @Override
    public void onCancel() {
    }

}
