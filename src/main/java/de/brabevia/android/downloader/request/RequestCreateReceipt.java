package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseCreateReceipt;
import de.brabevia.android.qr.models.ModelReceiptResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

/**
 * Posts a receipt for a user, with the resources as a JSON array in the body. The response is not
 * cached.
 */
public class RequestCreateReceipt extends IHttpRequest<ResponseCreateReceipt> {
    /**
     * ID of user to start receipt with
     */
    private int userId;

    /**
     * Identification of user to start receipt with
     */
    private String identification;

    /**
     * Resources list to book
     */
    private List<ModelReceiptResource> resources;

    /**
     * Type and direction of books
     */
    private int type;

    /**
     * Creates new receipt with given models to given user id. If your user has also an identification
     * please consider using <code>RequestCreateReceipt(int type, int userId, String identification, List<ModelReceiptResource> resources)</code> instead.
     *
     * @param type
     *            Type of receipt. 0 for inbound, any other value for outbound.
     * @param userId
     *            The user to start rental with
     * @param resources
     *            A list of resources to check in or out depending on type
     */
    public RequestCreateReceipt(int type, int userId,
                                List<ModelReceiptResource> resources) {
        this(type, userId, null, resources);
    }

    /**
     * Creates new receipt with given models to given user
     *
     * @param type
     *            Type of receipt. 0 for inbound, any other value for outbound.
     * @param userId
     *            The user to start rental with
     * @param identification
     *            Optional identification of user
     * @param resources
     *            A list of resources to check in or out depending on type
     */
    public RequestCreateReceipt(int type, int userId, String identification,
                                List<ModelReceiptResource> resources) {
        super();
        this.userId = userId;
        this.identification = identification;
        this.resources = resources;
        this.type = type;
    }

    @Override
    public HttpRequestBase createRequest() {
        StringBuilder url = new StringBuilder(HOST);
        url.append("ReceiptService.svc/?type=");

        // Only 0 means inbound. Any other value, including negatives, is sent as outbound.
        if (type == 0) {
            url.append("inbound");
        } else {
            url.append("outbound");
        }

        url.append("&id=").append(userId);
        // The identification is optional and is appended only when non-null.
        if (identification != null) {
            try {
                url.append("&identification=").append(URLEncoder.encode(identification, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If encoding failed, the URL would end in an empty "&identification=" value.
                e.printStackTrace();
            }
        }

        // Build up json data
        JSONArray jsonRoot = new JSONArray();
        // resources must not be null. An empty list sends the body "[]".
        for (ModelReceiptResource tmpResource : resources) {
            jsonRoot.put(tmpResource.toJson());
        }

        HttpPost result = new HttpPost(url.toString());
        // Declares the body as JSON. This is set before addHeaders runs.
        result.setHeader("Content-Type", "application/json");

        try {
            result.setEntity(new StringEntity(jsonRoot.toString(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addHeaders(result);

        return result;
    }

    @Override
    public IHttpResponse getResponseFromCache() {
        return null;
    }

    @Override
    public void writeResponseToCache(ResponseCreateReceipt response) {

    }

    @Override
    public boolean writeToCache() {
        return false;
    }
}
