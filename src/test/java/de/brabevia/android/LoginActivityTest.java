package de.brabevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.brabevia.android.preferences.PrefsActivity;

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
}
