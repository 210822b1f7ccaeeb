/*
 * Holds a storage entry's id, name and icode, built from a JSON object or from direct values. It
 * can be serialized, printed as JSON text by toString, and turned into ContentValues for the
 * cache, whose key column is _id.
 */
package de.brabevia.android.qr.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.zlog.ZLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelStorage implements Serializable, ICacheable
{
    private static final long serialVersionUID = -4294603150225885148L;

    private int id;
    private String name;
    private String icode;

    public ModelStorage(JSONObject jsonObject)
    {
        // Keys are read in the order id, icode, name, so a missing or mistyped key logs the error
        // and leaves that field and every later one at its default; for example, a missing icode
        // leaves both icode and name null.
        try
        {
            this.id = jsonObject.getInt("id");
            this.icode = jsonObject.getString("icode");
            this.name = jsonObject.getString("name");
        }
        catch (JSONException e)
        {
            ZLog.e(e.getMessage());
        }
    }

    public ModelStorage(int id, String name, String icode) {
        this.id = id;
        this.name = name;
        this.icode = icode;
    }

    public int getId()
    {
        return id;
    }

    public String getIcode()
    {
        return icode;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("icode", icode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return obj.toString();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // id is stored under the _id column name.
        cv.put("_id", this.id);
        cv.put("name", this.name);
        cv.put("icode", this.icode);

        return cv;
    }
}
