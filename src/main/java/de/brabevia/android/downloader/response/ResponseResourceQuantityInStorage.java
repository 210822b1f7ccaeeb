/*
 * Holds the stock count of a resource and whether that count may go below zero. The values are
 * either parsed from a reply's "data" object or passed in directly along with an error.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.downloader.ModelHttpError;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseResourceQuantityInStorage extends IHttpResponse {
    private int quantity;
    private boolean canBeNegative;

    public ResponseResourceQuantityInStorage(JSONObject response) {
        super(response);
    }

    /**
     * Builds a result without a JSON reply. Pair it with setErrorMessage to report a failure
     * through the inherited success and error fields.
     */
    public ResponseResourceQuantityInStorage(int quantity, boolean canBeNegative) {
        this.quantity = quantity;
        this.canBeNegative = canBeNegative;
    }

    public void setErrorMessage(int errorCode, String errorMessage) {
        success = false;
        error = new ModelHttpError(errorCode, errorMessage);
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONObject jsonObject = getRawResponse().getJSONObject("data");
            quantity = jsonObject.getInt("stock");
            // This is read after "stock", so a missing "stock" key leaves quantity at 0 and
            // canBeNegative at false.
            canBeNegative = jsonObject.getBoolean("canBeNegative");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean canBeNegative() {
        return canBeNegative;
    }
}
