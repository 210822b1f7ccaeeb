/*
 * Reports the result of a receipt creation for one receipt type. The one-argument constructor
 * marks success and the two-argument one marks failure with a code. The presenter maps these code
 * constants to messages. Any server code above 3 is also passed straight through by the service.
 */
package de.brabevia.android.qr.events;

public class SignatureCreatedEvent {
    public static final int INTERNET_CONNECTION = 0;
    public static final int CODE_UNKNOWN = 1;
    public static final int CODE_WRONG_USER = 4;
    public static final int CODE_WRONG_IDENTIFICATION = 5;
    public static final int CODE_ERROR_RECEIPT = 6;

    public static final int CODE_NOT_A_FILE = 10;
    public static final int CODE_MISSING_IDENTIFICATION = 11;
    private int type;
    public static final int CODE_SIGNATURE_FAILED = 12;

    private boolean success;
    private int errorCode;

    public SignatureCreatedEvent(int type) {
        this.success = true;
        this.type = type;
    }

    public SignatureCreatedEvent(int type, int code) {
        this.errorCode = code;
        this.success = false;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns 0 on success, which equals INTERNET_CONNECTION, so check isSuccess before reading
     * the code.
     */
    public int getCode() {
        return errorCode;
    }


}
