package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.profile.ProfileActivity;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

/**
 * J4 profile, opened from the drawer header of a licensed session.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void showsTheUserReloadsMissingDataAndUploadsTheLog() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        // As stored by an older version: no organisation, so the profile reloads the user.
        Session.modelUser = new ModelUser(new JSONObject().put("id", 101).put("name", "Berger")
                .put("firstName", "Anna").put("number", "1001").put("Identification", "1001;").put("user_type", 1));
        ZLog.i("profile test entry");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals("Anna Berger", text(activity, R.id.user_profile_name));
        assertEquals("anna", text(activity, R.id.profile_login_name));
        TestHost.waitFor(() -> activity.findViewById(R.id.profile_org_container).getVisibility() == View.VISIBLE);
        assertEquals("Demo Facility Services", text(activity, R.id.profile_org_name));
        assertEquals("demo_facility", text(activity, R.id.profile_database_name));
        assertEquals("Demo Facility Services", PreferenceHelper.getUserModel().getOrganizationName());

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        activity.findViewById(R.id.profile_hotline).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().endsWith(activity.getString(R.string.profile_hot_line_number)));
        activity.findViewById(R.id.profile_web).performClick();
        assertEquals("http://www.brabevia.example", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.profile_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@brabevia.example", mail.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.btn_profile_force_log_sync).performClick();
        JSONArray uploads = BackendStandIn.data().getJSONArray("logUploads");
        TestHost.waitFor(() -> uploads.length() > 0);
        JSONObject upload = uploads.getJSONObject(0);
        assertEquals("anna", upload.getString("login"));
        assertTrue(upload.getString("text").contains("profile test entry"));
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
