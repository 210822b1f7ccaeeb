/*
 * Asks the service to download the resource list of one receipt type for a user. The presenter
 * posts it when its view is created, on refresh and after each signature result.
 */
package de.brabevia.android.qr.events;

public class GetReceiptResourcesEvent {

    private int type;
    private int userId;

    /**
     * Takes userId before type, the reverse of CreateSignatureEvent.
     */
    public GetReceiptResourcesEvent(int userId,int type) {
        this.type = type;
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }
}
