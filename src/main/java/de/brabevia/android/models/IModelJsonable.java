/*
 * Implemented by models that can serialize themselves into a JSONObject.
 */
package de.brabevia.android.models;

import org.json.JSONObject;

public interface IModelJsonable {

    JSONObject toJson();
}
