package de.brabevia.android.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.brabevia.android.R;
import de.brabevia.zlog.ZLog;

/**
 * Hosts PreferenceFragment, the app's settings (R.xml.prefs).
 */
public class PrefsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferenceFragment())
                    .commit();
        }
    }

    /**
     * Opens the online support page, from which the support team reaches this device.
     */
    public void startOnlineSupport() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_support_url))));
        } catch (ActivityNotFoundException e) {
            ZLog.e("No app to open the online support: " + e.getMessage());
        }
    }
}
