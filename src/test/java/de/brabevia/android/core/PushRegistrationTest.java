package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;
import de.brabevia.android.TestHost;
import de.brabevia.android.gcm.GcmInstanceService;
import de.brabevia.android.gcm.GcmPreferences;
import de.brabevia.android.gcm.GcmRegistrationService;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.util.Session;

/**
 * J9 push registration: what a login with CHECKPOINT licensed starts, and a token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GcmPreferences prefs = new GcmPreferences(app);

    @Test
    public void loginAndTokenRefreshRegisterTheToken() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONArray registrations = BackendStandIn.data().getJSONArray("pushRegistrations");

        GcmRegistrationService.registerToGcm(app, Session.userLicense.getGcmEvents());
        runStartedRegistration();
        TestHost.waitFor(() -> token.equals(prefs.getGcmId()));
        JSONObject registration = registrations.getJSONObject(0);
        assertEquals(token, registration.getString("token"));
        assertEquals("", registration.getString("old"));
        assertEquals(101, registration.getInt("userId"));
        assertEquals("[1]", registration.getJSONArray("events").toString());

        // Firebase hands out a new token: it replaces the old one.
        app.getSharedPreferences("com.google.firebase.iid.stand_in", 0).edit().putString("token", "token-2").commit();
        Robolectric.buildService(GcmInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        runStartedRegistration();
        TestHost.waitFor(() -> "token-2".equals(prefs.getGcmId()));
        assertEquals(1, registrations.length());
        assertEquals(token, registrations.getJSONObject(0).getString("old"));

        // A refused registration forgets the id.
        BackendStandIn.stop();
        GcmRegistrationService.registerToGcm(app, Session.userLicense.getGcmEvents());
        runStartedRegistration();
        TestHost.waitFor(() -> prefs.getGcmId().isEmpty());
    }

    @Test
    public void refreshWithoutCheckpointRegistersNothing() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        Robolectric.buildService(GcmInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);

        assertNull(nextRegistration());
    }

    private void runStartedRegistration() {
        Robolectric.buildService(GcmRegistrationService.class, nextRegistration()).create().startCommand(0, 1);
    }

    /**
     * The next start of GcmRegistrationService; other services the libraries start are skipped.
     */
    private Intent nextRegistration() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !GcmRegistrationService.class.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }
}
