package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;
import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.settings.GotSettingsEvent;
import de.brabevia.android.settings.ProviderSettingsDefinition;
import de.brabevia.android.settings.TableSettingsDefinition;

/**
 * J10 settings download, as a licensed login asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDownloadTest {

    private final List<GotSettingsEvent> events = new ArrayList<>();

    @Subscribe
    public void onSettings(GotSettingsEvent event) {
        events.add(event);
    }

    @Test
    public void settingsReplaceTheStoredOnesAndServeOffline() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.CHECKPOINT);
        BackendStandIn.data().getJSONArray("settings").put(new JSONObject().put("prop", "TourName")
                .put("valstring", "Night round").put("valint", 0).put("valbit", false));
        ContentValues stale = new ContentValues();
        stale.put(TableSettingsDefinition.COLUMN_PROP, "Dropped");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderSettingsDefinition.CONTENT_URI, stale);
        BrabeviaApplication app = (BrabeviaApplication) RuntimeEnvironment.getApplication();
        BrabeviaApplication.getBrabeviaSettingsCommunictionBus().register(this);

        app.getBrabeviaSettingsService().onGetBrabeviaSettings();
        TestHost.waitFor(() -> events.size() == 1);
        assertEquals(3, events.get(0).getSettings().size());
        assertEquals("MarkCheckpointsAsMissed=1/1, OccurrenceNecessary=0/0, TourName=0/0 Night round", storedSettings());

        // Offline the stored copy is served.
        BackendStandIn.stop();
        app.getBrabeviaSettingsService().onGetBrabeviaSettings();
        TestHost.waitFor(() -> events.size() == 2);
        assertTrue(events.get(1).isSuccess());
        assertEquals("Night round", events.get(1).getSettings().get(2).getValstring());
        assertEquals("MarkCheckpointsAsMissed=1/1, OccurrenceNecessary=0/0, TourName=0/0 Night round", storedSettings());
    }

    /**
     * The table's rows as "prop=valint/valbit[ valstring]", in insertion order.
     */
    private static String storedSettings() {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderSettingsDefinition.CONTENT_URI, ProviderSettingsDefinition.available, null, null, null)) {
            while (cursor.moveToNext()) {
                String text = cursor.getString(cursor.getColumnIndex(TableSettingsDefinition.COLUMN_VALSTRING));
                out.append(out.length() > 0 ? ", " : "")
                        .append(cursor.getString(cursor.getColumnIndex(TableSettingsDefinition.COLUMN_PROP))).append('=')
                        .append(cursor.getInt(cursor.getColumnIndex(TableSettingsDefinition.COLUMN_VALINT))).append('/')
                        .append(cursor.getInt(cursor.getColumnIndex(TableSettingsDefinition.COLUMN_VALBIT)))
                        .append(text == null || text.isEmpty() ? "" : " " + text);
            }
        }
        return out.toString();
    }
}
