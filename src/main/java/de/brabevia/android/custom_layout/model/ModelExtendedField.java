/*
 * Pairs a layout field id and its declared type with a typed value. Objects are built through
 * factory methods that fix the layout type for each Java value class. Text values are accepted
 * only with one of the three string types. Both the JSON form and the ContentValues form store the
 * value as a string, with dates turned into epoch milliseconds.
 */
package de.brabevia.android.custom_layout.model;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.models.IModelJsonable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelExtendedField<T> implements IModelJsonable, Serializable, ICacheable {

    private int id;
    private ModelLayoutField.Type type;
    private T value;

    public static ModelExtendedField<Boolean> getBitField(int id, Boolean value) {
        return new ModelExtendedField<>(id, ModelLayoutField.Type.Bit, value);
    }

    public static ModelExtendedField<Integer> getIntField(int id, Integer value) {
        return new ModelExtendedField<>(id, ModelLayoutField.Type.Int, value);
    }

    public static ModelExtendedField<Double> getDecimalField(int id, Double value) {
        return new ModelExtendedField<>(id, ModelLayoutField.Type.Decimal, value);
    }

    public static ModelExtendedField<Date> getDateField(int id, Date value) {
        return new ModelExtendedField<>(id, ModelLayoutField.Type.DateTime, value);
    }

    /**
     * The check compares type codes, so only codes matching StringShort, StringLong or StringMax
     * pass. Any other type, such as Int, throws IncorrectTypeException.
     */
    public static ModelExtendedField<String> getTextField(int id, ModelLayoutField.Type type, String value) throws IncorrectTypeException {
        if (type.getCode() == ModelLayoutField.Type.StringShort.getCode() ||
                type.getCode() == ModelLayoutField.Type.StringLong.getCode() ||
                type.getCode() == ModelLayoutField.Type.StringMax.getCode()) {
            return new ModelExtendedField<>(id, type, value);
        }

        throw new IncorrectTypeException();
    }

    /**
     * Being protected, this constructor is closed to code outside the package and subclasses,
     * which use the factories that pair each Java type with its layout type.
     */
    protected ModelExtendedField(int id, ModelLayoutField.Type type, T value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public T getValue() {
        return value;
    }

    public ModelLayoutField.Type getType() {
        return type;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("id", id);
            object.put("type", type.getCode());
            // Dates are stored as epoch milliseconds
            if (value instanceof Date) {
                object.put("value", String.valueOf(((Date) value).getTime()));
            } else {
                // String.valueOf turns Boolean true into "true", Double 1.5 into "1.5", and a null
                // value into the text "null".
                object.put("value", String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public ContentValues getContentValues() {
        // Uses the same string encoding as toJson, but the id goes under field_id instead of id.
        ContentValues values = new ContentValues(4);

        values.put("field_id", id);
        values.put("type", type.getCode());
        
        // Dates are stored as epoch milliseconds
        if (value instanceof Date) {
            values.put("value", String.valueOf(((Date) value).getTime()));
        } else {
            values.put("value", String.valueOf(value));
        }

        return values;
    }

    public static class IncorrectTypeException extends Exception {
    }
}
