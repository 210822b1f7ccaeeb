package de.brabevia.android.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import backend.BackendStandIn;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.downloader.ImageUploader;
import de.brabevia.android.downloader.request.RequestUploadEventImage;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

    /** A small picture file, as the camera or gallery leaves one. */
    public static String pictureFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    static String text(EventDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eventDetailsWithThumbnailsAndFullPicture() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        // two pictures another device sent for the event on 803
        for (String name : new String[]{"a.png", "b.png"}) {
            assertTrue(new ImageUploader(new RequestUploadEventImage(7001).createRequest(), pictureFile(name)).upload());
        }
        ModelCheckpoint roof = new ModelCheckpoint(803, "Roof access", "Hatch above the 12th floor", 502, 0, 3, -1);
        Intent tapped = new Intent().putExtra(CheckpointDetailsActivity.EXTRA_CHECKPOINT,
                new ModelCheckpointDetails(roof, null, 0));
        CheckpointDetailsActivity checkpoint = Robolectric.buildActivity(CheckpointDetailsActivity.class, tapped).setup().get();
        RecyclerView occasions = checkpoint.findViewById(R.id.checkpoint_occasions_parent);
        TestHost.waitFor(() -> occasions.getAdapter().getItemCount() > 0);
        occasions.measure(0, 0);
        occasions.layout(0, 0, 1000, 1000);
        occasions.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent details = shadowOf(checkpoint).getNextStartedActivity();
        EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class, details).setup().get();
        TestHost.waitFor(() -> !text(activity, R.id.event_desc).isEmpty());
        assertEquals("Checkpoint: Roof access", text(activity, R.id.checkpoint_name));
        assertEquals("Tour: Evening round", text(activity, R.id.checkpoint_tourname));
        assertEquals("Customer: City Offices", text(activity, R.id.checkpoint_customer));
        assertEquals("Roof hatch found open", text(activity, R.id.event_desc));
        LinearLayout thumbnails = activity.findViewById(R.id.event_att_container);
        assertEquals(2, thumbnails.getChildCount());
        TestHost.waitFor(() -> activity.findViewById(R.id.event_att_loader).getVisibility() == View.GONE);
        assertNotNull(((ImageView) thumbnails.getChildAt(1)).getDrawable());

        thumbnails.getChildAt(1).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        int pictureId = BackendStandIn.data().getJSONArray("pictures").getJSONObject(1).getInt("id");
        assertEquals(pictureId, full.getIntExtra(ImagePreviewActivity.INTENT_ID, -1));
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, full).setup().get();
        TestHost.waitFor(() -> preview.findViewById(R.id.event_loader).getVisibility() == View.GONE);
        assertNotNull(((ImageView) preview.findViewById(R.id.event_image)).getDrawable());
    }

    /** A picture shown before the user points the app at their own server comes from that server after. */
    @Test
    public void picturesFollowTheServerTheUserSwitchesTo() throws Exception {
        Robolectric.buildActivity(ImagePreviewActivity.class, new Intent().putExtra(ImagePreviewActivity.INTENT_ID, 1)).setup();
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        assertTrue(new ImageUploader(new RequestUploadEventImage(7001).createRequest(), pictureFile("a.png")).upload());
        int pictureId = BackendStandIn.data().getJSONArray("pictures").getJSONObject(0).getInt("id");
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent().putExtra(ImagePreviewActivity.INTENT_ID, pictureId)).setup().get();
        TestHost.waitFor(() -> preview.findViewById(R.id.event_loader).getVisibility() == View.GONE);
        assertNotNull(((ImageView) preview.findViewById(R.id.event_image)).getDrawable());
    }

    @Test
    public void unknownEventClosesWithAnError() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.WARNING);
        Intent intent = new Intent().putExtra(EventDetailsActivity.INTENT_EVENT, new ModelOccasion(new Date(), 4711))
                .putExtra(EventDetailsActivity.INTENT_CHK_NAME, "");
        EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        TestHost.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.error_unknown), TestHost.latestToast());
    }
}
