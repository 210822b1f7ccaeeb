/*
 * Reads and replaces the stored settings through the settings content provider, converting between
 * ModelSettings objects and provider rows. updateSetting swaps out the whole table contents, and
 * getSettings reads every row back.
 */
package de.brabevia.android.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BrabeviaSettingsDatabase {

    private ContentResolver resolver;

    public BrabeviaSettingsDatabase(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void updateSetting(List<ModelSettings> settings) {
        // A null selection deletes every row, so the list below becomes the full table contents;
        // an empty list leaves the table empty.
        resolver.delete(ProviderSettingsDefinition.CONTENT_URI, null, null);

        int size = settings.size();
        ContentValues[] values = new ContentValues[size];
        for (int i = 0; i < size; i++) {
            values[i] = settings.get(i).getContentValues();
        }
        // The delete and this insert are separate provider calls; only the bulk insert runs inside
        // one transaction.
        resolver.bulkInsert(ProviderSettingsDefinition.CONTENT_URI,
                values);
    }

    public List<ModelSettings> getSettings() {
        List<ModelSettings> settings = new ArrayList<ModelSettings>();
        Cursor cursor = resolver.query(ProviderSettingsDefinition.CONTENT_URI,
                ProviderSettingsDefinition.available,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                // Column indices are looked up once, outside the loop, and reused for every row.
                int propId = cursor.getColumnIndex(TableSettingsDefinition.COLUMN_PROP);
                int valstringId = cursor.getColumnIndex(TableSettingsDefinition.COLUMN_VALSTRING);
                int valintId = cursor.getColumnIndex(TableSettingsDefinition.COLUMN_VALINT);
                int valbitId = cursor.getColumnIndex(TableSettingsDefinition.COLUMN_VALBIT);

                while (cursor.moveToNext()) {
                    // valbit is stored as an int, so any value above zero reads back as true.
                    settings.add(new ModelSettings(
                            cursor.getString(propId),
                            cursor.getString(valstringId),
                            cursor.getInt(valintId),
                            cursor.getInt(valbitId) > 0));
                }
            } catch (Exception e) {
                // A read error is printed, and the rows read so far are still returned.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        // An empty list, not null, comes back when the cursor is null or has no rows.
        return settings;
    }
}
