/*
 * Shows the app's preference screen from an XML resource, copies the stored code and terminal name
 * into their entries' summaries, and reacts to preference edits. onCreate sets the first summaries
 * and takes the log-sync checkbox state from LogSyncHelper. A change listener, registered in
 * onResume and removed in onPause, keeps the summaries current while the screen is visible, opens
 * online support through the hosting PrefsActivity, and turns log sync on or off.
 */
package de.brabevia.android.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import de.brabevia.android.R;
import de.brabevia.android.util.LogSyncHelper;

public class PreferenceFragment extends android.preference.PreferenceFragment
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    Preference prefCode;
    Preference prefTerminal;
    CheckBoxPreference prefLogSync;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.prefs);
        // A summary is replaced only when the stored value is non-empty; otherwise the summary
        // defined in the XML stays.
        prefCode = findPreference("de.brabevia.prefs.code");
        String prefCodeValue = getPreferenceScreen().getSharedPreferences().getString("de.brabevia.prefs.code", "");
        if (prefCodeValue != "" && !prefCodeValue.isEmpty()) {
            prefCode.setSummary(prefCodeValue);
        }
        prefTerminal = findPreference("de.brabevia.prefs.TerminalName");
        String prefTerminalValue = getPreferenceScreen().getSharedPreferences().getString("de.brabevia.prefs.TerminalName", "");
        if (prefTerminalValue != "" && !prefTerminalValue.isEmpty()) {
            prefTerminal.setSummary(prefTerminalValue);
        }

        // The checkbox takes its state from LogSyncHelper rather than from the stored value alone,
        // so the two agree when the screen opens.
        prefLogSync = (CheckBoxPreference) findPreference("de.brabevia.prefs.log.sync");
        prefLogSync.setChecked(LogSyncHelper.isLogSyncEnabled(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener exists only between onResume and onPause, so edits made while the fragment
        // is paused do not update the summaries.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each key is checked on its own. A value cleared to empty puts back the default summary
     * string resource.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("de.brabevia.prefs.code")) {
            String prefCodeValue = sharedPreferences.getString("de.brabevia.prefs.code", "");
            if (prefCodeValue != "" && !prefCodeValue.isEmpty()) {
                prefCode.setSummary(prefCodeValue);
            } else {
                prefCode.setSummary(R.string.prefs_code_sum);
            }
        }
        if (key.equals("de.brabevia.prefs.TerminalName")) {
            String prefTerminalValue = sharedPreferences.getString("de.brabevia.prefs.TerminalName", "");
            if (prefTerminalValue != "" && !prefTerminalValue.isEmpty()) {
                prefTerminal.setSummary(prefTerminalValue);
            } else {
                prefTerminal.setSummary(R.string.prefs_terminalName_sum);
            }
        }
        // The cast means the fragment works only inside a PrefsActivity; any other host throws
        // ClassCastException here.
        if (key.equals("de.brabevia.prefs.online.support")) {
            ((PrefsActivity) getActivity()).startOnlineSupport();
        }

        if (key.equals("de.brabevia.prefs.log.sync")) {
            // If no value is stored, the default of true treats log sync as enabled.
            boolean enabled = sharedPreferences.getBoolean("de.brabevia.prefs.log.sync", true);
            if (enabled) {
                LogSyncHelper.enableLogSync(getActivity());
            } else {
                LogSyncHelper.disableLogSync(getActivity());
            }
        }
    }
}
