package de.brabevia.android.custom_layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.checkpoint.EventDetailsActivity;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestUploadEvent;
import de.brabevia.android.downloader.response.ResponseUploadEvent;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class OccasionMainTest {

    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void occasionsByDaySearchAddAndDetails() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.WARNING);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.occasion_list);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // the add button opens the event form; an event saved there shows when the list is back
        main.findViewById(R.id.occasion_add).performClick();
        assertEquals(CustomLayoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ModelExtendedEvent saved = new ModelExtendedEvent(0, 501, new Date());
        saved.setBasicInfo(1, "Water on the floor");
        ((BrabeviaApplication) main.getApplication()).getDownloaderFactory().getSyncDownloader(
                new IDownloaderCallback<ResponseUploadEvent>() {
                    @Override
                    public void onDownloadSuccess(ResponseUploadEvent response) {
                    }

                    @Override
                    public void onDownloadError(ResponseUploadEvent response) {
                    }
                }, ResponseUploadEvent.class).download(new RequestUploadEvent(saved));
        controller.pause().resume();
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 4);
        CustomLayoutTest.layOut(list);
        assertEquals("Warehouse North", rowText(list, 1, R.id.occasion_job_name));
        assertEquals("Office Tower", rowText(list, 3, R.id.occasion_job_name));

        ((EditText) main.findViewById(R.id.occasion_search)).setText("ROOF");
        CustomLayoutTest.layOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Roof hatch found open", rowText(list, 1, R.id.occasion_description));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(7001, ((ModelOccasion) details.getSerializableExtra(EventDetailsActivity.INTENT_EVENT)).getOccasionId());
        assertEquals("Roof access", details.getStringExtra(EventDetailsActivity.INTENT_CHK_NAME));
    }
}
