/*
 * Shows the details of one occasion passed in through the starting intent, together with
 * thumbnails of its attachments. onCreate shows a cancelable progress dialog and starts an
 * asynchronous download of the event details. The success callback fills the text views and then
 * adds one thumbnail per attachment id; the error callback shows a toast and closes the activity.
 * Thumbnails are fetched through the shared ImageLoader, and the loadedImages counter, shared by
 * all their listeners, decides when the attachment progress bar is hidden. Tapping a thumbnail
 * opens ImagePreviewActivity with that image id.
 */
package de.brabevia.android.checkpoint;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.models.ModelEventDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.downloader.request.RequestEventDetails;
import de.brabevia.android.downloader.response.ResponseEventDetails;
import de.brabevia.android.util.UiHelper;

/**
 * Displays occasion details, such as customer, user, checkpoint description etc.
 *
 */
public class EventDetailsActivity extends AppCompatActivity {
    /**
     * Intent constant for the selected occasion.
     */
    public static final String INTENT_EVENT = "de.brabevia.android.check.event";
    /**
     * Intent constant for the checkpoint name.
     */
    public static final String INTENT_CHK_NAME = "de.brabevia.android.check.name";
    /**
     * Shown from onCreate until a download callback dismisses it; cancelling it cancels the
     * download and finishes the activity.
     */
    private ProgressDialog detailsDialog;
    /**
     * Kept so the running download can be cancelled from the dialog or from onDestroy.
     */
    private IDownloader<ResponseEventDetails> downloader;
    /**
     * Occasion from the intent; it supplies the id to load and the formatted scan date.
     */
    private ModelOccasion occasion;
    /**
     * Set by the success callback; proceedSuccess reads it, and the thumbnail listeners compare
     * the counter with its attachment count.
     */
    private ModelEventDetails eventDetails;
    /**
     * Used as the title and in the first detail line; when it is empty, the job name becomes the
     * title instead.
     */
    private String mCheckpointName;

    private View attText;
    private View attSeparator;
    private LinearLayout attContainer;
    private ProgressBar attLoader;
    /**
     * Thumbnail edge in pixels, one fifth of the screen width, so a 1080 px wide screen gives 216
     * px.
     */
    private int imageSize;
    /**
     * A single instance is applied to every thumbnail: a square of imageSize with a 10 dp right
     * margin.
     */
    private LinearLayout.LayoutParams photoParams;
    /**
     * Counts thumbnails that finished loading or failed; hides attLoader once it equals the
     * attachment count.
     */
    private int loadedImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        occasion = (ModelOccasion) getIntent().getSerializableExtra(INTENT_EVENT);
        mCheckpointName = getIntent().getStringExtra(INTENT_CHK_NAME);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle(mCheckpointName);
        setSupportActionBar(toolbar);

        // The dialog must exist before the download starts because both download callbacks dismiss
        // it.
        showDialog();
        loadDetails(occasion.getOccasionId());

        // These views and sizes are looked up here so that loadAttachments and loadImage can use
        // them once the details arrive.
        attText = findViewById(R.id.event_att_text);
        attSeparator = findViewById(R.id.event_att_separator);
        attContainer = (LinearLayout) findViewById(R.id.event_att_container);
        attLoader = (ProgressBar) findViewById(R.id.event_att_loader);
        imageSize = UiHelper.getScreenWidth(this) / 5;

        photoParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        photoParams.rightMargin = UiHelper.convertDpToPixel(10, this);
    }

    @Override
    protected void onDestroy() {
        if (downloader != null) {
            downloader.cancel();
        }
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (detailsDialog != null && detailsDialog.isShowing()) {
            detailsDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Displays a progress dialog while details are being loaded.
     */
    private void showDialog() {
        detailsDialog = UiHelper.createProgressDialog(this, R.string.qr_res_loading);
        // Backing out of the loading dialog cancels the download and closes the screen, since
        // there is nothing to show without details.
        detailsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel();
                EventDetailsActivity.this.finish();
            }
        });
        detailsDialog.show();
    }

    /**
     * Load occasion details from the server.
     *
     * @param occasionId Occasion id.
     */
    private void loadDetails(int occasionId) {
        // The downloader comes from the application's factory and parses the answer as
        // ResponseEventDetails; the details are stored before proceedSuccess reads them.
        downloader = ((BrabeviaApplication) getApplication()).getDownloaderFactory().
                getAsyncDownloader(new IDownloaderCallback<ResponseEventDetails>() {
                    @Override
                    public void onDownloadSuccess(ResponseEventDetails result) {
                        eventDetails = result.getEventDetails();
                        proceedSuccess();
                        detailsDialog.dismiss();
                    }

                    @Override
                    public void onDownloadError(ResponseEventDetails result) {
                        // proceedFail finishes the activity, and the dialog is still dismissed so
                        // it does not outlive it.
                        proceedFail();
                        detailsDialog.dismiss();
                    }
                }, ResponseEventDetails.class);
        downloader.download(new RequestEventDetails(occasionId));
    }

    /**
     * After successful data retrieval, update views with details received from the server.
     */
    private void proceedSuccess() {
        TextView name = (TextView) findViewById(R.id.checkpoint_name);
        TextView tourName = (TextView) findViewById(R.id.checkpoint_tourname);
        TextView scanTime = (TextView) findViewById(R.id.checkpoint_scan_time);
        TextView job = (TextView) findViewById(R.id.job);
        TextView jobPart = (TextView) findViewById(R.id.job_part);
        TextView customer = (TextView) findViewById(R.id.checkpoint_customer);
        TextView username = (TextView) findViewById(R.id.checkpoint_username);
        TextView description = (TextView) findViewById(R.id.event_desc);

        name.setText(getString(R.string.event_text_checkpoint, mCheckpointName));

        // Each optional line is hidden when its value is null or empty, so missing data leaves no
        // blank label.
        setIfNotEmpty(R.string.checkpoint_text_tour_name, eventDetails.getTourName(), tourName);
        setIfNotEmpty(R.string.checkpoint_text_scan_time, occasion.getFormattedDate(), scanTime);
        setIfNotEmpty(R.string.checkpoint_text_job, eventDetails.getJobName(), job);
        setIfNotEmpty(R.string.checkpoint_text_jop, eventDetails.getJopName(), jobPart);
        setIfNotEmpty(R.string.checkpoint_text_customer, eventDetails.getCustomer(), customer);
        // The joined string always contains a space, so it is never empty and the user line is
        // always shown, even when both name parts are empty.
        setIfNotEmpty(R.string.event_text_user,
                eventDetails.getUserFirstName() + " " + eventDetails.getUserName(), username);

        description.setText(eventDetails.getDescription());

        // With no checkpoint name, the job name becomes the title and the scan time line is
        // rewritten with the checkpoint_occ_event format; an empty date was already hidden above
        // and stays hidden.
        if (mCheckpointName.isEmpty()) {
            setTitle(eventDetails.getJobName());
            setIfNotEmpty(R.string.checkpoint_occ_event, occasion.getFormattedDate(), scanTime);
        }

        // Thumbnails can only be requested now, because the attachment ids come from the
        // downloaded details.
        loadAttachments();
    }


    private void loadAttachments() {
        // The heading and separator appear only when there is at least one attachment; with none,
        // the loop below adds nothing.
        if (eventDetails.getAttachments().size() > 0) {
            attText.setVisibility(View.VISIBLE);
            attSeparator.setVisibility(View.VISIBLE);
        }
        // add image thumbnails
        for (Integer imageId : eventDetails.getAttachments()) {
            loadImage(imageId);
        }
    }

    /**
     * Loads a thumbnail image from the web address and displays it.
     *
     * @param imageId Id of the image.
     */
    private void loadImage(int imageId) {
        // Each thumbnail view is added to the container at once and gets its bitmap when the load
        // finishes.
        final ImageView imageThumb = new ImageView(this);
        imageThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read back from the tag set below, so the listener opens the image of
                // the view that was clicked.
                int imageId = (Integer) v.getTag();
                Intent intent = new Intent(EventDetailsActivity.this, ImagePreviewActivity.class);
                intent.putExtra(ImagePreviewActivity.INTENT_ID, imageId);
                startActivity(intent);
            }
        });

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Asking for an imageSize square lets the loader decode a thumbnail-sized bitmap, for
        // example 216 by 216 px.
        ImageSize size = new ImageSize(imageSize, imageSize);
        String imagePath = ImagePathFactory.thumbnailFromId(imageId);
        imageThumb.setTag(imageId);

        imageLoader.loadImage(imagePath, size, null, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageThumb.setImageBitmap(loadedImage);

                // Example: with three attachments, the third finished callback, success or
                // failure, brings loadedImages to 3 and hides the loader.
                loadedImages++;
                // Successful and failed loads are counted, so the bar hides once every thumbnail
                // has finished.
                if (loadedImages == eventDetails.getAttachments().size()) {
                    // no more images will load, so hide the progress bar
                    attLoader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed thumbnail stays in the container as an empty view but still counts
                // toward hiding the loader.
                loadedImages++;
                if (loadedImages == eventDetails.getAttachments().size()) {
                    // no more images will load, so hide the progress bar
                    attLoader.setVisibility(View.GONE);
                }
            }
        });

        // Views are appended in attachment order, each sized by the shared photoParams.
        attContainer.addView(imageThumb, photoParams);
    }


    /**
     * Set label and value if the value is not empty, hide label otherwise.
     *
     * @param resourceId ID of the string resource.
     * @param value      Value. If empty, hide label.
     * @param label      Label to set value on if not empty.
     */
    private void setIfNotEmpty(int resourceId, String value, TextView label) {
        // A label hidden here is never made visible again by a later call with a value.
        if (TextUtils.isEmpty(value)) {
            label.setVisibility(View.GONE);
        } else {
            // The resource is a format string that takes the value as its argument.
            label.setText(getString(resourceId, value));
        }
    }

    /**
     * After data retrieval failure, show a toast and close the activity.
     */
    private void proceedFail() {
        UiHelper.createErrorToast(this, R.string.error_unknown);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
