package de.brabevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.util.Session;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void showsLoginFormAndOpensSettings() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertNotNull((EditText) activity.findViewById(R.id.login));
        assertNotNull((EditText) activity.findViewById(R.id.password));

        activity.findViewById(R.id.settings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void goodLoginEndsBehindTheLicence() {
        TestHost.startBackend();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("de.brabevia.prefs.code", "1234").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.login)).setText("anna");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.button_login).performClick();

        String refused = activity.getString(R.string.main_error_no_features);
        TestHost.waitFor(() -> refused.equals(TestHost.latestToast()));
        assertEquals(-1, Session.userid);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
