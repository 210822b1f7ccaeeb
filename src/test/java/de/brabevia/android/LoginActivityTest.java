package de.brabevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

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
        LoginActivity activity = logInAsAnna();

        String refused = activity.getString(R.string.main_error_no_features);
        TestHost.waitFor(() -> refused.equals(TestHost.latestToast()));
        assertEquals(-1, Session.userid);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void namedWebserviceUrlOnTheSelfHostedServerStillEndsTheLogin() throws Exception {
        String url = TestHost.startBackend();
        BackendStandIn.data().put("webServiceUrl", url);
        LoginActivity activity = logInAsAnna();

        String refused = activity.getString(R.string.main_error_no_features);
        TestHost.waitFor(() -> refused.equals(TestHost.latestToast()));
    }

    @Test
    public void eachMistakeShowsItsMessage() {
        TestHost.startBackend();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText login = activity.findViewById(R.id.login);
        EditText password = activity.findViewById(R.id.password);

        activity.findViewById(R.id.button_login).performClick();
        assertEquals(activity.getString(R.string.main_login_empty), login.getError().toString());
        login.setText("anna");
        tryAgain(activity);
        assertNull(login.getError());
        assertEquals(activity.getString(R.string.main_pass_empty), password.getError().toString());

        // No code yet: the settings open, where it is entered.
        password.setText("secret");
        tryAgain(activity);
        expectToast(R.string.main_code_incorrect);
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("de.brabevia.prefs.code", "9999").commit();
        tryAgain(activity);
        expectToast(R.string.main_code_incorrect);
        assertNull(shadowOf(activity).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("de.brabevia.prefs.code", "1234").commit();
        password.setText("wrong");
        tryAgain(activity);
        expectToast(R.string.main_pass_incorrect);

        BackendStandIn.stop();
        password.setText("secret");
        tryAgain(activity);
        expectToast(R.string.error_connection);
        assertEquals(-1, Session.userid);
        assertTrue(!activity.isFinishing());
    }

    /** Opens the login screen with the code 1234 stored and logs in as anna. */
    private static LoginActivity logInAsAnna() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("de.brabevia.prefs.code", "1234").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText("anna");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    private static void tryAgain(LoginActivity activity) {
        // Taps within a second of the last login are ignored (measured on the wall clock).
        try {
            Thread.sleep(1010);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        activity.findViewById(R.id.button_login).performClick();
    }

    private static void expectToast(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        TestHost.waitFor(() -> text.equals(TestHost.latestToast()));
        org.robolectric.shadows.ShadowToast.reset();
    }
}
