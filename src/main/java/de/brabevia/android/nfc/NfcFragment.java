/*
 * Shows the resources booked under the current job and books a new one for each code read from an
 * NFC tag or handed in from a QR scan. onCreateView builds the list, creates the two downloader
 * callbacks once, and starts the list download; swipe-to-refresh starts it again. handleTag reads
 * NDEF tags asynchronously through NfcContentReader and passes the text to onNfcReadDone, which
 * shows a progress dialog and sends a booking request. On success, the booking callback moves the
 * booked resource to the top of the list. resourceDownloader and bookDownloader double as busy
 * flags: each is non-null while its request runs and is reset to null by its callback.
 */
package de.brabevia.android.nfc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestBookResource;
import de.brabevia.android.downloader.request.RequestMyResources;
import de.brabevia.android.downloader.response.ResponseBookResource;
import de.brabevia.android.downloader.response.ResponseMyResources;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.qr.helpers.ResourceAdapter;
import de.brabevia.android.util.AnimationHelper;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class NfcFragment extends Fragment {

    private static final String SAVE_JOB = "de.brabevia.android.job";

    /**
     * Set by the activity before the view is created and again after recreation. When null, the
     * list loads with job id 0, shows job names, and tag bookings are refused.
     */
    private ModelJob job;

    private View backgroundImage;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout refLayout;

    /**
     * Backing list of the ResourceAdapter. It is mutated in place and then notifyDataSetChanged is
     * called, so assigning a new list object would detach it from the adapter.
     */
    private List<ModelPlanedResource> bookedItems;
    private ListView bookedList;
    /**
     * Replaced by each booking and dismissed by both booking callbacks; cancelling it cancels the
     * running booking.
     */
    private ProgressDialog progDialog;

    private Vibrator vibrator;

    // download all resources of this job to display the already booked items
    private IDownloader<ResponseMyResources> resourceDownloader;
    /**
     * Created once per fragment instance. Because it reads the fragment's fields at call time, it
     * updates whichever views the latest onCreateView assigned.
     */
    private IDownloaderCallback<ResponseMyResources> resourceCallback;
    // book resources
    private IDownloader<ResponseBookResource> bookDownloader;
    private IDownloaderCallback<ResponseBookResource> bookCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ZLog.i("NfcFragment: onCreateView. job=" + (job != null ? job.getId() : "null"));
        View view = inflater.inflate(R.layout.fragment_nfc, container, false);
        backgroundImage = view.findViewById(R.id.nfc_background);
        bookedList = view.findViewById(R.id.scannedList);
        bookedItems = new ArrayList<ModelPlanedResource>();
        ResourceAdapter adapter = new ResourceAdapter(getActivity(), bookedItems);
        // Without a job, each row also shows its job name.
        if (job == null) {
            adapter.setJobNameVisibility(true);
        }
        bookedList.setAdapter(adapter);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);

        if (resourceCallback == null) {
            ZLog.i("NfcFragment: Initializing resourceCallback");
            resourceCallback = new IDownloaderCallback<ResponseMyResources>() {

                @Override
                public void onDownloadSuccess(ResponseMyResources response) {
                    ZLog.i("NfcFragment: Resource download success. Count=" + (response != null && response.getResources() != null ? response.getResources().size() : "null"));
                    ZLog.e("onSuccess");
                    loadingLayout.setVisibility(View.GONE);
                    bookedList.setVisibility(View.VISIBLE);
                    // The contents are replaced, not appended, so a refresh does not duplicate
                    // entries.
                    bookedItems.clear();
                    for (ModelPlanedResource item : response.getResources()) {
                        bookedItems.add(item);
                    }
                    ((ArrayAdapter<ModelPlanedResource>) bookedList
                            .getAdapter()).notifyDataSetChanged();
                    if (refLayout != null) {
                        refLayout.setRefreshing(false);
                    }
                    // Clearing this tells onRefresh that no list download is running, so the next
                    // swipe may start one.
                    resourceDownloader = null;
                }

                @Override
                public void onDownloadError(ResponseMyResources response) {
                    ZLog.e("NfcFragment: Resource download error");
                    ZLog.e("onError");
                    // On error the previous list entries stay as they were; only the loading state
                    // is cleared.
                    UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    loadingLayout.setVisibility(View.GONE);
                    bookedList.setVisibility(View.VISIBLE);
                    if (refLayout != null) {
                        refLayout.setRefreshing(false);
                    }
                    resourceDownloader = null;
                }
            };
        }
        if (bookCallback == null) {
            ZLog.i("NfcFragment: Initializing bookCallback");
            bookCallback = new IDownloaderCallback<ResponseBookResource>() {
                @Override
                public void onDownloadSuccess(ResponseBookResource response) {
                    ZLog.i("NfcFragment: Book resource download success. ResourceId=" + (response != null && response.getResource() != null && response.getResource().getResource() != null ? response.getResource().getResource().getResspcId() : "null"));
                    ModelResource model = response.getResource().getResource();
                    // If an entry with the same resspcId is already listed, it is removed before
                    // the new one is prepended. For example, with ids [7, 3, 9] and a booking that
                    // returns 3, index 1 is removed and the list becomes [3, 7, 9]. An id of 0
                    // skips the search and is simply prepended.
                    if (model.getResspcId() != 0) {
                        int toDelete = -1;
                        for (int i = 0; i < bookedItems.size(); i++) {
                            if (bookedItems.get(i).getResource().getResspcId() == model
                                    .getResspcId()) {
                                toDelete = i;
                                break;
                            }
                        }
                        if (toDelete != -1) {
                            bookedItems.remove(toDelete);
                        }
                    }
                    // The booked entry always goes to index 0, which is the row startAnimation
                    // highlights.
                    bookedItems.add(0, response.getResource());
                    ((ArrayAdapter<ModelPlanedResource>) bookedList
                            .getAdapter()).notifyDataSetChanged();
                    startAnimation();

                    // Both the success and error paths dismiss the dialog and vibrate for 500 ms,
                    // so the user feels each scan finish.
                    progDialog.dismiss();
                    vibrator.vibrate(500);
                    bookDownloader = null;
                }

                @Override
                public void onDownloadError(ResponseBookResource response) {
                    ZLog.e("NfcFragment: Book resource download error");
                    progDialog.dismiss();
                    vibrator.vibrate(500);
                    // A null response is reported as a connection failure; a non-null error
                    // response is reported as resource not found.
                    if(response == null) {
                        UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    } else {
                        UiHelper.createErrorToast(getActivity(), R.string.error_res_notfound);
                    }
                    // Clearing the busy flag lets onNfcReadDone accept the next scan.
                    bookDownloader = null;
                }
            };
        }
        // A downloader still running from an earlier view is reused; otherwise the application's
        // factory supplies an asynchronous one bound to resourceCallback.
        if(resourceDownloader == null) {
            resourceDownloader = ((BrabeviaApplication) getActivity().getApplication())
                    .getDownloaderFactory().getAsyncDownloader(resourceCallback, ResponseMyResources.class);
        }
        // The download starts before refLayout is assigned below, which is why both list callbacks
        // check refLayout for null.
        downloadMyResources();

        refLayout = (SwipeRefreshLayout) view.findViewById(R.id.loadingContainer);
        refLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_red_light);
        refLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A non-null downloader means a list request is already running. Its callback will
                // refresh the list, so this swipe only stops the spinner.
                if (resourceDownloader == null) {
                    resourceDownloader = ((BrabeviaApplication) getActivity().getApplication())
                            .getDownloaderFactory().getAsyncDownloader(resourceCallback,
                                    ResponseMyResources.class);
                    downloadMyResources();
                } else {
                    refLayout.setRefreshing(false);
                }
            }
        });
        if(job==null){
            backgroundImage.setVisibility(View.GONE);
        }
        vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        return view;
    }

    /**
     * Sends job id 0 when no job is set.
     */
    private void downloadMyResources() {
        ZLog.i("NfcFragment: downloadMyResources called. jobId=" + (job != null ? job.getId() : "null"));
        if(job!=null){
            resourceDownloader.download(new RequestMyResources(job.getId()));
        } else {
            resourceDownloader.download(new RequestMyResources(0));
        }
    }

    public void setJob(ModelJob job) {
        this.job = job;
    }

    public ModelJob getJob() {
        return job;
    }

    /**
     * Without a job, a toast is shown and nothing is read. Tags whose tech list lacks Ndef are
     * ignored without feedback. The reader's result is delivered on the main thread to
     * onNfcReadDone, which reports a null result as an invalid tag.
     */
    public void handleTag(Tag tag) {
        ZLog.i("NfcFragment: handleTag called. job=" + (job != null ? job.getId() : "null") + ", tagTechs=" + Arrays.toString(tag.getTechList()));
        if(job==null){
            ZLog.e("NfcFragment: handleTag called with null job");
            UiHelper.createErrorToast(getActivity(), R.string.scan_job_select);
            return;
        }
        String [] sTags = tag.getTechList();
        String ndef = Ndef.class.getName();
        for(String sTag : sTags) {
            if(ndef.equals(sTag)) {
                new NfcContentReader(getActivity()) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        ZLog.e("result: " + result);
                        onNfcReadDone(result);
                    };
                }.execute(tag);
                // Stops after the first Ndef match, so only one read is started per tag.
                break;
            }
        }
    }

    /**
     * Shared entry point for NFC text and QR codes. A call made while a booking is pending is
     * ignored; otherwise it replaces progDialog and bookDownloader, and cancelling the dialog
     * cancels the running booking.
     */
    public void onNfcReadDone(String nfcText) {
        ZLog.i("NfcFragment: onNfcReadDone called. nfcText=" + nfcText);
        if(nfcText != null) {
            if(bookDownloader != null) {
                ZLog.e("NfcFragment: onNfcReadDone ignored, booking still pending");
                return;
            }
            // A fresh dialog for each booking, because the previous one was dismissed by a
            // callback or cancelled.
            progDialog = UiHelper.createProgressDialog(getActivity(), R.string.scan_res_search);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(bookDownloader != null) {
                        // Cancels the request and clears the flag, so the next scan is accepted
                        // right away instead of being ignored as pending.
                        bookDownloader.cancel();
                        bookDownloader = null;
                    }
                }
            });
            progDialog.show();
            bookDownloader = ((BrabeviaApplication) getActivity().getApplication())
                    .getDownloaderFactory().getAsyncDownloader(bookCallback, ResponseBookResource.class);
            // The request sends the scanned text, the current time, Session.userid twice and the
            // job id. Both callers shown here reach this point only with a job: handleTag returns
            // early without one, and the activity wires the QR button only when it has a job.
            bookDownloader.download(new RequestBookResource(nfcText, Calendar
                    .getInstance().getTime(), Session.userid, Session.userid, job.getId()));
        } else {
            ZLog.e("NfcFragment: onNfcReadDone called with null nfcText (invalid scan)");
            UiHelper.createErrorToast(getActivity(), R.string.scan_tag_invalid);
        }

    }

    /**
     * Posted to the list so it runs after the list has laid out the new row. getChildAt(0) is the
     * first visible row, which is the new entry only while the list is scrolled to the top, and is
     * null when no rows are shown.
     */
    private void startAnimation() {
        bookedList.post(new Runnable() {
            @Override
            public void run() {
                View view = bookedList.getChildAt(0);
                if(view != null) {
                    View btn = view.findViewById(R.id.icon);
                    AnimationHelper.blink(getActivity(), btn);
                }
            }
        });
    }
}
