package de.brabevia.android.qr.events;

/**
 * Posted by the service when the inbound list download fails. The code is the server's error code,
 * or -1 when there was no response or no error object.
 */
public class InboundReceiptResourcesFailEvent {
    private int code;
    private String message;

    public InboundReceiptResourcesFailEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
