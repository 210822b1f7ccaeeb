/*
 * Carries a request to create a receipt for the selected resources. The presenter posts it on the
 * bus and the service handles it. The presenter fills exactly one of identification and imagePath.
 * The service uses the identification when it is non-empty and otherwise the image file.
 */
package de.brabevia.android.qr.events;

import de.brabevia.android.qr.models.ModelReceiptResource;

import java.util.List;

public class CreateSignatureEvent {

    private List<ModelReceiptResource> resources;

    private String identification;

    private String imagePath;
    private int type;
    private int userId;

    /**
     * The argument order differs from the field order: type comes first and userId last.
     */
    public CreateSignatureEvent(int type,List<ModelReceiptResource> resources, String identification, String imagePath,int userId) {
        this.resources = resources;
        this.identification = identification;
        this.imagePath = imagePath;
        this.type = type;
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public List<ModelReceiptResource> getResources() {
        return resources;
    }

    public String getIdentification() {
        return identification;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getUserId() {
        return userId;
    }
}
