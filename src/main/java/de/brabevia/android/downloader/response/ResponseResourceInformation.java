/*
 * Extracts one ModelResource and its ModelResourceHeading from the "data" object of a reply, under
 * the keys "Resource" and "ResourceHeading".
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelResource;
import de.brabevia.android.writer.models.ModelResourceHeading;
import de.brabevia.zlog.ZLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseResourceInformation extends IHttpResponse {
    private ModelResource resource;
    private ModelResourceHeading heading;

    public ResponseResourceInformation(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONObject data = getRawResponse().getJSONObject("data");
            resource = new ModelResource(data.getJSONObject("Resource"));
            // The heading is read after the resource, so if only "ResourceHeading" is missing or
            // malformed, getResource still returns the parsed resource and getHeading returns
            // null. Failures are only logged through ZLog.
            heading = new ModelResourceHeading(data.getJSONObject("ResourceHeading"));
        } catch (JSONException e) {
            ZLog.e(e.getMessage());
        }
    }

    public ModelResource getResource() {
        return resource;
    }

    public ModelResourceHeading getHeading() {
        return heading;
    }
}
