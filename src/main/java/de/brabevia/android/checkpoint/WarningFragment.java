/*
 * Builds and sends a warning event. The user picks an event type from a spinner that a
 * CursorLoader fills from the event-type provider, can pick a job, writes a description, and
 * attaches photos from the gallery or the camera. Every input is collected in the one ModelEvent
 * field. The send menu item checks that field, shows a progress dialog and uploads the event on a
 * background thread, then uploads its photos under the event id the server returns, and posts
 * EventSavedEvent on the checkpoint bus. The fragment listens on that same bus for
 * EventAddedEvent, only while it is started, to close the dialog and then either notify an
 * IOnEventAdded listener or reset the form.
 */
package de.brabevia.android.checkpoint;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Subscribe;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.database.ProviderEventType;
import de.brabevia.android.checkpoint.events.EventAddedEvent;
import de.brabevia.android.checkpoint.events.EventSavedEvent;
import de.brabevia.android.checkpoint.helpers.CheckpointPreferenceHelper;
import de.brabevia.android.checkpoint.models.ModelEvent;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.ImageUploader;
import de.brabevia.android.downloader.request.RequestEventTypes;
import de.brabevia.android.downloader.request.RequestUploadEventImage;
import de.brabevia.android.downloader.request.RequestUploadEvents;
import de.brabevia.android.downloader.response.ResponseEventTypes;
import de.brabevia.android.downloader.response.ResponseUploadEvents;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.util.AnimationHelper;
import de.brabevia.android.util.PictureSelectHelper;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;

/**
 * Acts as its own loader callback, so the LoaderManager fills the event-type spinner under
 * LOADER_EVENTS_TYPES.
 */
