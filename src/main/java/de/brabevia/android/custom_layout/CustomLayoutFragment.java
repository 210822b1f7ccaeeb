/*
 * Shows a form for recording an extended event and saves it. The form has an event type spinner
 * filled by a CursorLoader, a free-text description, photos from the gallery or camera, and custom
 * fields built from a layout fetched over the custom layout bus. On first creation the model is
 * seeded from the arguments given to instance(); on recreation the model, layout and spinner
 * position come back from saved state. onCreateView reads that state and builds the fixed views.
 * onActivityCreated then registers on the bus, requests the layout if needed, and rebuilds the
 * thumbnails and custom fields. Saving copies the form into the event, checks required fields,
 * posts an AddEventEvent to the checkpoint bus and notifies the hosting activity.
 */
package de.brabevia.android.custom_layout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.database.ProviderEventType;
import de.brabevia.android.checkpoint.events.AddEventEvent;
import de.brabevia.android.custom_layout.event.GetLayoutEvent;
import de.brabevia.android.custom_layout.event.GotLayoutEvent;
import de.brabevia.android.custom_layout.helper.CustomViewGenerator;
import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.custom_layout.model.ModelExtendedField;
import de.brabevia.android.custom_layout.model.ModelLayout;
import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;
import de.brabevia.android.custom_layout.model.ModelLayoutField;
import de.brabevia.android.downloader.request.RequestEventTypes;
import de.brabevia.android.downloader.response.ResponseEventTypes;
import de.brabevia.android.util.AnimationHelper;
import de.brabevia.android.util.PictureSelectHelper;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class CustomLayoutFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The EXTRA_ keys serve both as argument keys and as saved-state keys, while the SAVE_ keys
     * appear only in saved state.
     */
    private static final String EXTRA_JOB = "job";
    private static final String EXTRA_LAYOUT = "layout";
    private static final String SAVE_CUSTOM_LAYOUT = "custom_layout";
    private static final String SAVE_EVENT = "event";
    private static final String SAVE_EVENT_TYPE_POSITION = "event_type_position";
    private static final String EXTRA_CHECKPOINT = "checkpoint";
    private static final String EXTRA_CHECKPOINT_TOUR_SORT = "checkpoint_tour_sort";
    /**
     * Set only while the loading dialog is showing, so a recreated fragment knows the layout reply
     * had not arrived and must request it again.
     */
    private static final String SAVE_DIALOG_VISIBLE = "is_dialog_visible";

    /**
     * Passed to initLoader; onCreateLoader ignores the id and always builds the event type loader.
     */
    private static final int LOADER_EVENTS_TYPES = 1001;

    /**
     * Divides the screen width for thumbnail sizing, and when the event holds exactly this many
     * images the add buttons are hidden.
     */
    private static final int MAX_IMAGES = 4;

    /**
     * Matched in onRequestPermissionsResult to continue into takePicture once the camera
     * permission is granted.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 1;

    /**
     * -1 means there is no position to restore; it is set only from saved state and applied in
     * onLoadFinished once the cursor exists.
     */
    private int eventTypePosition = -1;

    private int jobId, checkpointId, checkpointTourSort;
    private ModelLayoutDefinition layoutDefinition;
    /**
     * Stays null until a successful GotLayoutEvent or a restore that held one; it is saved only
     * when non-null.
     */
    private ModelLayout customLayout;
    /**
     * The event being edited; it is created fresh on first creation and parcelled in and out of
     * saved state otherwise.
     */
    private ModelExtendedEvent extendedEvent;

    private LinearLayout.LayoutParams photoParams;

    /**
     * Holds one view per non-hidden field; validation reads each view's ModelLayoutField from tag
     * R.id.TAG_TYPE, and value collection asks the generator for each view's value.
     */
    private ArrayList<View> customFieldViews;
    private CustomViewGenerator generator;

    /**
     * Shown while a GetLayoutEvent is outstanding and dismissed by onGotLayoutEvent or
     * onDestroyView.
     */
    private Dialog loadingDialog;
    private Toolbar toolbar;
    private View root;

    // Main views.
    private LinearLayout customFieldsContainer;
    public LinearLayout photoContainer;
    public EditText descriptionView;

    // Add button views.
    private FloatingActionButton addButton;
    private View addImageButton;
    private View addPhotoButton;

    // Event type loader views.
    private Spinner eventType;
    private ProgressBar eventTypeBar;
    /**
     * Its cursor is null until the loader delivers one, so the spinner is empty until then.
     */
    private SimpleCursorAdapter eventTypeAdapter;

    /**
     * Created in onActivityCreated, so gallery, camera and thumbnail work is only possible after
     * that point.
     */
    private PictureSelectHelper pictureSelectHelper;
    /**
     * Kept from onCreateView because CustomViewGenerator is built later in onActivityCreated and
     * needs it.
     */
    private LayoutInflater inflater;

    /**
     * These arguments are read in onCreateView only when there is no saved state.
     */
    public static CustomLayoutFragment instance(int jobId, ModelLayoutDefinition layoutDefinition, int checkpointId,
            int checkpointTourSort) {
        CustomLayoutFragment fragment = new CustomLayoutFragment();
        Bundle args = new Bundle(3);
        args.putInt(EXTRA_JOB, jobId);
        args.putParcelable(EXTRA_LAYOUT, layoutDefinition);
        args.putInt(EXTRA_CHECKPOINT, checkpointId);
        args.putInt(EXTRA_CHECKPOINT_TOUR_SORT, checkpointTourSort);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected, so the save item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize some of the view references.
        View rootView = inflater.inflate(R.layout.fragment_custom_layout, container, false);
        root = rootView;
        this.inflater = inflater;
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.warning_title);

        Bundle bundle = getArguments();
        if (savedInstanceState == null && bundle != null) {
            // When the fragment just gets created, the bundle contains
            // everything we really need to continue from here.
            jobId = bundle.getInt(EXTRA_JOB, -1);
            // On first creation the layout definition is dereferenced at once for its id, and
            // again in onActivityCreated.
            layoutDefinition = bundle.getParcelable(EXTRA_LAYOUT);
            checkpointId = bundle.getInt(EXTRA_CHECKPOINT);
            checkpointTourSort = bundle.getInt(EXTRA_CHECKPOINT_TOUR_SORT);

            // Request the event types.
            RequestEventTypes requestEventTypes = new RequestEventTypes();
            ((BrabeviaApplication) getActivity().getApplication())
                    .getDownloaderFactory()
                    .getAsyncDownloader(null, ResponseEventTypes.class)
                    .download(requestEventTypes);

            // Initialize our data model.
            extendedEvent = new ModelExtendedEvent(layoutDefinition.getId(), jobId, Calendar.getInstance().getTime());
            // The event is stamped with the current time here; a restored event keeps the time it
            // was given on first creation.
            extendedEvent.setCheckpointId(checkpointId);
            extendedEvent.setCheckpointTourSort(checkpointTourSort);
        } else if (savedInstanceState != null) {

            // When restoring, we need to restore everything we find.
            jobId = savedInstanceState.getInt(EXTRA_JOB, -1);
            layoutDefinition = savedInstanceState.getParcelable(EXTRA_LAYOUT);
            checkpointId = savedInstanceState.getInt(EXTRA_CHECKPOINT);
            checkpointTourSort = savedInstanceState.getInt(EXTRA_CHECKPOINT_TOUR_SORT);

            // This can be null when the state was saved before the layout reply arrived; the
            // SAVE_DIALOG_VISIBLE flag then causes a new request.
            customLayout = savedInstanceState.getParcelable(SAVE_CUSTOM_LAYOUT);
            extendedEvent = savedInstanceState.getParcelable(SAVE_EVENT);
            eventTypePosition = savedInstanceState.getInt(SAVE_EVENT_TYPE_POSITION, -1);
        }

        photoContainer = (LinearLayout) rootView.findViewById(R.id.warning_pictures_container);
        customFieldsContainer = (LinearLayout) rootView.findViewById(R.id.warning_custom_container);
        descriptionView = (EditText) rootView.findViewById(R.id.warning_text);

        // This must run before initLoader, because onLoadFinished uses eventTypeAdapter and
        // eventTypeBar and a loader with cached data may call back straight away.
        initializeTypeView();

        // Start loading the event types.
        getLoaderManager().initLoader(LOADER_EVENTS_TYPES, null, this);

        // Initialize other views.
        setupSmallButton();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        // Registration happens before the GetLayoutEvent is posted so the reply can reach
        // onGotLayoutEvent; it is paired with unregister in onDestroyView.
        BrabeviaApplication.getCustomLayoutCommunicationBus().register(this);

        if (savedInstanceState == null) {
            // Only when created from scratch we need to load the layout definition.
            if (layoutDefinition.getId() != ModelLayoutDefinition.DEFAULT.getId()) {
                BrabeviaApplication.getCustomLayoutCommunicationBus().post(new GetLayoutEvent(layoutDefinition.getId()));
                showLoadingDialog();
            }
        } else if (savedInstanceState.getBoolean(SAVE_DIALOG_VISIBLE, false)) {
            BrabeviaApplication.getCustomLayoutCommunicationBus().post(new GetLayoutEvent(layoutDefinition.getId()));
            showLoadingDialog();
        }

        pictureSelectHelper = new PictureSelectHelper(getActivity());
        // Thumbnail width is the screen width minus 70, shared among MAX_IMAGES slots; on a 1080
        // px screen that is (1080 - 70) / 4 = 252 px by integer division, plus 10 px margins on
        // each side.
        photoParams = new LinearLayout.LayoutParams((UiHelper.getScreenWidth(getActivity()) - 70) / MAX_IMAGES,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        photoParams.setMargins(10, 10, 10, 10);

        generator = new CustomViewGenerator(inflater, customFieldsContainer);
        customFieldViews = new ArrayList<>();

        // A restored layout is rendered again, and showCustomFields prefills each field from the
        // restored event's extra fields.
        if (null != customLayout && customLayout.getFields().size() > 0) {
            showCustomFields();
        }

        // Rebuilds a thumbnail for every image already on the event; with four images the add
        // buttons are hidden again by addPhotoToContainer.
        for (String key : extendedEvent.getImages()) {
            // The tag holds the image path so the image can be removed later.
            addPhotoToContainer(pictureSelectHelper.getThumbnail(key)).setTag(key);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ZLog.e("onSaveInstanceState");
        outState.putParcelable(EXTRA_LAYOUT, layoutDefinition);
        outState.putInt(EXTRA_CHECKPOINT, checkpointId);
        outState.putInt(EXTRA_JOB, jobId);
        outState.putInt(EXTRA_CHECKPOINT_TOUR_SORT, checkpointTourSort);

        // The current form values are copied into the event first, so text and field input survive
        // recreation.
        updateEventWithCurrentValues();
        outState.putParcelable(SAVE_EVENT, extendedEvent);

        if (null != loadingDialog && loadingDialog.isShowing())
            outState.putBoolean(SAVE_DIALOG_VISIBLE, true);
        if (null != customLayout) {
            outState.putParcelable(SAVE_CUSTOM_LAYOUT, customLayout);
        }
        // The spinner position is stored rather than the type id; onLoadFinished reapplies it
        // after the cursor is reloaded.
        outState.putInt(SAVE_EVENT_TYPE_POSITION, eventType.getSelectedItemPosition());
    }

    @Override
    public void onDestroyView() {
        BrabeviaApplication.getCustomLayoutCommunicationBus().unregister(this);
        // The dialog is dismissed when the view goes away; if it was still showing at save time,
        // the saved flag brings back a fresh request and dialog.
        hideLoadingDialog();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZLog.i("CustomLayoutFragment: onActivityResult called. requestCode=" + requestCode
                + ", resultCode=" + resultCode);
        // 102: image picked from the gallery, 101: photo taken with the camera.
        if ((requestCode == 102 || requestCode == 101)
                && resultCode == Activity.RESULT_OK) {
            String imagePath = null;
            Bitmap bitmap = null;
            Uri selectedImageUri = null;

            // A gallery result keeps both its resolved path and its content URI, and the URI is
            // tried first for the thumbnail.
            if (requestCode == 102) {
                imagePath = pictureSelectHelper.getPath(data.getData());
                selectedImageUri = data.getData();
            } else {
                imagePath = pictureSelectHelper.getCameraImagePath();
                File imgFile = new  File(imagePath);
                Uri uri = Uri.fromFile(imgFile);
                // A decode failure shows a toast, and the camera path is not added to the event.
                try {
                    Bitmap bitmapImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    pictureSelectHelper.handleBitmapDataFromCamera(bitmapImage);
                } catch (IOException e) {
                    ZLog.e("CustomLayoutFragment: Error handling camera image: " + e.getMessage());
                    UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
                    e.printStackTrace();
                    return;
                }
            }

            // A null path from getPath is dropped without a message; a path that addImage rejects
            // produces an error toast instead.
            if (imagePath != null) {
                ZLog.i("CustomLayoutFragment: Image path: " + imagePath);
                if (extendedEvent.addImage(imagePath)) {
                    if (selectedImageUri != null) {
                        bitmap = pictureSelectHelper.getThumbnail(selectedImageUri);
                    }
                    // Camera results, and gallery URIs whose thumbnail fails, fall back to loading
                    // the thumbnail from the file path.
                    if (bitmap == null) {
                        bitmap = pictureSelectHelper.getThumbnail(imagePath);
                    }

                    ImageView image = addPhotoToContainer(bitmap);
                    // The tag is the key the removal dialog uses to drop this path from the event.
                    image.setTag(imagePath);
                } else {
                    ZLog.e("CustomLayoutFragment: Failed to add image path");
                    UiHelper.createErrorToast(getActivity(), R.string.warning_error_image_added);
                }
            }
        } else {
            // Any other request code, or a cancelled result, is left to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This check runs for every menu item. With an empty description, nothing else happens,
        // not even the save.
        if (descriptionView.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.warning_description_empty, Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(item);
        }
        // The keyboard is hidden only after the description check passes, and this happens for any
        // menu item.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionView.getWindowToken(), 0);

        if (item.getItemId() != R.id.save_layout) {
            return super.onOptionsItemSelected(item);
        }

        // Form values must be copied into the event before validation, because
        // validateRequiredFields reads extendedEvent.getExtraField.
        updateEventWithCurrentValues();
        // When validation fails the form stays open and true is still returned, so the selection
        // counts as handled.
        if (validateRequiredFields()) {
            saveEvent();

            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.layout_saving, Toast.LENGTH_SHORT).show();
            }
            // The cast throws ClassCastException if the host activity does not implement the
            // interface; the listener is null only when the fragment is detached.
            OnLayoutSavedListener listener = (OnLayoutSavedListener) getActivity();
            if (null != listener) {
                listener.onLayoutSaved(extendedEvent.getLayoutId());
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_custom_layout, menu);
    }

    /**
     * Posts the event to the checkpoint bus for saving.
     */
    private void saveEvent() {
        // Nothing here waits for a result; whatever handles AddEventEvent on the checkpoint bus
        // does the storing.
        BrabeviaApplication.getCheckpointBus().post(new AddEventEvent(extendedEvent));
    }

    /**
     * Validates whether all the mandatory fields are filled correctly.
     * @return true if the form is valid, false if there are missing fields.
     */
    private boolean validateRequiredFields() {
        // Each required field without a value is passed to showMissingValueError, and allFine
        // becomes the negation of its result; the loop never stops early, so every such field is
        // visited.
        boolean allFine = true;

        for (View view : customFieldViews) {
            ModelLayoutField type = (ModelLayoutField) view.getTag(R.id.TAG_TYPE);
            if (type.getStatus() == ModelLayoutField.Status.REQUIRED) {
                // Now we should have a value.
                if (null == extendedEvent.getExtraField(type.getId())) {
                    allFine = !generator.showMissingValueError(view);
                }
            }
        }
        return allFine;
    }

    /**
     * Initializes the small buttons (add image, add photo) and the main add button.
     */
    private void setupSmallButton() {
        addImageButton = root.findViewById(R.id.warning_add_image);
        // Opens the gallery under request code 102, then collapses the small buttons back into the
        // big one.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("CustomLayoutFragment: addImageButton clicked");
                startActivityForResult(pictureSelectHelper.getGalleryIntent(), 102);
                showBigButton();
                hideSmallButtons();
            }
        });

        addPhotoButton = root.findViewById(R.id.warning_add_photo);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("CustomLayoutFragment: addPhotoButton clicked");
                // tryTakePicture may only request the permission; the buttons collapse either way,
                // and the camera opens later from onRequestPermissionsResult.
                try {
                    tryTakePicture();
                    showBigButton();
                    hideSmallButtons();
                } catch (IOException e) {
                    ZLog.e("CustomLayoutFragment: Error in tryTakePicture: " + e.getMessage());
                    e.printStackTrace();
                    UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
                }
            }
        });

        addButton = (FloatingActionButton) root.findViewById(R.id.warning_add);
        // The big button expands into the two small buttons.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("CustomLayoutFragment: addButton clicked");
                hideBigButton();
                showSmallButtons();
            }
        });
    }

    /**
     * Displays the custom fields defined in the custom layout, skipping hidden ones.
     */
    private void showCustomFields() {
        // Sort the fields by their sort number.
        Collections.sort(customLayout.getFields(), new Comparator<ModelLayoutField>() {
            @Override
            public int compare(ModelLayoutField lhs, ModelLayoutField rhs) {
                return lhs.getSort() - rhs.getSort();
            }
        });

        // The list is emptied before rebuilding so that validation and value collection see only
        // the current views.
        customFieldViews.clear();
        customFieldsContainer.setVisibility(View.VISIBLE);

        // Generate all fields.
        for (ModelLayoutField field : customLayout.getFields()) {
            // Hidden fields get no view, so they are neither validated nor written into the event.
            if (field.getStatus() != ModelLayoutField.Status.HIDDEN) {
                View view = null;
                try {
                    // Each view is prefilled with the value already stored on the event for that
                    // field id; a ClassCastException or a null view leaves the field out of
                    // customFieldViews.
                    view = generator.addView(field, extendedEvent.getExtraField(field.getId()));
                    if (null != view) {
                        customFieldViews.add(view);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Initializes the event type view. This view doesn't contain any values until the loader
     * initialized in onCreateView() loads data from the database.
     */
    private void initializeTypeView() {
        eventType = (Spinner) root.findViewById(R.id.warning_type);

        // The "name" column maps into text1; the cursor also needs "_id", which
        // SimpleCursorAdapter requires and which the loader projection includes.
        String[] from = { "name" };
        int[] to = { android.R.id.text1 };

        eventTypeAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, from, to, 0);
        eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventType.setAdapter(eventTypeAdapter);

        eventTypeBar = (ProgressBar) root.findViewById(R.id.warning_type_loader);
    }

    /**
     * Shows a loading dialog.
     */
    private void showLoadingDialog() {
        // The dialog is cancelable, and cancelling it navigates back, because the form cannot work
        // without its layout.
        loadingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.layout_loading), true);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        });
        loadingDialog.show();
    }

    /**
     * Hides the loading dialog.
     */
    private void hideLoadingDialog() {
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached; that exception is only logged.
        if (null != loadingDialog) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the small buttons with an animation.
     */
    private void showSmallButtons() {
        // Only addImageButton is animated, by -60 dp, while both small buttons have their
        // clickability toggled.
        AnimationHelper.fadeInAndMove(addImageButton, UiHelper.convertDpToPixel(-60, getActivity()));
        addImageButton.setClickable(true);
        addPhotoButton.setClickable(true);
    }

    /**
     * Hides the small buttons with an animation.
     */
    private void hideSmallButtons() {
        AnimationHelper.fadeOutAndMove(addImageButton, UiHelper.convertDpToPixel(-60, getActivity()));
        addImageButton.setClickable(false);
        addPhotoButton.setClickable(false);
    }

    /**
     * Shows the big button.
     */
    private void showBigButton() {
        addButton.show();
        addButton.setClickable(true);
    }

    /**
     * Hides the big button with an animation.
     */
    private void hideBigButton() {
        addButton.hide();
        addButton.setClickable(false);
    }

    /**
     * Adds a new photo to the photo container.
     * @param bmp Bitmap to be displayed
     */
    private ImageView addPhotoToContainer(Bitmap bmp) {
        // Clicking a thumbnail asks for confirmation, and only the positive button removes the
        // image; the negative button shares the listener and does nothing.
        ImageView image = new ImageView(getActivity());
        image.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            ((ImageView) v).setImageBitmap(null);
                            String image = (String) v.getTag();
                            // The count is checked before removal, so removing one of four images
                            // brings the add buttons back and leaves three.
                            if (extendedEvent.getImages().size() == MAX_IMAGES) {
                                changeImageButtonsVisibility(View.VISIBLE);
                            }
                            extendedEvent.removeImage(image);
                            photoContainer.removeView(v);
                        }
                    }
                };

                AlertDialog dialog = UiHelper.createWarningDialog(getActivity(), R.string.warning_warn_remove);
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.warning_warn_remove_yes), listener);
                dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.no), listener);
                dialog.show();
            }
        });
        image.setImageBitmap(bmp);
        photoContainer.addView(image, photoParams);
        // Callers add the path to the event before calling this, so the count already includes the
        // new image; the fourth image hides the add buttons.
        if (extendedEvent.getImages().size() == MAX_IMAGES ) {
            changeImageButtonsVisibility(View.INVISIBLE);
        }
        return image;
    }

    private void changeImageButtonsVisibility(int visibility) {
        addImageButton.setVisibility(visibility);
        addPhotoButton.setVisibility(visibility);
        // Any running animation on the big button is cleared before its visibility is set.
        addButton.clearAnimation();
        addButton.setVisibility(visibility);
    }

    /**
     * Updates the current event with values of our form.
     */
    private void updateEventWithCurrentValues() {
        // Prepare the extended event.
        int selectedId = 0;
        // selectedId stays 0 when there is no cursor or the position is invalid, for example -1
        // for no selection, where moveToPosition fails.
        Cursor cursor = eventTypeAdapter.getCursor();
        if (null != cursor && cursor.moveToPosition(eventType.getSelectedItemPosition())) {
            // Column 0 is "_id", per the projection in onCreateLoader.
            selectedId = cursor.getInt(0);
        }
        extendedEvent.setBasicInfo(selectedId,
                descriptionView.getText().toString());
        // Extra fields are cleared and rebuilt on each call, so repeated saves or state saves
        // never duplicate them; views that yield null contribute nothing.
        extendedEvent.clearExtraFields();

        for (View view : customFieldViews) {
            ModelExtendedField value = generator.getExtendedFieldFromView(view);
            if (null != value) {
                extendedEvent.addExtraField(value);
            }
        }
    }

    /**
     * Listener for updated layouts. Might be triggered when the fragment has been started.
     * @param event The event to process
     */
    @Subscribe
    public void onGotLayoutEvent(GotLayoutEvent event) {
        ZLog.e("onGotLayoutEvent");
        // The bus is shared, so replies for other layout ids are ignored and their dialog stays
        // open.
        if (event.getLayoutId() != layoutDefinition.getId())
            return;

        hideLoadingDialog();
        if (event.isSuccess()) {
            customLayout = event.getLayout();
            // A successful reply with no fields hides the dialog but renders nothing.
            if (customLayout.getFields().size() > 0)
                showCustomFields();
        } else {
            // A failed load shows an error and leaves the screen.
            Snackbar.make(root, R.string.error_unknown, Snackbar.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "_id" must come first, because updateEventWithCurrentValues reads the type id with
        // getInt(0).
        String[] projection = {
                "_id",
                "name"
        };

        return new CursorLoader(getActivity(), ProviderEventType.CONTENT_URI, projection, null,
                null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which the loader owns; the progress bar is
        // hidden once any result arrives.
        eventTypeAdapter.swapCursor(data);
        eventTypeBar.setVisibility(View.GONE);

        if (eventTypePosition > -1) {
            eventType.setSelection(eventTypePosition);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        eventTypeAdapter.swapCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked; a denied permission ends silently.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            }
        }
    }

    private void tryTakePicture() throws IOException {
        // With the permission granted the camera opens at once; otherwise the request is made and
        // takePicture runs from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            ZLog.i("CustomLayoutFragment: Permission granted for camera");
            takePicture();
        } else {
            ZLog.i("CustomLayoutFragment: Requesting permission for camera");
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            requestPermissions(permissions, MY_PERMISSION_REQUEST_CODE);
        }
    }

    private void takePicture() {
        try {
            ZLog.i("CustomLayoutFragment: takePicture called");
            // Any exception from building or launching the camera intent is turned into an error
            // toast.
            startActivityForResult(pictureSelectHelper.getCameraIntent(), 101);
        } catch (Exception e) {
            ZLog.e("CustomLayoutFragment: Error in takePicture: " + e.getMessage());
            e.printStackTrace();
            UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
        }
    }

    /**
     * Listener interface for activities.
     */
    public interface OnLayoutSavedListener {
        /**
         * Is triggered after the user saved an extended event.
         * @param layoutId The layout's id.
         */
        public void onLayoutSaved(int layoutId);
    }
}
