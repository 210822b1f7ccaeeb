package de.brabevia.android;

/**
 * Posted on MainActivity.toastBus by background work that wants a toast shown on the main screen.
 * The type is 0 for a success toast and 1 for an error toast; the duration is one of the Toast
 * LENGTH_ constants.
 */
public class ToastBus {

    private int type;
    private String message;
    private int toastDuration;

    public ToastBus(int type, String message, int toastDuration) {
        this.type = type;
        this.message = message;
        this.toastDuration = toastDuration;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getToastDuration() {
        return toastDuration;
    }
}