public class WarningFragment
extends Fragment
implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * The event being built. The send, photo and activity-result handlers all dereference it, so
     * setEvent or the saved state must supply it before the user acts. After a successful send
     * without a listener, it is replaced by a fresh instance.
     */
    private ModelEvent event;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String RETAIN_EVENT = "_event";
    private static final String RETAIN_JOB_NAME = "_job_name";
    private static final String RETAIN_EVENT_TYPE = "_event_type";
    /**
     * Request code for JobSelectActivity. The gallery uses 102 and the camera uses 101, and
     * onActivityResult matches all three.
     */
    private static final int CODE_JOB_SEARCH = 300;

    /**
     * Spinner position to re-apply once the loader delivers rows; -1 means none. It has to be held
     * here because the spinner is empty until onLoadFinished runs.
     */
    private int selectedEventTypePosition = -1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(RETAIN_EVENT, event);
        // Only the label is saved here; the chosen job id travels inside the serialized event.
        outState.putString(RETAIN_JOB_NAME, String.valueOf(jobName.getText()));
        // While the spinner has no rows it reports INVALID_POSITION, so the earlier value is kept
        // and a position restored but not yet applied survives a second recreation.
        if (eventType.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            selectedEventTypePosition = eventType.getSelectedItemPosition();
        }
        outState.putInt(RETAIN_EVENT_TYPE, selectedEventTypePosition);
    }

    private LinearLayout photoContainer;
    private EditText descriptionView;
    private View jobSelectView;
    private TextView jobName;
    private View jobTitle;
    private View jobLine;
    private View root;
    private View addImageButton;
    private View addPhotoButton;
    private FloatingActionButton addButton;
    private Spinner eventType;
    private ProgressBar eventTypeBar;
    private SimpleCursorAdapter eventTypeAdapter;
    private LinearLayout.LayoutParams photoParams;

    private PictureSelectHelper pictureSelectHelper;
    private ProgressDialog dialog;
    private IOnEventAdded eventListener;

    private static final int LOADER_EVENTS_TYPES = 1001;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup      container,
            Bundle         savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_warning, container, false);
        // Needed so onCreateOptionsMenu adds the send item.
        setHasOptionsMenu(true);

        addImageButton = root.findViewById(R.id.warning_add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("WarningFragment: addImageButton clicked");
                startActivityForResult(pictureSelectHelper.getGalleryIntent(), 102);
                // Once the picker is launched, the menu collapses back to the single add button.
                showBigButton();
                hideSmallButtons();
            }
        });

        addPhotoButton = root.findViewById(R.id.warning_add_photo);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("WarningFragment: addPhotoButton clicked");
                try {
                    // This may only ask for permission, in which case the camera is started later
                    // from onRequestPermissionsResult. The buttons collapse in both cases.
                    tryTakePicture();
                    showBigButton();
                    hideSmallButtons();
                } catch (IOException e) {
                    ZLog.e("WarningFragment: Error in tryTakePicture: " + e.getMessage());
                    e.printStackTrace();
                    UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
                }
            }
        });

        addButton = (FloatingActionButton) root.findViewById(R.id.warning_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("WarningFragment: addButton clicked");
                hideBigButton();
                showSmallButtons();
            }
        });

        photoContainer = (LinearLayout) root.findViewById(R.id.warning_photo_container);
        // Four thumbnails share the screen width minus 70 px. For example, on a 1080 px wide
        // screen each is (1080 - 70) / 4 = 252 px wide with a 10 px right margin.
        photoParams = new LinearLayout.LayoutParams((UiHelper.getScreenWidth(getActivity()) - 70) / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        photoParams.rightMargin = 10;

        descriptionView = (EditText) root.findViewById(R.id.warning_text);

        eventType = (Spinner) root.findViewById(R.id.warning_type);
        // Shows each row's name column in text1. The adapter starts with no cursor, and
        // onLoadFinished swaps one in.
        String[] from = new String[] {"name"};
        int[] to = new int[] {android.R.id.text1};

        eventTypeAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, from, to, 0);
        eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventType.setAdapter(eventTypeAdapter);

        eventTypeBar = (ProgressBar) root.findViewById(R.id.warning_type_loader);

        // On recreation, initLoader reattaches to the existing loader instead of starting a new
        // query.
        getLoaderManager().initLoader(LOADER_EVENTS_TYPES, null, this);

        jobSelectView = root.findViewById(R.id.jobSelectView);
        jobTitle = root.findViewById(R.id.warning_job_title_container);
        jobLine = root.findViewById(R.id.warning_job_line);

        jobName = (TextView) jobSelectView.findViewById(R.id.workerName);
        // The job row starts with the selection prompt, and its id field stays hidden.
        jobName.setText(R.string.scan_job_select);
        TextView jobId = (TextView) jobSelectView.findViewById(R.id.workerId);
        jobId.setText(null);
        jobId.setVisibility(View.GONE);

        pictureSelectHelper = new PictureSelectHelper(getActivity());

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.warning_title));
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        // A restored event replaces anything passed through setEvent, and the saved spinner
        // position waits for the loader.
        if (savedInstanceState != null) {
            event = (ModelEvent) savedInstanceState.getSerializable(RETAIN_EVENT);
            jobName.setText(savedInstanceState.getString(RETAIN_JOB_NAME));
            selectedEventTypePosition = savedInstanceState.getInt(RETAIN_EVENT_TYPE, -1);
        }
        else {
            BrabeviaApplication application = (BrabeviaApplication) getActivity().getApplication();
            // Runs only on first creation. It is an asynchronous event-types request with no
            // callback; the spinner itself is fed only by the loader.
            application.getDownloaderFactory().getAsyncDownloader(null, ResponseEventTypes.class).download(new RequestEventTypes());
        }

        if (event != null) {
            // The job picker is shown only when the event has no checkpoint id (0), which matches
            // the job check on send. Thumbnails are rebuilt and tagged with their path, because
            // removal reads that tag.
            setJobVisibility(event.getCheckpointId() != 0 ? View.GONE : View.VISIBLE);
            for (String path : event.getImagePaths()) {
                addPhotoToContainer(pictureSelectHelper.getThumbnail(path)).setTag(path);
            }
        }

        return root;
    }

    /**
     * The click listener is attached on every call, even when the row is hidden; its result comes
     * back under CODE_JOB_SEARCH.
     */
    public void setJobVisibility(int visibility) {
        jobLine.setVisibility(visibility);
        jobSelectView.setVisibility(visibility);
        jobTitle.setVisibility(visibility);
        jobSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startActivityForResult(new Intent(getActivity(), JobSelectActivity.class), CODE_JOB_SEARCH);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // With Otto, a result posted while the fragment is stopped is not delivered to it.
        BrabeviaApplication.getCheckpointBus().register(this);
    }

    @Override
    public void onStop() {
        BrabeviaApplication.getCheckpointBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEventAddedEvent(EventAddedEvent result) {
        // The dialog exists only while a send started here is pending, so any other
        // EventAddedEvent is ignored and a result is handled once.
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        // A failed send keeps the form as it is, so it can be sent again.
        if (!result.isSuccess()) {
            UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
            return;
        }
        UiHelper.createSnackbar(root, R.string.warning_msg_success);

        // When a listener is set, it decides what happens next and the form is left as it is.
        if (eventListener != null) {
            ZLog.e("send event notif");
            eventListener.onSuccess();
        }
        else {
            jobName.setText(R.string.scan_job_select);
            descriptionView.setText("");
            photoContainer.removeAllViews();

            // A tour id of -1 gives a fresh event carrying only the current time. Otherwise the
            // checkpoint id is carried over, so the next warning stays on the same checkpoint. In
            // both cases the job id and image paths start empty.
            if (event.getTourId() == -1) {
                event = new ModelEvent(Calendar.getInstance().getTime());
            }
            else {
                event = new ModelEvent(event.getCheckpointId(), Calendar.getInstance().getTime());
            }
        }
    }

    private void showSmallButtons() {
        // The small buttons fade in, shifted by -60 dp.
        AnimationHelper.fadeInAndMove(addImageButton, UiHelper.convertDpToPixel(-60, getActivity()));
        addImageButton.setClickable(true);
        addPhotoButton.setClickable(true);
    }

    private void hideSmallButtons() {
       AnimationHelper.fadeOutAndMove(addImageButton, UiHelper.convertDpToPixel(-60, getActivity()));
       // Hidden buttons are made unclickable so that taps on their space do nothing.
       addImageButton.setClickable(false);
       addPhotoButton.setClickable(false);
    }

    private void showBigButton() {
        addButton.show();
        addButton.setClickable(true);
    }

    private void hideBigButton() {
        addButton.hide();
        addButton.setClickable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_send:
            // The order of checks is: first a type must be chosen, then a job, which is needed
            // only without a checkpoint. A job id below 1 counts as no job.
            if (eventType.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                UiHelper.createErrorToast(getActivity(), R.string.warning_type_not_selected);
                return true;
            }
            if ((event.getCheckpointId() == 0) && (event.getJobId() < 1)) {
                UiHelper.createErrorToast(getActivity(), R.string.scan_job_select);
                return true;
            }
            // The description and type are written into the event before uploadEvent captures it.
            // The dialog stays open until onEventAddedEvent dismisses it.
            event.setDescription(descriptionView.getText().toString());
            dialog = UiHelper.createProgressDialog(getActivity(), R.string.qr_res_loading);
            dialog.show();

            setTypeToEvent();
            uploadEvent();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setTypeToEvent() {
        Cursor cursor = eventTypeAdapter.getCursor();
        // Column 0 is _id because of the projection order in onCreateLoader. For example,
        // selecting position 2 stores the third row's _id as the type.
        cursor.moveToPosition(eventType.getSelectedItemPosition());
        event.setType(cursor.getInt(0));
    }

    /**
     * Sends the event (WarningService.svc/new), then each of its pictures for the event id the
     * server answers, off the main thread. The EventSavedEvent reaches this form again as the
     * EventAddedEvent above, through CheckpointService.
     */
    private void uploadEvent() {
        // Captured so that replacing the event field after a success cannot change what this
        // thread uploads.
        final ModelEvent sentEvent = event;
        final RequestUploadEvents request = new RequestUploadEvents(
                new CheckpointPreferenceHelper(getActivity()).getTms(), Collections.singletonList(sentEvent));
        final IDownloaderFactory factory = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory();
        // The sync downloader blocks, so the network work runs on its own thread instead of the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                factory.getSyncDownloader(new IDownloaderCallback<ResponseUploadEvents>() {
                    @Override
                    public void onDownloadSuccess(ResponseUploadEvents response) {
                        // Each photo is a separate upload bound to the first returned event id. A
                        // missing file is logged and skipped, and success is still posted
                        // afterwards.
                        for (String path : sentEvent.getImagePaths()) {
                            try {
                                new ImageUploader(new RequestUploadEventImage(response.getEventIds().get(0)).createRequest(), path).upload();
                            } catch (ImageUploader.NoFileException e) {
                                ZLog.e("WarningFragment: picture not found: " + path);
                            }
                        }
                        BrabeviaApplication.getCheckpointBus().post(new EventSavedEvent(true));
                    }

                    @Override
                    public void onDownloadError(ResponseUploadEvents response) {
                        // The failure is reported on the bus without uploading any photos.
                        BrabeviaApplication.getCheckpointBus().post(new EventSavedEvent(false));
                    }
                }, ResponseUploadEvents.class).download(request);
            }
        }).start();
    }

    /**
     * The caller must tag the returned view with its path. The path must already be in the event,
     * because the four-photo check counts the event's paths; adding the fourth path hides the add
     * buttons.
     */
    private ImageView addPhotoToContainer(Bitmap thumbnail) {
        ImageView photo = new ImageView(getActivity());
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View photoView) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Only the positive button removes the photo; the negative button just
                        // closes the dialog.
                        if (button == AlertDialog.BUTTON_POSITIVE) {
                            ((ImageView) photoView).setImageBitmap(null);
                            String path = (String) photoView.getTag();
                            // Checked before the path is removed, so going from four photos to
                            // three shows the add buttons again.
                            if (event.getImagePaths().size() == 4) {
                                changeImageButtonsVisibility(View.VISIBLE);
                            }
                            event.removeImagePath(path);
                            photoContainer.removeView(photoView);
                        }
                    }
                };
                AlertDialog builder = UiHelper.createWarningDialog(getActivity(), R.string.warning_warn_remove);
                builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.warning_warn_remove_yes), listener);
                builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), listener);
                builder.show();
            }
        });
        photo.setImageBitmap(thumbnail);
        photoContainer.addView(photo, photoParams);
        if (event.getImagePaths().size() == 4) {
            changeImageButtonsVisibility(View.INVISIBLE);
        }
        return photo;
    }

    private void changeImageButtonsVisibility(int visibility) {
        ZLog.e("ChangeVisibility");
        // Applies to all three add buttons. The main button's animation is cleared first, and then
        // the visibility is set.
        addImageButton.setVisibility(visibility);
        addPhotoButton.setVisibility(visibility);
        addButton.clearAnimation();
        addButton.setVisibility(visibility);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_warning, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // SimpleCursorAdapter needs the _id column and shows the name column. Listing _id first
        // makes it column 0 for setTypeToEvent.
        String[] projection = new String[] {
                    "_id",
                    "name",
        };
        return new CursorLoader(getActivity(), ProviderEventType.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        eventTypeAdapter.swapCursor(cursor);

        // The selection can only be re-applied once rows exist, which is why it is done here
        // rather than in onCreateView.
        if (selectedEventTypePosition > -1) {
            eventType.setSelection(selectedEventTypePosition);
        }

        eventTypeBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference to the cursor that the loader is about to release.
        eventTypeAdapter.swapCursor(null);
    }

    /**
     * @param event the event to set
     */
    public void setEvent(ModelEvent event) {
        // The job row and thumbnails are built from the event only in onCreateView, so a call
        // after that does not update the screen.
        this.event = event;
    }

    public void setEventListener(IOnEventAdded eventListener) {
        // When set, a successful send calls onSuccess instead of resetting the form.
        this.eventListener = eventListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZLog.i("WarningFragment: onActivityResult called. requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // A null path is ignored without any message. If addImagePath refuses the path, a
            // toast is shown and nothing is added.
            String path = pictureSelectHelper.getPath(data.getData());
            if (path != null) {
                ZLog.i("WarningFragment: Image path from gallery: " + path);
                if (event.addImagePath(path)) {
                    // The thumbnail is taken from the content URI first and falls back to the file
                    // path.
                    Bitmap thumb = pictureSelectHelper.getThumbnail(data.getData());
                    if (thumb == null) {
                        thumb = pictureSelectHelper.getThumbnail(path);
                    }
                    addPhotoToContainer(thumb).setTag(path);
                }
                else {
                    ZLog.e("WarningFragment: Failed to add image path");
                    UiHelper.createErrorToast(getActivity(), R.string.warning_error_image_added);
                }
            }
        }
        else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            String path = null;
            try {
                // The helper supplies the path of the file the camera wrote. The full bitmap is
                // handed back to the helper, and any IOException returns before the path reaches
                // the event.
                path = pictureSelectHelper.getCameraImagePath();
                ZLog.i("WarningFragment: Image path from camera: " + path);
                Uri uri = Uri.fromFile(new File(path));

                // Notify observers of the new picture
                getActivity().getContentResolver().notifyChange(uri, null);

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                pictureSelectHelper.handleBitmapDataFromCamera(bitmap);
            } catch (IOException e) {
                ZLog.e("WarningFragment: Error handling camera image: " + e.getMessage());
                UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
                e.printStackTrace();
                return;
            }

            if (event.addImagePath(path)) {
                addPhotoToContainer(pictureSelectHelper.getThumbnail(path)).setTag(path);
            }
            else {
                ZLog.e("WarningFragment: Failed to add camera image path");
                UiHelper.createErrorToast(getActivity(), R.string.warning_error_image_added);
            }
        }
        else if (requestCode == CODE_JOB_SEARCH && resultCode == Activity.RESULT_OK) {
            // Storing the job id is what lets the job check on send pass.
            ModelJob job = (ModelJob) data.getSerializableExtra("de.brabevia.android.checkpoint.job_selected");
            event.setJobId(job.getId());
            jobName.setText(job.getName());
        }
        else {
            // Other request codes, and cancelled results for the three codes above, go to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static final int MY_PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so only the first result is checked. A denial does
        // nothing further.
        if (requestCode == MY_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }
    }

    private void tryTakePicture() throws IOException {
        // The permission checked is external-storage write. The camera intent is launched only
        // once it is granted.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            ZLog.i("WarningFragment: Permission granted for camera");
            takePicture();
        }
        else {
            ZLog.i("WarningFragment: Requesting permission for camera");
            requestPermissions(
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    MY_PERMISSION_REQUEST_CODE);
        }
    }

    private void takePicture() {
        try {
            ZLog.i("WarningFragment: takePicture called");
            // Any exception while building or starting the camera intent ends in an error toast.
            Intent takePictureIntent = pictureSelectHelper.getCameraIntent();
            startActivityForResult(takePictureIntent, 101);
        }
        catch (Exception e) {
            ZLog.e("WarningFragment: Error in takePicture: " + e.getMessage());
            e.printStackTrace();
            UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
        }
    }

    /**
     * Lets a host react to a successful send in place of the built-in form reset.
     */
    public static interface IOnEventAdded {
        void onSuccess();
    }
}
