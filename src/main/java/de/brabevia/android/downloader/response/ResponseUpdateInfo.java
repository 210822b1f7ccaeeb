/*
 * Reads update information from a reply's "data" object: whether an update is needed, the version
 * string and an optional download address.
 */
package de.brabevia.android.downloader.response;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUpdateInfo extends IHttpResponse implements Serializable {
    private static final long serialVersionUID = 3249202665241217912L;
    private boolean needUpdate;
    private String downloadUrl, newVersion;

    public ResponseUpdateInfo(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONObject data = getRawResponse().getJSONObject("data");
            needUpdate = data.getBoolean("needUpdate");
            newVersion = data.getString("version");
            // optString gives an empty string when "address" is absent. This line is reached only
            // if "needUpdate" and "version" parsed; otherwise downloadUrl stays null.
            downloadUrl = data.optString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean needUpdate() {
        return needUpdate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getNewVersionNumber() {
        return newVersion;
    }
}
