package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.brabevia.android.R;
import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.PreferenceHelper;

/**
 * J2 settings: PrefsActivity with the app's PreferenceFragment, as the login's settings button
 * opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    @Test
    public void codeTerminalLogSyncAndOnlineSupport() throws Exception {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference code = (EditTextPreference) fragment.findPreference("de.brabevia.prefs.code");
        EditTextPreference terminal = (EditTextPreference) fragment.findPreference("de.brabevia.prefs.TerminalName");
        CheckBoxPreference logSync = (CheckBoxPreference) fragment.findPreference("de.brabevia.prefs.log.sync");

        assertEquals(activity.getString(R.string.prefs_code_sum), code.getSummary().toString());
        code.setText("1234");
        terminal.setText("Desk 1");
        assertEquals("1234", code.getSummary().toString());
        assertEquals("Desk 1", terminal.getSummary().toString());
        assertEquals("1234", PreferenceHelper.getPrefCode());
        code.setText("");
        assertEquals(activity.getString(R.string.prefs_code_sum), code.getSummary().toString());

        assertTrue(logSync.isChecked());
        logSync.setChecked(false);
        assertFalse(LogSyncHelper.isLogSyncEnabled(activity));
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("LogSyncWorker").get().get(0).getState().isFinished());
        logSync.setChecked(true);
        assertTrue(LogSyncHelper.isLogSyncEnabled(activity));
        assertFalse(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("LogSyncWorker").get().get(0).getState().isFinished());

        ((CheckBoxPreference) fragment.findPreference("de.brabevia.prefs.online.support")).setChecked(true);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(activity.getString(R.string.online_support_url), support.getDataString());
    }
}
