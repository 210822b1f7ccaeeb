/*
 * Runs checkpoint background work for WorkManager: doWork reads an integer action from the input
 * data and calls one of five routines, and returns Result.success() whatever they report. Each
 * routine reads pending rows from the checkpoint database or the tag-time content provider and
 * sends them through a synchronous downloader. A small callback object stores the response, and
 * the local rows are marked or deleted only when that response succeeded. Failed uploads register
 * a CheckpointSynchronizator, which synchronize unregisters only after all three uploads succeed.
 * Results reach the UI as Otto bus events and as toasts. A tour download needs the caller to put
 * the occasion into the static occasionCache first and to pass its key as EXTRA_OCCASION.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.squareup.otto.Bus;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.ToastBus;
import de.brabevia.android.checkpoint.database.ProviderTagTime;
import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.checkpoint.events.MultipleToursEvent;
import de.brabevia.android.checkpoint.events.OccasionsSavedEvent;
import de.brabevia.android.checkpoint.events.ToursDownloadedEvent;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.models.ModelTour;
import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.ImageUploader;
import de.brabevia.android.downloader.ModelHttpError;
import de.brabevia.android.downloader.request.RequestTours;
import de.brabevia.android.downloader.request.RequestUploadEvent;
import de.brabevia.android.downloader.request.RequestUploadEventImage;
import de.brabevia.android.downloader.request.RequestUploadOccasions;
import de.brabevia.android.downloader.request.RequestWriteLastTagTime;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseTours;
import de.brabevia.android.downloader.response.ResponseUploadEvent;
import de.brabevia.android.downloader.response.ResponseUploadOccasions;
import de.brabevia.android.downloader.response.ResponseWriteLastTagTime;
import de.brabevia.android.downloader.synchronize.CheckpointSynchronizator;
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;

public class CheckpointIntentService extends Worker {

    private static final String SERVICE_NAME = "CheckpointIntentService";
    private static final String TAG = SERVICE_NAME;
    public static final String UNIQUE_WORK_NAME = SERVICE_NAME + "_unique";

    public static final String EXTRA_ACTION = "action";
    /**
     * Key for the integer under which the occasion was stored in occasionCache; it is read only
     * for ACTION_DOWNLOAD_TOURS.
     */
    public static final String EXTRA_OCCASION = "occasion";

    /**
     * Action codes read from EXTRA_ACTION; any other value, including the default -1 when the key
     * is absent, makes doWork skip every routine and still return success.
     */
    public static final int ACTION_DOWNLOAD_TOURS = 1;
    public static final int ACTION_SAVE_OCCASIONS = 2;
    public static final int ACTION_SAVE_EVENTS = 3;
    public static final int ACTION_SYNCHRONIZE = 4;
    public static final int ACTION_SAVE_TAG_TIME = 5;

    /**
     * Passes occasions to the worker by key, since WorkManager Data holds only simple values such
     * as ints and strings; proceedDownloadTours removes the entry, so each key is consumed by one
     * run.
     */
    public static final Map<Integer, ModelOccasion> occasionCache = new HashMap<>();

    private IDownloaderFactory downloadFactory;
    private CheckpointDatabase database;
    private CheckpointPreferenceHelper prefs;

    private Bus bus = BrabeviaApplication.getCheckpointBus();

    /**
     * The application context is cast to BrabeviaApplication to get the shared downloader factory
     * and checkpoint database, so the worker must run inside that application.
     */
    public CheckpointIntentService(@NonNull final Context context, WorkerParameters params) {
        super(context, params);

        BrabeviaApplication applicationContext = (BrabeviaApplication) getApplicationContext();
        downloadFactory = applicationContext.getDownloaderFactory();
        database = applicationContext.getCheckpointDatabase();
        prefs = new CheckpointPreferenceHelper(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        int action = getInputData().getInt(EXTRA_ACTION, -1);
        ZLog.w(TAG + "|" + "doWork start -> action = " + action);

        switch (action){
            case ACTION_DOWNLOAD_TOURS:
                proceedDownloadTours(getInputData().getInt(EXTRA_OCCASION, -1));
                break;
            case ACTION_SAVE_OCCASIONS:
                saveOccasions();
                break;
            case ACTION_SAVE_EVENTS:
                saveEvents();
                break;
            case ACTION_SYNCHRONIZE:
                synchronize();
                break;
            case ACTION_SAVE_TAG_TIME:
                saveTagsTime();
                break;
        }

        ZLog.w(TAG + "|" + "doWork finish");

        // Success is returned even when uploads failed, so WorkManager does not retry; later
        // attempts come from the registered CheckpointSynchronizator.
        return Result.success();
    }

    /**
     * The occasion leaves the cache before anything else, so a second run with the same key finds
     * nothing. Pending occasions are uploaded first, and tours are requested only when that upload
     * succeeded or there was nothing to send; otherwise a ToursDownloadedEvent with result code 0
     * is posted, carrying the occasion or null when the key was missing, so listeners still get an
     * answer.
     */
    private void proceedDownloadTours(int occasionHashcode) {
        ModelOccasion removed = occasionCache.remove(occasionHashcode);
        if (removed == null)
        {
            //should never happen. Catch all
            bus.post(new ToursDownloadedEvent(0, removed));
        }
        else if (!saveOccasions())
        {
            //occasions could not be saved to server. Do not proceed!
            bus.post(new ToursDownloadedEvent(0, removed));
        }
        else
        {
            downloadTours(removed);
        }
    }

    /**
     * Sends all unsaved occasions in one request and returns whether the server accepted it; an
     * empty list returns true with no request and no OccasionsSavedEvent.
     */
    private boolean saveOccasions(){
        ZLog.i(TAG + "|" + "saveOccasions");
        // The time is captured before the request and passed to setOccasionsAsSaved when no
        // occasion in the batch has a local ID.
        Calendar now = Calendar.getInstance();

        List<ModelOccasion> occasions = database.getUnsavedOccasions();
        if (occasions.size() == 0)
        {
            ZLog.i(TAG + "|" + "saveOccasions: No unsaved occasions!");
            return true;
        }

        for (ModelOccasion occasion: occasions) {
            ZLog.w(TAG + "|" + "saveOccasions: Saving new occasion " +
                    "(Checkpoint ID: " + occasion.getCheckpointId() + " / " +
                    "Date: " + occasion.getFormattedDate() + ")");
        }

        RequestUploadOccasions request = new RequestUploadOccasions(prefs.getTms(), occasions);

        CallbackUploadOccasions callback = new CallbackUploadOccasions();
        // The downloader is synchronous, so when download returns the callback already holds the
        // response and can be read straight away.
        downloadFactory.<ResponseUploadOccasions>getSyncDownloader(callback, ResponseUploadOccasions.class).download(request);

        if (callback.isSuccess())
        {
            List<Integer> occasionIds = new ArrayList<>();

            for (ModelOccasion occasion: occasions) {
                // Negative local IDs are skipped: IDs 3, -1 and 7 give [3, 7], while a batch
                // holding only -1 values falls back to marking by timestamp.
                if (occasion.getLocalId() >= 0)
                {
                    occasionIds.add(occasion.getLocalId());
                }
            }

            if (!occasionIds.isEmpty())
            {
                database.setOccasionsAsSavedByIds(occasionIds);
            }
            else
            {
                database.setOccasionsAsSaved(now.getTimeInMillis());
            }

            // Reached only after a successful upload.
            database.removeFinishedOccasions();
        }

        ModelHttpError error = callback.getError();
        // Server error code 7 starts what the log calls out-of-order handling: scanned checkpoints
        // that have an occasion in this batch are reset on the loaded objects, the unsaved
        // occasions of their tours are removed, an error toast is posted and the tours are
        // reposted from the database. This branch does not register the synchronizer.
        if (error != null &&  error.getCode() == 7){
            ZLog.i("Out of Order handling initiated...");
            // Checkpoints are matched to the batch by checkpoint ID; the merge function of toMap
            // keeps the first occasion for an ID, because toMap would otherwise throw
            // IllegalStateException on a duplicate key.
            List<ModelCheckpointDetails> checkpoints = database.getAvailableCheckpoints();
            // Assure that only one occasion is included per checkpoint
            Map<Integer, ModelOccasion> map = occasions.stream().collect(Collectors.toMap(ModelOccasion::getCheckpointId, o -> o, (first, second) -> first));

            if (checkpoints != null) {
                for (ModelCheckpointDetails checkpoint:
                     checkpoints) {
                    ModelOccasion occasion = map.get(checkpoint.getCheckpointId());
                    if (checkpoint.isScanned() && occasion != null){
                        ZLog.i("Resetting checkpointId: " + checkpoint.getCheckpointId());
                        checkpoint.setStatus(0);
                        checkpoint.setScanTime(null);
                        ZLog.i("Removing unsaved Occasions for tour: " + occasion.getTourId());
                        database.removeUnsavedOccasionsFromTour(occasion.getTourId());

                    }
                }
            }

            ZLog.i("Displaying alert for Out of Order issue...");
            // toastBus is a static field on MainActivity and may be null, and then no toast is
            // shown.
            if (MainActivity.toastBus != null) {
                MainActivity.toastBus.post(
                        new ToastBus(
                                1,
                                getApplicationContext().getString(R.string.checkpoint_error_wrong_order),
                                Toast.LENGTH_LONG
                        )
                );
            }
            ZLog.i("Trigger refresh...");
            bus.post(new ToursDownloadedEvent(database.getTours()));
            ZLog.i("Out of Order handling done.");
        } else if (!callback.isSuccess()) {
            // Any other failure, including no response at all, registers the synchronizer.
            BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new CheckpointSynchronizator());
        }
        // Posted for every non-empty batch, whether the upload succeeded or not.
        bus.post(new OccasionsSavedEvent(callback.isSuccess()));

        return callback.isSuccess();
    }


    /**
     * Uploads pending events one request at a time and shows a toast for each; a failed event does
     * not stop the remaining ones. Returns false if any event failed, and then registers the
     * synchronizer.
     */
    private boolean saveEvents() {
        ZLog.i(TAG + "|" + "saveEvents");

        List<ModelExtendedEvent> events = database.getEventsToSave();
        if (events.size() == 0) {
            ZLog.i(TAG + "|" + "saveEvents: No unsaved events!");
            return true;
        }

        boolean result = true;

        for (ModelExtendedEvent event : events) {

            boolean success = uploadEvent(event);

            // Shortened for the toast text: a 30-character description becomes its first 20
            // characters plus " ...", and a newline is then appended before it is put into the
            // string resource.
            String desc = event.getDescription();

            if (desc.length() > 20) {
                desc = desc.substring(0, 20) + " ...";
            }

            desc = desc + "\n";

            if (success) {
                // uploadEvent also counts a reply carrying a server error as saved, so the local
                // row is removed in that case as well.
                database.removeSavedEvent(event.getLocalId());

                if (MainActivity.toastBus != null) {
                    MainActivity.toastBus.post(
                            new ToastBus(
                                    0,
                                    getApplicationContext().getString(R.string.layout_saving_success, desc),
                                    Toast.LENGTH_LONG
                            )
                    );
                }
            } else {
                if (MainActivity.toastBus != null) {
                    MainActivity.toastBus.post(
                            new ToastBus(
                                    1,
                                    getApplicationContext().getString(R.string.layout_saving_error, desc),
                                    Toast.LENGTH_LONG
                            )
                    );
                }
                result = false;
            }

        }

        if (!result)
        {
            BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new CheckpointSynchronizator());
        }

        return result;
    }

    /**
     * Returns true when the request succeeded or the response carried an error object, and false
     * when no response arrived or it had no error object. Images are uploaded only after a
     * successful reply with an event ID above 0.
     */
    private boolean uploadEvent(ModelExtendedEvent eventToSave) {
        String desc = eventToSave.getDescription();
        if (desc.length() > 21) {
            desc = desc.substring(0, 20);
        }

        ZLog.w(TAG + "|" + "saveOccasions: Saving new event " +
                "(Checkpoint ID: " + eventToSave.getCheckpointId() + " / " +
                "JobId: " + eventToSave.getJobId() + " / " +
                "Date: " + eventToSave.getCreateDate().toString() + " / " +
                "Desc: " + desc + ")");

        CallbackUploadEvents callback = new CallbackUploadEvents();

        downloadFactory.<ResponseUploadEvent>getSyncDownloader(callback, ResponseUploadEvent.class)
                .download(new RequestUploadEvent(eventToSave));

        boolean saved = callback.isSuccess() || callback.getError() != null;

        if (callback.isSuccess() && callback.getEventId() > 0)
        {
            // One image request built from the event ID is reused for every image file of the
            // event.
            RequestUploadEventImage requestUploadEventImage = new RequestUploadEventImage(callback.getEventId());

            List<String> imagePaths = eventToSave.getImages();

            ZLog.i(TAG + "|" + "uploadEvent: Uploading " + imagePaths.size() + "image(s)");

            for (String imageFile: imagePaths)
            {
                try {
                    // Files are uploaded one by one; NoFileException is logged and that file is
                    // skipped while the others still go up, and only a file that uploaded without
                    // an exception reaches the delete.
                    new ImageUploader(requestUploadEventImage.createRequest(), imageFile).upload();

                    deleteCachedMedaFile(imageFile);

                } catch (ImageUploader.NoFileException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            ModelHttpError error = callback.getError();
            ZLog.e(TAG + "|" + "uploadEvent: Saving of event failed! " + (error == null ? "NULL" : error.getMessage()));
        }

        return saved;
    }

    /**
     * Deletes a file only when its parent equals the app cache directory and its name starts with
     * temp_, so images stored elsewhere are kept. For example, cacheDir/temp_1.jpg is deleted, but
     * cacheDir/sub/temp_1.jpg and cacheDir/photo.jpg are not; File.equals compares path names, so
     * a differently spelled path to the same directory does not match.
     */
    private void deleteCachedMedaFile(final String uri)
    {
        File cacheDir = this.getApplicationContext().getCacheDir();
        File cachedFile = new File(uri);

        if (cachedFile.getParentFile() != null && cachedFile.getParentFile().equals(cacheDir)) {

            if (cachedFile.getName().startsWith("temp_")) {
                if (cachedFile.exists()) {
                    cachedFile.delete();
                }
            }
        }
    }

    /**
     * Requests the tours for the occasion synchronously; the outcome is delivered only through bus
     * events posted from the callback, not as a return value.
     */
    private void downloadTours(final ModelOccasion occasion) {
        RequestTours request = new RequestTours(occasion);
        downloadFactory.<ResponseTours>getSyncDownloader(new IDownloaderCallback<ResponseTours>() {

            @Override
            public void onDownloadSuccess(ResponseTours response) {
                ZLog.w(TAG + "|" + "ResponseTours onDownloadSuccess");
                // With exactly one tour, the occasion gets that tour's ID, the sort value of the
                // matching checkpoint and the stored flag; with several tours it keeps none of
                // these.
                if (response.getTours().size() == 1) {
                    occasion.setTourId(((ModelTour) response.getTours().get(0)).getId());

                    boolean checkpointSortFound = false;
                    for(ModelCheckpoint checkpoint : ((ModelTour) response.getTours().get(0)).getCheckpoints()) {
                        // The flag keeps the first match, so a later checkpoint with the same ID
                        // cannot overwrite the sort value.
                        if (checkpoint.getCheckpointId() == occasion.getCheckpointId() && !checkpointSortFound){
                            occasion.setCheckpointSort(checkpoint.getSort());
                            checkpointSortFound = true;
                        }
                    }
                    occasion.setStored(true);
                }

                try {
                    // jobId is read from the raw JSON for every successful reply; when it is
                    // missing or not an int, getInt throws and 0 is used.
                    occasion.setJobId(response.getRawResponse().getInt("jobId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    occasion.setJobId(0);
                }

                // Several tours are posted with the occasion unsaved; zero tours take the else
                // branch, which saves the occasion without a tour and posts the empty list.
                if (response.getTours().size() > 1) {
                    bus.post(new MultipleToursEvent(response, occasion));
                } else {
                    database.saveOccasion(occasion);
                    bus.post(new ToursDownloadedEvent(response.getTours()));
                }
            }

            @Override
            public void onDownloadError(ResponseTours response) {
                ZLog.e(TAG + "|" + "ResponseTours onDownloadError: " +  IHttpResponse.getErrorMessageForLog(response));

                // A null response becomes -1, which the switch below turns into 0.
                int error = response == null ? -1 : response.getError().getCode();

                // map the server error code to the event result code
                switch (error) {
                    // For example, a response with error code 7 posts ToursDownloadedEvent(3,
                    // occasion), and code 9 posts result 0.
                    case 4:
                        error = 1;
                        break;
                    case 5:
                        error = 2;
                        break;
                    case 7:
                        error = 3;
                        break;
                    default:
                        error = 0;
                        break;
                }

                // On error the occasion is not saved; its job ID is reset before it is passed on
                // to listeners.
                occasion.setJobId(0);

                bus.post(new ToursDownloadedEvent(error, occasion));
            }
        }, ResponseTours.class).download(request);
    }

    /**
     * All three uploads run in this order even when an earlier one fails; the synchronizer is
     * unregistered only when all three return true, and onServiceFinished is called in every case.
     */
    private void synchronize()
    {
        boolean areOccasionsUploaded = saveOccasions();

        boolean areEventsUploaded = saveEvents();

        boolean areTagTimesUploaded = uploadTagsTime();

        if (areOccasionsUploaded && areEventsUploaded && areTagTimesUploaded)
        {
            BrabeviaApplication.getSynchronizationHelper().unregisterSynchronizer(new CheckpointSynchronizator());
        }

        BrabeviaApplication.getSynchronizationHelper().onServiceFinished();
    }

    /**
     * Uploads only the tag times, unlike synchronize, and registers the synchronizer when that
     * fails.
     */
    private void saveTagsTime() {
        if (!uploadTagsTime())
        {
            BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new CheckpointSynchronizator());
        }
    }

    /**
     * Reads every stored tag time, keyed by _id. With an empty table it returns true without a
     * request. On success, the rows that were sent are deleted.
     */
    private boolean uploadTagsTime() {
        Map<Integer, Date> tags = new HashMap<Integer, Date>();

        {
            // The cursor is closed in finally even if reading throws; a null cursor leaves the map
            // empty, so the method returns true without a request.
            Cursor cursor = null;
            try {
                cursor = getApplicationContext().getContentResolver().query(ProviderTagTime.CONTENT_URI, ProviderTagTime.available, null, null, null);

                if (cursor != null) {
                    int tagIdIndex = cursor.getColumnIndex("_id");
                    int tagDateIndex = cursor.getColumnIndex("date");
                    while (cursor.moveToNext()) {
                        tags.put(cursor.getInt(tagIdIndex), new Date(cursor.getLong(tagDateIndex)));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (tags.size() == 0)
        {
            return true;
        }

        RequestWriteLastTagTime request = new RequestWriteLastTagTime(tags);

        CallbackWriteTagTimes callback = new CallbackWriteTagTimes();
        downloadFactory.<ResponseWriteLastTagTime>getSyncDownloader(callback, ResponseWriteLastTagTime.class).download(request);

        if (callback.isSuccess())
        {
            // Only the IDs read before the request are deleted, so tag times inserted while the
            // upload ran stay for the next run. With IDs 4 and 9, makePlaceholders gets the count
            // 2 and the IDs are bound as the strings "4" and "9".
            String[] sent = tags.keySet().stream().map(String::valueOf).toArray(String[]::new);
            getApplicationContext().getContentResolver().delete(ProviderTagTime.CONTENT_URI,
                    "_id IN (" + DatabaseHelper.makePlaceholders(sent.length) + ")", sent);
        }

        return callback.isSuccess();
    }

    /**
     * Keeps whichever response reached either callback method, so the caller reads success and
     * error after the synchronous download returns; with no response, or a null one, isSuccess is
     * false and getError is null.
     */
    private static class CallbackWriteTagTimes implements IDownloaderCallback<ResponseWriteLastTagTime> {

        private ResponseWriteLastTagTime response;

        @Override
        public void onDownloadSuccess(ResponseWriteLastTagTime response) {
            ZLog.w(TAG + "|" + "ResponseWriteLastTagTime onDownloadSuccess");
            this.response = response;
        }

        @Override
        public void onDownloadError(ResponseWriteLastTagTime response) {
            ZLog.e("ResponseUploadOccasions|" + "ResponseWriteLastTagTime onDownloadError: " +   IHttpResponse.getErrorMessageForLog(response));
            this.response = response;
        }

        public boolean isSuccess()
        {
            return response != null && response.isSuccess();
        }

        public ModelHttpError getError()
        {
            return response != null ? response.getError() : null;
        }
    }

    /**
     * Same pattern as CallbackWriteTagTimes: stores the occasion upload response for
     * saveOccasions, which reads the error code from it.
     */
    private static class CallbackUploadOccasions implements IDownloaderCallback<ResponseUploadOccasions> {

        private ResponseUploadOccasions response;

        @Override
        public void onDownloadSuccess(ResponseUploadOccasions response) {
            ZLog.w(TAG + "|" + "ResponseUploadOccasions onDownloadSuccess");
            this.response = response;
        }

        @Override
        public void onDownloadError(ResponseUploadOccasions response) {
            ZLog.e("ResponseUploadOccasions|" + "ResponseUploadOccasions onDownloadError: " +   IHttpResponse.getErrorMessageForLog(response));
            this.response = response;
        }

        public boolean isSuccess()
        {
            return response != null && response.isSuccess();
        }

        public ModelHttpError getError()
        {
            return response == null ? null : response.getError();
        }
    }

    /**
     * Stores the event upload response so uploadEvent can read success, the new event ID and the
     * error after the synchronous call.
     */
    private static class CallbackUploadEvents implements IDownloaderCallback<ResponseUploadEvent> {

        private ResponseUploadEvent response;

        @Override
        public void onDownloadSuccess(ResponseUploadEvent response) {
            ZLog.w(TAG + "|" + "ResponseUploadEvent onDownloadSuccess");
            this.response = response;
        }

        @Override
        public void onDownloadError(ResponseUploadEvent response) {
            ZLog.e("ResponseUploadOccasions|" + "ResponseUploadEvent onDownloadError: " +   IHttpResponse.getErrorMessageForLog(response));
            this.response = response;
        }

        public boolean isSuccess()
        {
            return response != null && response.isSuccess();
        }

        public int getEventId()
        {
            // -1 when no response arrived; uploadEvent uploads images only for an ID above 0.
            return response != null ? response.getEventId() : -1;
        }

        public ModelHttpError getError()
        {
            return response != null ? response.getError() : null;
        }
    }
}
