/*
 * Holds a job's id, number and name, built from JSON or directly, and turns it into a database row
 * keyed by the id.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.search.SearchableItem;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelJob implements SearchableItem, Serializable, ICacheable {
	private static final long serialVersionUID = -8818663566852765055L;
	private int id;
    private String name;
    private String number;

    public ModelJob(int id, String number, String name) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /**
     * A JSONException is only logged: a missing "id" or "name" leaves that field and the ones
     * after it at 0 or null. A missing number becomes "" instead.
     */
    public ModelJob(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.number = json.optString("number", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNumber() {
        return number;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The id becomes the row's "_id" column.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues(3);
        val.put("_id", id);
        val.put("name", name);
        val.put("number", number);
        return val;
    }

}
