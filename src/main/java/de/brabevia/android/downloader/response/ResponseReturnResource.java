/*
 * Reads a planned resource from a reply's "data" object. It combines the "planed" object and an
 * optional "resource" object into one ModelPlanedResource.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseReturnResource extends IHttpResponse {
    private ModelPlanedResource resource;

    public ResponseReturnResource(JSONObject response) {
        super(response);
    }

    public ResponseReturnResource(ModelPlanedResource resource) {
        this.resource = resource;
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONObject data = rawResponse.getJSONObject("data");
            // A missing or JSON-null "resource" key gives null instead of throwing, so the planned
            // entry is still built. This local shadows the field, hence the this.resource below.
            ModelResource resource = !data.isNull("resource") ? new ModelResource(data.getJSONObject("resource")) : null;
            this.resource = new ModelPlanedResource(data.getJSONObject("planed"), null, resource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ModelPlanedResource getResource() {
        return resource;
    }
}
