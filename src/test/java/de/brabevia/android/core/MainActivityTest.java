package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import backend.BackendStandIn;
import de.brabevia.android.LoginActivity;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.gcm.GcmPreferences;
import de.brabevia.android.gcm.GcmRegistrationService;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.profile.ProfileActivity;
import de.brabevia.android.settings.ProviderSettingsDefinition;
import de.brabevia.android.settings.TableSettingsDefinition;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;

/**
 * J3 main screen and drawer, J5 log out: MainActivity with the Session set as after a licensed
 * login.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerShowsTheLicenceAndRemembersTheLastFeatures() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR, FEATURE.CHECKPOINT);
        FEATURE main = Session.userLicense.getUserMainFeature();
        FEATURE other = main == FEATURE.QR ? FEATURE.CHECKPOINT : FEATURE.QR;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();

        assertEquals("Anna Berger", ((TextView) nav.getHeaderView(0).findViewById(R.id.user_profile_name)).getText().toString());
        for (FEATURE feature : FEATURE.values()) {
            assertEquals(feature.name(), feature == FEATURE.QR || feature == FEATURE.CHECKPOINT,
                    menu.findItem(feature.getId()).isVisible());
        }
        assertEquals(main, PreferenceHelper.getLastSelectedFeature());
        assertEquals(main, activity.getNavigationManager().getCurrentFeature());

        menu.performIdentifierAction(other.getId(), 0);
        assertEquals(other, PreferenceHelper.getLastSelectedFeature());
        assertEquals(main, PreferenceHelper.getSecondToLastSelectedFeature());

        nav.getHeaderView(0).performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View fbButton = nav.getHeaderView(0).findViewById(R.id.fbButton);
        fbButton.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(activity.getString(R.string.facebook_page_url), page.getDataString());
        assertEquals(View.GONE, fbButton.getVisibility());
        nav.getHeaderView(0).findViewById(R.id.brabeviaButton).performClick();
        assertEquals("http://www.brabevia.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutClearsEverythingAndUnregistersPush() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        new GcmPreferences(RuntimeEnvironment.getApplication()).setGcmId("token-1");
        ContentValues row = new ContentValues();
        row.put(TableSettingsDefinition.COLUMN_PROP, "MarkCheckpointsAsMissed");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderSettingsDefinition.CONTENT_URI, row);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);

        assertEquals(-1, Session.userid);
        assertFalse(Session.isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        try (Cursor cursor = activity.getContentResolver().query(ProviderSettingsDefinition.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }

        // The push unregistration the log out started, run as Android runs the service.
        Intent unregister;
        do { // skips what the libraries start (Facebook's ad id service)
            unregister = shadowOf(activity.getApplication()).getNextStartedService();
        } while (unregister.getComponent() == null);
        assertEquals(GcmRegistrationService.class.getName(), unregister.getComponent().getClassName());
        ServiceController<GcmRegistrationService> service = Robolectric.buildService(GcmRegistrationService.class, unregister);
        service.create().startCommand(0, 1);
        JSONArray unregistered = BackendStandIn.data().getJSONArray("pushUnregistrations");
        TestHost.waitFor(() -> unregistered.length() == 1);
        assertEquals("token-1", unregistered.getJSONObject(0).getString("token"));
        TestHost.waitFor(() -> new GcmPreferences(RuntimeEnvironment.getApplication()).getGcmId().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void userWithoutPictureGetsALetterAvatar() {
        TestHost.startBackend();
        TestHost.loginAs("ben", "geheim", "1234", FEATURE.QR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView avatar = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_profile_image);

        Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 8)));
    }

    @Test
    public void withoutSessionTheLoginFollows() {
        // Android goes from a finish() in onCreate straight to onDestroy.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(MainActivity.mainActivity);
    }
}
