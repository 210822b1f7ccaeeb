package de.brabevia.android.writer.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.writer.database.TableResourceHeading;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resource heading, the group its resources are listed under (ModelResource.getResId). It is
 * cached as a row of the headings table keyed by its server id.
 */
public class ModelResourceHeading implements ICacheable {
    private int id;
    private String name;

    public ModelResourceHeading(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Both "id" and "name" are required; a missing key throws and the caller drops the heading.
     */
    public ModelResourceHeading(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.name = json.getString("name");
    }

    public String getName() {
        return name;
    }

    /**
     * Keys are the headings table's column names. The id goes into the "_id" row key.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues(2);
        val.put(TableResourceHeading.COLUMN_ID, id);
        val.put(TableResourceHeading.COLUMN_NAME, name);
        return val;
    }
}
