package de.brabevia.android.custom_layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import backend.BackendStandIn;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.checkpoint.EventDetailsTest;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class CustomLayoutTest {

    static void layOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
    }

    /** The input of a form row; each row's input gets its own id, kept in the row's tag. */
    static android.view.View content(LinearLayout fields, int row) {
        android.view.View view = fields.getChildAt(row);
        return view.findViewById((int) view.getTag(R.id.TAG_CONTENT_1));
    }

    @Test
    public void eventOnACustomLayoutWithPictures() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.WARNING);
        ActivityController<CustomLayoutActivity> controller = Robolectric.buildActivity(CustomLayoutActivity.class).setup();
        CustomLayoutActivity activity = controller.get();

        // no job handed in: the job search comes first
        ((EditText) activity.findViewById(R.id.searchEdit)).setText("Ware");
        activity.findViewById(R.id.buttonSearch).performClick();
        ListView jobs = activity.findViewById(R.id.workersList);
        TestHost.waitFor(() -> jobs.getCount() > 0);
        shadowOf(jobs).performItemClick(0);

        // job 501 offers two layouts
        TestHost.waitFor(() -> activity.findViewById(R.id.recycler_view) != null);
        RecyclerView layouts = activity.findViewById(R.id.recycler_view);
        layOut(layouts);
        assertEquals(2, layouts.getAdapter().getItemCount());
        layouts.findViewHolderForAdapterPosition(0).itemView.performClick();

        TestHost.waitFor(() -> activity.findViewById(R.id.warning_custom_container) != null
                && ((LinearLayout) activity.findViewById(R.id.warning_custom_container)).getChildCount() == 3);
        Spinner types = activity.findViewById(R.id.warning_type);
        TestHost.waitFor(() -> types.getCount() == 4);
        types.setSelection(2);
        EditText description = activity.findViewById(R.id.warning_text);
        description.setText("Broken window in the stairwell");
        description.requestFocus();
        shadowOf(activity).setCurrentFocus(description);
        LinearLayout fields = activity.findViewById(R.id.warning_custom_container);
        ((CheckBox) content(fields, 1)).setChecked(true);

        androidx.fragment.app.Fragment form = activity.getSupportFragmentManager().findFragmentByTag("tag_layout");
        // the definitions list has gone
        org.junit.Assert.assertNull(activity.findViewById(R.id.recycler_view));
        // the same picture twice: refused, and kept once
        for (String name : new String[]{"p1.png", "p2.png", "p1.png"}) {
            form.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(EventDetailsTest.pictureFile(name)))));
        }
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.warning_pictures_container)).getChildCount());
        assertEquals(activity.getString(R.string.warning_error_image_added), TestHost.latestToast());

        // the required location is missing
        shadowOf(activity).clickMenuItem(R.id.save_layout);
        assertEquals(activity.getString(R.string.layout_error_required),
                String.valueOf(((EditText) content(fields, 0)).getError()));
        ((EditText) content(fields, 0)).setText("Stairwell B");
        description.requestFocus();
        shadowOf(activity).setCurrentFocus(description);
        shadowOf(activity).clickMenuItem(R.id.save_layout);
        TestHost.waitFor(activity::isFinishing);

        TestHost.waitFor(() -> {
            JSONArray events = BackendStandIn.data().optJSONArray("events");
            return events.length() == 2 && events.optJSONObject(1).optJSONArray("pictures").length() == 2;
        });
        JSONObject event = BackendStandIn.data().getJSONArray("events").getJSONObject(1);
        assertEquals(901, event.getInt("layout_id"));
        assertEquals(501, event.getInt("job_id"));
        assertEquals(3, event.getInt("type"));
        assertEquals("Broken window in the stairwell", event.getString("description"));
        assertEquals("Stairwell B", event.getJSONArray("fields").getJSONObject(0).getString("value"));
        assertEquals("true", event.getJSONArray("fields").getJSONObject(1).getString("value"));
    }
}
