/*
 * Turns the "data" array of a reply into ModelResourceHeading objects in array order, or wraps a
 * list supplied directly through the second constructor.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.writer.models.ModelResourceHeading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseResourcesHeadings extends IHttpResponse {
    private List<ModelResourceHeading> headings;

    public ResponseResourcesHeadings(JSONObject response) {
        super(response);
    }

    /**
     * Keeps the caller's list as given, including null.
     */
    public ResponseResourcesHeadings(List<ModelResourceHeading> headings) {
        this.headings = headings;
    }

    @Override
    protected void readFromResponse() {
        // A fresh list replaces any previous one. On a JSON error it keeps only the headings read
        // before the failing element.
        headings = new ArrayList<>();
        try {
            JSONArray data = getRawResponse().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                headings.add(new ModelResourceHeading(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ModelResourceHeading> getHeadings() {
        return headings;
    }
}
