/*
 * Shows one attachment at full size in a zoomable view. The image id arrives as an intent extra
 * and ImagePathFactory turns it into a path. The shared ImageLoader then displays it in the
 * TouchImageView, and the progress bar stays visible until the load completes.
 */
package de.brabevia.android.checkpoint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.brabevia.android.R;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.view.TouchImageView;

public class ImagePreviewActivity extends Activity {
    public static final String INTENT_ID = "de.brabevia.android.imagepreview.image_id";
    private static final String LOG = "ImagePreviewActivity";

    private TouchImageView image;
    private ProgressBar progress;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        // Without the extra, the id defaults to -1 and is passed on to the path factory unchanged.
        int image_id = getIntent().getIntExtra(INTENT_ID, -1);
        path = ImagePathFactory.imageFromId(image_id);

        progress = (ProgressBar) findViewById(R.id.event_loader);
        image = (TouchImageView) findViewById(R.id.event_image);

        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.displayImage(path, image, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a completed load hides the progress bar and sets the zoom; the other
                // callbacks do nothing, so the bar keeps showing after a failure or cancel.
                progress.setVisibility(View.GONE);
                // set the zoom once the bitmap has been loaded
                image.setZoom(0.99f);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
